// Stand-in for the services the app talks to: the https backend (Backend.kt) and the LAN services
// (Lan.kt: PC receiver, live video service, director hub); one program for runs and tests.
package stubs.server

/**
 * Control calls (the people the app does not replace), https://app.example/_stand/…, JSON bodies:
 *  POST /_stand/matchup {"id":"55100202","status":"playing","score_a":3,"score_b":1}  referee: any of status/score_a/score_b
 *  POST /_stand/event   {"matchup_id":"55100202","score_a":4,"score_b":1}  referee: score event (next seq, now; sets the score)
 *  POST /_stand/link    {"device_id":"…","status":"approved"|"rejected"}  director answers that device's last link
 *                       request (optional "court", "cam")
 *  POST /_stand/director {"device_id":"DIR001","online":false}  director goes off/on line (the list shows online ones)
 * Director notifies a match: POST http://127.0.0.1:6007/_stand/notify {"venue_id":101,"court":3} (Lan.kt).
 * Matchup status: pending | playing | finished. App package: https://site.example/app/liverec.apk.
 */
object Stands {
    private var started = false

    @Synchronized fun start() {
        if (started) return
        started = true
        Backend.start()
        Lan.start()
    }

    fun reset() {
        Backend.reset()
        Lan.reset()
    }
}
