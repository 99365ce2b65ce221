// Stand-in for androidx.core's PackageInfoCompat.
package androidx.core.content.pm

import android.content.pm.PackageInfo

object PackageInfoCompat {
    /**
     * Reads longVersionCode (API 28+) without the library's fallback to versionCode.
     */
    @JvmStatic
    fun getLongVersionCode(info: PackageInfo): Long = info.longVersionCode
}
