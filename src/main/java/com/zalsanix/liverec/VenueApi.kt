/*
 * Fetches venue and court-match data over HTTP through MatchApi.httpGet and turns the JSON replies
 * into Venue and Found records. searchVenues builds a query URL from its optional filters and maps
 * the "venues" array. findCurrent asks for the match on one court and passes the reply to
 * parseFound. parseFound and parseDirected share one parser and differ only in whether a "matchup"
 * object is required.
 */
package com.zalsanix.liverec

import org.json.JSONObject

object VenueApi {

    data class Venue(
        val id: Int,
        val name: String,
        val address: String,
        val lat: Double?,
        val lng: Double?,
        val liveCount: Int,
        val distanceM: Int?,
    ) {
        fun distText(): String {
            val d = distanceM ?: return ""
            // A null distance yields "". Otherwise 850 gives "850m" and 1234 gives "1.2km",
            // formatted with the default locale, so the decimal separator can vary.
            return if (d < 1000) "${d}m" else String.format("%.1f", d / 1000.0) + "km"
        }
    }

    data class Found(
        val accessCode: String,
        val tournamentId: String,
        val tournamentName: String,
        val groupName: String,
        val date: String,
        val venueId: Int,
        val venueName: String,
        val court: Int,
        val matchupId: String,
        val matchupNo: Int,
    )

    fun searchVenues(q: String = "", lat: Double? = null, lng: Double? = null,
                     limit: Int = 50, onlyLive: Boolean = false): List<Venue> {
        var url = "https://scores.example/referee/api/venues?limit=$limit"
        if (q.isNotBlank()) url += "&q=" + MatchApi.enc(q)
        /**
         * Coordinates are sent only when both are present; a lone lat or lng is dropped.
         */
        if (lat != null && lng != null) url += "&lat=$lat&lng=$lng"
        if (onlyLive) url += "&having=1"
        val j = MatchApi.httpGet(url)
        /**
         * A reply without a "venues" array gives an empty list instead of an error.
         */
        val arr = j.optJSONArray("venues") ?: return emptyList()
        val out = mutableListOf<Venue>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optInt("id", 0)
            // Entries with a missing or non-positive id are skipped.
            if (id <= 0) continue
            out += Venue(
                id, o.optString("name", ""), o.optString("address", ""),
                if (o.isNull("lat")) null else o.optDouble("lat"),
                if (o.isNull("lng")) null else o.optDouble("lng"),
                o.optInt("live_count", 0),
                if (o.isNull("distance")) null else o.optInt("distance"),
            )
        }
        return out
    }

    fun findCurrent(venueId: Int, court: Int, days: Int = 2): Found? {
        val url = "https://scores.example/referee/api/venue-court-match?venue_id=$venueId&court=$court&days=$days"
        return parseFound(MatchApi.httpGet(url), court)
    }

    fun parseFound(j: JSONObject, fallbackCourt: Int): Found? = parseCommon(j, fallbackCourt, true)

    fun parseDirected(j: JSONObject, fallbackCourt: Int): Found? = parseCommon(j, fallbackCourt, false)

    // needMatchup: reject responses that carry no "matchup" object
    private fun parseCommon(j: JSONObject, fallbackCourt: Int, needMatchup: Boolean): Found? {
        // A false or missing ok flag, a missing tournament or a blank access code returns null, so
        // callers get either a usable access code or nothing.
        if (!j.optBoolean("ok", false))   return null
        val t  = j.optJSONObject("tournament") ?: return null
        val mu = j.optJSONObject("matchup")
        if (needMatchup && mu == null)    return null
        val code = t.optString("access_code", "").trim()
        if (code.isBlank())               return null
        // Missing fields default to empty strings or zero. A blank date falls back to
        // Store.dateFolder(), and a missing court falls back to the caller's value.
        return Found(
            accessCode     = code,
            tournamentId   = t.optString("id", ""),
            tournamentName = t.optString("name", ""),
            groupName      = t.optString("group_name", ""),
            date           = t.optString("date", "").ifBlank { Store.dateFolder() },
            venueId        = t.optInt("venue_id", 0),
            venueName      = t.optString("venue_name", ""),
            court          = j.optInt("court", fallbackCourt),
            matchupId      = mu?.optString("id", "") ?: "",
            matchupNo      = mu?.optInt("match_no", 0) ?: 0,
        )
    }
}
