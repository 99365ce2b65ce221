// Stand-in for androidx.appcompat's AppCompatActivity (not served by a registry): the framework Activity.
package androidx.appcompat.app

import android.app.Activity

/**
 * A plain Activity, whereas the library class extends FragmentActivity.
 */
open class AppCompatActivity : Activity()
