package com.zalsanix.liverec

import android.content.ComponentName
import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.server.Stands

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var ctx: Context

    @Before fun setUp() {
        Stands.start(); Stands.reset()
        ctx = RuntimeEnvironment.getApplication()
        ShadowLog.stream = System.out
    }

    private fun launch(): MainActivity {
        val i = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, i).setup().get()
    }

    @Test fun smoke() {
        Config.setLoggedIn(ctx, true)
        val a = launch()
        shadowOf(Looper.getMainLooper()).idle()
        println("SVC=" + a.svc + " started=" + shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)
        val tv = a.findViewById<TextureView>(R.id.preview)
        println("preview size=" + tv.width + "x" + tv.height)
        tv.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 640, 360)
        shadowOf(Looper.getMainLooper()).idle()
        a.findViewById<View>(R.id.btn_start).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        println("MSG=" + a.findViewById<TextView>(R.id.tv_msg).text)
    }
}
