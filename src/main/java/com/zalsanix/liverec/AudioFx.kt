/*
 * Scales or silences 16-bit little-endian mono PCM in place, clamping results to the 16-bit range.
 */
package com.zalsanix.liverec

/** 单声道 PCM16 的音量 + 静音处理。 */
object AudioFx {
    private const val MAX = 32767
    private const val MIN = -32768

    fun process(pcm: ByteArray, len: Int, gain: Float, mute: Boolean) {
        val n = if (len > pcm.size) pcm.size else len
        if (mute) { pcm.fill(0, 0, n); return }
        if (gain == 1f || n < 2) return
        var i = 0
        while (i + 1 < n) {
            // Bytes 0x00,0x40 give 16384; at gain 2.5 that becomes 40960, is clamped to 32767 and
            // is stored back as 0xFF,0x7F.
            val s = ((pcm[i + 1].toInt() shl 8) or (pcm[i].toInt() and 0xff)).toShort()
            var v = (s * gain).toInt()
            if (v > MAX) v = MAX
            if (v < MIN) v = MIN
            pcm[i] = (v and 0xff).toByte()
            pcm[i + 1] = ((v shr 8) and 0xff).toByte()
            i += 2
        }
    }
}
