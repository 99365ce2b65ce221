/*
 * Derives a six-character code by SHA-256 from ANDROID_ID, or from a random UUID when that is
 * blank, and caches it in private preferences so later calls return the stored value.
 */
package com.zalsanix.liverec

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest
import java.util.UUID

/** 本机唯一标识: 由 ANDROID_ID 确定性哈希得来 (同机恒定)。 */
object Device {
    // 去掉易混字符 0/O 1/I, 6 位人能读 (32^6)
    private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    private const val LEN = 6
    private const val SP = "liverec_device"
    private const val KEY_CODE = "device_code"

    /** 设备码 (本地生成一次即缓存, 后续恒定); 拿不到持久 id 时回落到随机并缓存 */
    fun code(ctx: Context): String {
        val p = ctx.getSharedPreferences(SP, Context.MODE_PRIVATE)
        val code = p.getString(KEY_CODE, "") ?: ""
        // A stored value of exactly LEN characters is returned unchanged; otherwise a fresh code
        // is computed and saved asynchronously with apply.
        if (code.length == LEN) return code
        val gen = compute(ctx)
        runCatching { p.edit().putString(KEY_CODE, gen).apply() }
        return gen
    }

    private fun compute(ctx: Context): String {
        val androidId = runCatching {
            Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrDefault("") ?: ""
        // With a random seed, each call made before a code is saved yields a different code.
        val seed = if (androidId.isBlank()) "rand-" + UUID.randomUUID().toString() else androidId
        return hashToCode(seed)
    }

    /** 纯函数 --确定性映射 */
    fun hashToCode(seed: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val h = md.digest(("zalsanix-liverec/" + seed).toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(LEN)
        for (i in 0 until LEN) {
            // Each of the first six digest bytes picks a letter by its value mod 32; for example,
            // 0xC5 is 197, 197 % 32 is 5, which gives F.
            sb.append(ALPHABET[(h[i].toInt() and 0xFF) % ALPHABET.length])
        }
        return sb.toString()
    }
}
