/*
 * Sits between the camera and a video encoder. The camera renders into a SurfaceTexture backed by
 * an OES texture, and each new frame is drawn on a private GL thread onto the encoder's EGL window
 * surface, with an optional text badge blended on top. init must run first: it reads the overlay
 * settings, places the badge, starts the thread and, through the synchronous onThread, builds the
 * EGL context, two shader programs and two textures. After that, setScore and setCanRender are the
 * only cross-thread inputs, both through volatile fields that drawFrame reads. release frees
 * everything on the same thread and then stops that thread.
 */
package com.zalsanix.liverec

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLUtils
import android.opengl.Matrix
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 比分烧录器：相机画面进 SurfaceTexture（OES 纹理），在自己的 GL 线程上画到编码器 Surface，
 * 再按设置叠一块角标（时间码 / 比分，左下或右下）。角标文字用 Canvas 画进 Bitmap，当 2D 纹理混合上去。
 */
class ScoreBurner(private val width: Int, private val height: Int) {

    /** 角标上的比分：两队名、两队比分、第几局（0 = 不显示局数）。 */
    data class ScoreData(
        val teamA: String,
        val teamB: String,
        val scoreA: Int,
        val scoreB: Int,
        val game: Int,
    )

    /**
     * All EGL and GL work happens on this thread, since the context is made current only here.
     */
    private val thread = HandlerThread("liverec-burner")
    /**
     * Null until init; release uses it to tell whether there is anything to free.
     */
    private var handler: Handler? = null
    private var egl: EglCore? = null
    private var eglSurface: EGLSurface? = null
    private var surfaceTexture: SurfaceTexture? = null
    private var camSurface: Surface? = null
    private var camProgram = 0
    private var ovProgram = 0
    private var camTex = 0
    private var ovTex = 0
    private val texMatrix = FloatArray(16)
    private val identity = FloatArray(16).also { Matrix.setIdentityM(it, 0) }

    /**
     * Written from other threads and read once per frame on the GL thread, hence volatile.
     */
    @Volatile private var canRender = false
    @Volatile private var score: ScoreData? = null
    /**
     * Makes release idempotent: only the first call gets past getAndSet.
     */
    private val released = AtomicBoolean(false)

    // 角标设置在 init 时读一次（每次开录都会新建采集器和烧录器）
    private var burnTime = true
    private var burnScore = true
    private var right = false

