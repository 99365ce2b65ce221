// Stand-in for androidx.core's ContextCompat: the members the app calls, on the framework API.
package androidx.core.content

import android.content.Context

object ContextCompat {
    /**
     * Calls Context.getColor (API 23+) directly, without the library's fallback for older levels.
     */
    @JvmStatic
    fun getColor(context: Context, id: Int): Int = context.getColor(id)
}
