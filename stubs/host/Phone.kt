// Stand-in for the phone: Robolectric launches the manifest's launcher activity from the launcher
// intent, as Android does, with the stand-in servers running, and prints what the screen shows.
package stubs.host

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraManager
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import stubs.server.Stands

@RunWith(RobolectricTestRunner::class)
class Phone {
    @Test
    fun start() {
        Stands.start()
        val app = RuntimeEnvironment.getApplication()
        // The phone's back camera.
        shadowOf(app.getSystemService(CameraManager::class.java))
            .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        // The user allows every permission the app asks for.
        shadowOf(app).grantPermissions(*app.packageManager
            .getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty())
        // Android creates a bound service and hands its binder to the client; Robolectric needs it given.
        for (si in app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SERVICES).services.orEmpty()) {
            @Suppress("UNCHECKED_CAST")
            val svc = Robolectric.setupService(Class.forName(si.name) as Class<Service>)
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, si.name), svc.onBind(Intent()))
        }
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        // The phone's hardware layer gives each TextureView its surface once the window is up.
        textures(activity.window.decorView)
        // A few seconds for the first network answers (director, follow) to reach the screen.
        repeat(6) { Thread.sleep(500); shadowOf(android.os.Looper.getMainLooper()).idle() }
        println("== ${cls.simpleName} ==")
        show(activity.window.decorView, "")
        // Only the most recent dialog is printed, and only while it still shows, though a phone
        // can show several at once.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("== dialog ==")
            show(it.window!!.decorView, "")
        }
    }

    private fun textures(v: View) {
        if (v is TextureView) {
            val st = SurfaceTexture(0)
            v.setSurfaceTexture(st)
            v.surfaceTextureListener?.onSurfaceTextureAvailable(st, v.width, v.height)
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) textures(v.getChildAt(i))
    }

    private fun show(v: View, indent: String) {
        if (v.visibility != View.VISIBLE) return
        val id = if (v.id > 0) runCatching { v.resources.getResourceEntryName(v.id) }.getOrDefault("") else ""
        if (v is TextView && v.text.isNotBlank()) println("$indent${v.javaClass.simpleName} $id: ${v.text}")
        if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i), "$indent  ")
    }
}