    // 角标位图：宽为画面一半，两行字高；只在文字变了时重画并上传
    private val textPx = height / 22f
    /**
     * Example: at 1920x1080 the bitmap is 960 x (49.1 × 2.8 ≈ 137) pixels, enough for two lines
     * spaced 1.2 text heights apart.
     */
    private val overlay = Bitmap.createBitmap(width / 2, (textPx * 2.8f).toInt(), Bitmap.Config.ARGB_8888)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textSize = textPx; setShadowLayer(3f, 1f, 1f, Color.BLACK)
    }
    /**
     * The text last drawn into the bitmap; comparing against it skips re-rendering and
     * re-uploading while nothing changes.
     */
    private var overlayText = ""
    /**
     * Second resolution, so with the time line on, the badge text changes at most once a second
     * and is re-uploaded about that often.
     */
    private val timeFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    /**
     * Covers the whole viewport without a flip, because the camera's per-frame transform matrix
     * handles orientation.
     */
    private val fullQuad = quad(-1f, -1f, 1f, 1f, flipV = false)
    /**
     * Set in init because its position depends on the side setting read there.
     */
    private lateinit var ovQuad: FloatBuffer

    /** 建 GL 上下文、着色器和相机输入面；失败抛异常（调用方回落为相机直出编码器）。 */
    fun init(encoderSurface: Surface) {
        val ctx = App.ctx
        burnTime = Config.burnTimecode(ctx); burnScore = Config.burnScore(ctx)
        right = Config.overlayPos(ctx) == Config.OverlayPos.RIGHT
        // 角标贴底，左右边距与底边距都是画面高的 1/40
        val m = height / 40f
        // Example: at 1920x1080 the margin is 27 px, so a right-side badge starts at x = 1920 − 27
        // − 960 = 933 and a left-side one at x = 27.
        ovQuad = quadPx(if (right) width - m - overlay.width else m, m)
        thread.start()
        val h = Handler(thread.looper)
        handler = h
        // Runs on the GL thread and waits for it; an exception from the block is rethrown here, so
        // init fails for its caller.
        onThread {
            val e = EglCore()
            egl = e
            // e is stored before the check, so release can still free a partly built context.
            if (!e.init()) throw RuntimeException("EGL 初始化失败")
            val es = e.createWindowSurface(encoderSurface)
            if (es == EGL14.EGL_NO_SURFACE) throw RuntimeException("编码器 EGL 窗口创建失败")
            eglSurface = es
            // The context must be current before any GLES20 call below.
            e.makeCurrent(es)
            camProgram = program(FS_OES)
            ovProgram = program(FS_2D)
            val t = IntArray(2)
            GLES20.glGenTextures(2, t, 0)
            camTex = t[0]; ovTex = t[1]
            texParams(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, camTex)
            texParams(GLES20.GL_TEXTURE_2D, ovTex)
            // The SurfaceTexture is attached to camTex on this thread, so updateTexImage must also
            // be called here.
            val st = SurfaceTexture(camTex)
            // The camera buffer is requested at the encoder's size, so the full-screen quad copies
            // it 1:1.
            st.setDefaultBufferSize(width, height)
            // 每来一帧就在本线程画一次
            st.setOnFrameAvailableListener({ drawFrame() }, h)
            surfaceTexture = st
            camSurface = Surface(st)
        }
        App.logDiag("score-burner ${width}x$height time=$burnTime score=$burnScore pos=${if (right) "R" else "L"}")
    }

    /** 相机该输出到的 Surface；init 前为 null。 */
    fun cameraSurface(): Surface? = camSurface

    /**
     * Takes effect on the next frame; refreshOverlay redraws the bitmap only when the resulting
     * text differs.
     */
    fun setScore(d: ScoreData) { score = d }

    /** 编码器开始取帧后才往编码器上画；关掉时相机帧照样取走丢弃。 */
    fun setCanRender(on: Boolean) { canRender = on }

    /** 释放 GL 资源与线程；可重复调用，未 init 过也可调用。 */
    fun release() {
        if (released.getAndSet(true)) return
        canRender = false
        // If init never ran there is nothing on a thread to free, and released stays set.
        val h = handler ?: return
        // GL objects belong to the GL thread, so they are freed in a posted task; quitSafely still
        // runs messages already queued, including this one, before the looper stops.
        h.post {
            runCatching { surfaceTexture?.release() }; surfaceTexture = null
            runCatching { camSurface?.release() }; camSurface = null
            eglSurface?.let { s -> runCatching { egl?.releaseSurface(s) } }; eglSurface = null
            runCatching { egl?.release() }; egl = null
        }
        thread.quitSafely()
    }

    // ---- GL 线程 ----

    private fun drawFrame() {
        val st = surfaceTexture ?: return
        // The frame is latched before the canRender check, so camera frames are consumed even when
        // nothing is drawn.
        st.updateTexImage()
        if (!canRender) return
        st.getTransformMatrix(texMatrix)
        GLES20.glViewport(0, 0, width, height)
        draw(camProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, camTex, fullQuad, texMatrix)
        // false means neither line is enabled, or only the score line is enabled and no score has
        // been set yet, so blending is skipped.
        if (refreshOverlay()) {
            GLES20.glEnable(GLES20.GL_BLEND)
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)   // Bitmap 是预乘 alpha
            draw(ovProgram, GLES20.GL_TEXTURE_2D, ovTex, ovQuad, identity)
            GLES20.glDisable(GLES20.GL_BLEND)
        }
        // No frame reaches the encoder without this swap; a cleared surface ends the frame here.
        egl?.swapBuffers(eglSurface ?: return)
    }

    /** 按设置拼角标文字，变了就重画位图并上传；没有可画的返回 false。 */
    private fun refreshOverlay(): Boolean {
        val lines = ArrayList<String>()
        val d = score
        // The score line appears only after setScore; game 0 drops the suffix, so "A 11 : 9 B"
        // gains "  第2局" only when game is 2.
        if (burnScore && d != null) {
            lines.add("${d.teamA} ${d.scoreA} : ${d.scoreB} ${d.teamB}" + if (d.game > 0) "  第${d.game}局" else "")
        }
        // Wall-clock time taken when the frame is drawn.
        if (burnTime) lines.add(timeFmt.format(Date()))
        if (lines.isEmpty()) return false
        val text = lines.joinToString("\n")
        if (text != overlayText) {
            overlayText = text
            // The bitmap is reused, so it is cleared first; otherwise old glyphs would stay under
            // shorter new text.
            overlay.eraseColor(Color.TRANSPARENT)
            val c = Canvas(overlay)
            paint.textAlign = if (right) Paint.Align.RIGHT else Paint.Align.LEFT
            // Insets the text by a third of the text size from whichever edge it is aligned to.
            val x = if (right) overlay.width - textPx / 3 else textPx / 3
            // 从下往上排，末行贴底
            lines.asReversed().forEachIndexed { i, s ->
                c.drawText(s, x, overlay.height - textPx * 0.4f - i * textPx * 1.2f, paint)
            }
            // The upload needs the current GL context, which is why refreshOverlay is called only
            // from drawFrame on the GL thread.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ovTex)
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, overlay, 0)
        }
        return true
    }

    /**
     * Each vertex is 4 floats with a 16-byte stride: position at float 0 and UV at float 2,
     * matching quad's layout; m transforms the UVs in the vertex shader.
     */
    private fun draw(prog: Int, target: Int, tex: Int, buf: FloatBuffer, m: FloatArray) {
        GLES20.glUseProgram(prog)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(target, tex)
        val pos = GLES20.glGetAttribLocation(prog, "aPos")
        val uv = GLES20.glGetAttribLocation(prog, "aUv")
        buf.position(0)
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, buf)
        GLES20.glEnableVertexAttribArray(pos)
        buf.position(2)
        GLES20.glVertexAttribPointer(uv, 2, GLES20.GL_FLOAT, false, 16, buf)
        GLES20.glEnableVertexAttribArray(uv)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(prog, "uTex"), 1, false, m, 0)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    /**
     * Linear filtering with edge clamping; clamp-to-edge is also the only wrap mode OES external
     * textures accept.
     */
    private fun texParams(target: Int, tex: Int) {
        GLES20.glBindTexture(target, tex)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }

    /**
     * Links a program with the shared vertex shader and throws on failure, so a shader problem
     * fails init.
     */
    private fun program(fs: String): Int {
        val p = GLES20.glCreateProgram()
        GLES20.glAttachShader(p, shader(GLES20.GL_VERTEX_SHADER, VS))
        GLES20.glAttachShader(p, shader(GLES20.GL_FRAGMENT_SHADER, fs))
        GLES20.glLinkProgram(p)
        val ok = IntArray(1)
        GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, ok, 0)
        if (p == 0 || ok[0] == 0) throw RuntimeException("GL 程序链接失败：${GLES20.glGetProgramInfoLog(p)}")
        return p
    }

    private fun shader(type: Int, src: String): Int {
        val s = GLES20.glCreateShader(type)
        GLES20.glShaderSource(s, src)
        GLES20.glCompileShader(s)
        val ok = IntArray(1)
        GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, ok, 0)
        if (s == 0 || ok[0] == 0) throw RuntimeException("着色器编译失败：${GLES20.glGetShaderInfoLog(s)}")
        return s
    }

    /** 在烧录线程上同步执行，异常原样抛回调用线程。 */
    private fun onThread(block: () -> Unit) {
        // FutureTask captures the block's exception and get unwraps it from ExecutionException; if
        // the block takes more than 5 seconds, get throws TimeoutException instead.
        val task = FutureTask(block)
        // handler is set in init before this is called, so the !! holds on that path.
        handler!!.post(task)
        try { task.get(5, TimeUnit.SECONDS) }
        catch (e: ExecutionException) { throw (e.cause as? Exception) ?: e }
    }

    /** 像素矩形（左下角 x,y，自下往上）→ NDC 四边形，位图纹理上下翻转。 */
    private fun quadPx(x: Float, y: Float): FloatBuffer = quad(
        x / width * 2 - 1, y / height * 2 - 1,
        (x + overlay.width) / width * 2 - 1, (y + overlay.height) / height * 2 - 1, flipV = true,
    )

    /**
     * flipV swaps the top and bottom v so a Bitmap, whose row 0 is at the top, appears upright in
     * GL's bottom-up space.
     */
    private fun quad(x0: Float, y0: Float, x1: Float, y1: Float, flipV: Boolean): FloatBuffer {
        // Example: flipV = true gives v = 1 on the bottom edge and v = 0 on the top edge; flipV =
        // false gives the reverse.
        val vb = if (flipV) 1f else 0f
        val vt = 1f - vb
        // x, y, u, v；三角带顺序：左下、右下、左上、右上
        val v = floatArrayOf(x0, y0, 0f, vb, x1, y0, 1f, vb, x0, y1, 0f, vt, x1, y1, 1f, vt)
        // A direct buffer in native byte order, as glVertexAttribPointer requires for client-side
        // vertex data.
        return ByteBuffer.allocateDirect(v.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
            .apply { put(v); position(0) }
    }

    private companion object {
        /**
         * UVs pass through uTex as a vec4 so the camera's 4x4 transform can be applied; the
         * overlay passes the identity matrix.
         */
        const val VS = "uniform mat4 uTex;\nattribute vec4 aPos;\nattribute vec4 aUv;\nvarying vec2 vUv;\n" +
            "void main() { gl_Position = aPos; vUv = (uTex * aUv).xy; }"
        const val FS_OES = "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\n" +
            "varying vec2 vUv;\nuniform samplerExternalOES sTex;\nvoid main() { gl_FragColor = texture2D(sTex, vUv); }"
        const val FS_2D = "precision mediump float;\nvarying vec2 vUv;\nuniform sampler2D sTex;\n" +
            "void main() { gl_FragColor = texture2D(sTex, vUv); }"
    }
}
