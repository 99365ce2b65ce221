/*
 * Speaks Chinese prompts through one shared TextToSpeech engine. say checks the config switch,
 * builds the engine on first use and drops text until the init callback reports success. release
 * tears everything down, so the next say builds a new engine.
 */
package com.zalsanix.liverec

import android.content.Context
import android.speech.tts.TextToSpeech
import android.util.Log
import java.util.Locale

/**
 * 中文语音播报器。
 * 懒初始化（首次 say 才建引擎）；speak 前 ready 守卫，引擎没好直接吞掉。
 */
object Voice {
    private const val TAG = "liverec-voice"
    private var tts: TextToSpeech? = null
    private var ready = false
    private var langSet = false

    private fun ensure(ctx: Context) {
        if (tts != null) return
        tts = try {
            TextToSpeech(ctx.applicationContext) { st ->
                ready = (st == TextToSpeech.SUCCESS)
                if (!ready) Log.w(TAG, "TTS 初始化失败 st=$st，播报静默关闭")
            }
        } catch (t: Throwable) {
            Log.w(TAG, "TTS 起不来，播报静默关闭", t)
            // With tts left null, each later say retries construction through ensure.
            null
        }
    }

    /** 播报一句（Config.voicePrompt 关则不播）。QUEUE_FLUSH：新播报打断正在播的。 */
    fun say(ctx: Context, text: String) {
        if (!Config.voicePrompt(ctx)) return
        ensure(ctx)
        val t = tts ?: return
        if (!ready) return
        try {
            // Language and rate are applied once per engine, and release clears the flag so a
            // rebuilt engine is configured again.
            if (!langSet) {
                runCatching { t.language = Locale.CHINA }
                runCatching { t.setSpeechRate(1.05f) }
                langSet = true
            }
            t.speak(text, TextToSpeech.QUEUE_FLUSH, null, "liverec")
        } catch (e: Throwable) {
            Log.w(TAG, "播报失败（忽略）", e)
        }
    }

    /** 停引擎、放资源。 */
    fun release() {
        runCatching { tts?.stop() }
        runCatching { tts?.shutdown() }
        // Resetting all three fields lets a later say start from a clean, uninitialised state.
        tts = null; ready = false; langSet = false
    }
}
