/*
 * Listens on the discovery UDP port for scanMs milliseconds and parses each datagram as JSON,
 * keeping one Pc per distinct url in first-seen order. The short receive timeout makes the loop
 * wake up to check the deadline. The finally block closes the socket even when a receive error
 * other than a timeout escapes.
 */
package com.zalsanix.liverec

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.SocketTimeoutException
import org.json.JSONObject

/**
 * 局域网发现（纯 UDP）。
 * 在 UDP 6091 监听 scanMs 毫秒，收集广播来的 JSON 包
 *   {"url":"…","name":"…","port":6090}
 * 按 url 去重后返回列表。
 */
object LanDiscovery {

    data class Pc(val url: String, val name: String, val port: Int)

    fun scan(scanMs: Long = 4000L): List<Pc> {
        val sock = DatagramSocket(Config.TABLET_DISCOVERY_PORT).apply {
            // The deadline is checked only between receives, so a scan can overrun by up to one
            // timeout; with scanMs 4000 it ends within about 4000 to 4400 ms.
            soTimeout = 400   // 让循环轮询，满足 scanMs
            try {
                // If setting either option throws, the error is ignored and the scan goes on.
                reuseAddress = true
                broadcast = true
            } catch (_: Throwable) {}
        }
        try {
            val seen = LinkedHashMap<String, Pc>()
            // A datagram longer than 2048 bytes is cut short, fails to parse as JSON, and is
            // skipped.
            val buf = ByteArray(2048)
            val deadline = System.currentTimeMillis() + scanMs
            while (System.currentTimeMillis() < deadline) {
                try {
                    val pkt = DatagramPacket(buf, buf.size)
                    sock.receive(pkt)
                    val txt = String(pkt.data, 0, pkt.length, Charsets.UTF_8)
                    // Packets that are not valid JSON are dropped quietly.
                    val j = runCatching { JSONObject(txt) }.getOrNull() ?: continue
                    val url = j.optString("url", "").trim()
                    // A blank url is dropped, and the first packet for a url wins, so later name
                    // or port changes are ignored. A missing port becomes 6090.
                    if (url.isNotBlank() && !seen.containsKey(url)) {
                        seen[url] = Pc(url, j.optString("name", "").trim(), j.optInt("port", 6090))
                    }
                } catch (_: SocketTimeoutException) { /* 继续等下一包 */ }
            }
            // The result is empty when nothing valid arrives.
            return seen.values.toList()
        } finally {
            runCatching { sock.close() }
        }
    }
}
