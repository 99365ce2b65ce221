/*
 * Sets up one EGL display and one OpenGL ES 2 context with a recordable RGBA8888 config, then
 * makes window surfaces from Android Surfaces that share that config and context. init must return
 * true before createWindowSurface, makeCurrent or swapBuffers are used, because they all read the
 * display, config and context that init stores. Each surface from createWindowSurface is freed
 * with releaseSurface before release destroys the context and terminates the display.
 */
package com.zalsanix.liverec

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.view.Surface

/**
 * 最小 EGL 封装：建立 RGBA8888、可录制（EGL_RECORDABLE_ANDROID）的 OpenGL ES 2 上下文，
 * 并为 Surface 创建 / 释放窗口 EGLSurface。
 */
class EglCore {
    private var eglDisplay: EGLDisplay = EGL14.EGL_NO_DISPLAY
    private var eglContext: EGLContext = EGL14.EGL_NO_CONTEXT
    /**
     * Stays null until init finds a matching config, and release does not clear it.
     */
    private var eglConfig: EGLConfig? = null

    fun init(): Boolean {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) return false
        val version = IntArray(2)
        // The major version is written to index 0 and the minor to index 1; neither is read
        // afterwards.
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) return false

        val configAttrs = intArrayOf(
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGLExt.EGL_RECORDABLE_ANDROID, 1,
            EGL14.EGL_NONE
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        val numConfigs = IntArray(1)
        // A call can succeed yet match nothing, so a zero count is treated as failure as well.
        if (!EGL14.eglChooseConfig(eglDisplay, configAttrs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] <= 0) {
            return false
        }
        eglConfig = configs[0]

        val contextAttrs = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE)
        // Passing no share context means GL objects are not shared with any other context; client
        // version 2 agrees with the ES2 renderable bit asked for in the config.
        eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT, contextAttrs, 0)
        return eglContext != EGL14.EGL_NO_CONTEXT
    }

    fun createWindowSurface(surface: Surface): EGLSurface {
        val surfAttrs = intArrayOf(EGL14.EGL_NONE)
        return EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surface, surfAttrs, 0)
    }

    fun makeCurrent(surface: EGLSurface) {
        // The same surface is bound for both drawing and reading.
        if (!EGL14.eglMakeCurrent(eglDisplay, surface, surface, eglContext)) {
            throw RuntimeException("eglMakeCurrent failed")
        }
    }

    /**
     * A failed swap is returned as false instead of throwing, so the caller decides how to react.
     */
    fun swapBuffers(surface: EGLSurface): Boolean =
        EGL14.eglSwapBuffers(eglDisplay, surface)

    fun releaseSurface(surface: EGLSurface) {
        // Skipping EGL_NO_SURFACE lets callers pass a surface that was never created.
        if (surface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(eglDisplay, surface)
        }
    }

    /**
     * Each handle is reset after it is freed, so a second call does nothing; the context is
     * destroyed while the display is still initialized.
     */
    fun release() {
        if (eglContext != EGL14.EGL_NO_CONTEXT) {
            EGL14.eglDestroyContext(eglDisplay, eglContext)
            eglContext = EGL14.EGL_NO_CONTEXT
        }
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglTerminate(eglDisplay)
            eglDisplay = EGL14.EGL_NO_DISPLAY
        }
    }
}
