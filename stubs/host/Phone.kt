// Stand-in for the phone: Robolectric launches the manifest's launcher activity from the launcher
// intent, as Android does, with the stand-in servers running, and prints what the screen shows.
package stubs.host

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.Stands

@RunWith(RobolectricTestRunner::class)
class Phone {
    @Test
    fun start() {
        Stands.start()
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        println("== ${cls.simpleName} ==")
        show(activity.window.decorView, "")
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("== dialog ==")
            show(it.window!!.decorView, "")
        }
    }

    private fun show(v: View, indent: String) {
        if (v.visibility != View.VISIBLE) return
        val id = if (v.id > 0) runCatching { v.resources.getResourceEntryName(v.id) }.getOrDefault("") else ""
        if (v is TextView && v.text.isNotBlank()) println("$indent${v.javaClass.simpleName} $id: ${v.text}")
        if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i), "$indent  ")
    }
}
