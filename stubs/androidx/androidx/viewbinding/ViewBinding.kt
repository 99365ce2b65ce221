// Stand-in for androidx.viewbinding's ViewBinding interface.
package androidx.viewbinding

import android.view.View

interface ViewBinding {
    fun getRoot(): View
}
