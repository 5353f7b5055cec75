/*
 * Checks the pure map helpers and the waypoint store against small hand-built inputs. Zone JSON
 * goes through zoneOverlay, raw waypoint JSON through groupMapWaypoints and then pointKind and
 * pointDisplayName, and tab-separated text through readSettlements and then nearestSettlement. The
 * last test runs on a repository under a random owner, so it starts with no points and no
 * entitlements.
 */
package com.dorvevex.app

import androidx.test.core.app.ApplicationProvider
import java.io.StringReader
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the map jobs rest on: zone buckets, waypoint grouping, nearest settlement, the free tier. */
@RunWith(RobolectricTestRunner::class)
class MapRulesTest {
    /**
     * Builds one zone whose boundary is a closed ring of [lon, lat] pairs, with the first pair
     * repeated at the end. A null score leaves the "score" key out entirely rather than storing
     * null.
     */
    private fun zone(score: Int?) = JSONObject().apply { score?.let { put("score", it) } }.put("boundary", JSONArray(
        listOf(listOf(37.60, 55.75), listOf(37.61, 55.75), listOf(37.61, 55.76), listOf(37.60, 55.75)).map { JSONArray(it) },
    ))

    /**
     * Scores 75, 74, 50, 49 and none sit on both sides of each bucket edge. The default valid_to
     * is ten minutes ahead, so the recommendation is fresh unless a test passes an earlier
     * instant.
     */
    private fun recommendation(mode: String = "open_water", validTo: Instant = Instant.now().plusSeconds(600)) = JSONObject()
        .put("fishing_mode", mode).put("valid_to", validTo.toString())
        .put("zones", JSONArray(listOf(zone(75), zone(74), zone(50), zone(49), zone(null)))).toString()

    /**
     * The place the recommendation was made for; each call to zoneOverlay also gets a current
     * position as a (lat, lon) pair.
     */
    private val point = JSONObject().put("lat", 55.75).put("lon", 37.60).toString()

    @Test fun zonesFallIntoScoreBucketsOnlyForAFreshMatchingNearbyRecommendation() {
        // The position is 0.01° north and 0.01° east of the point, about 1.28 km away at this
        // latitude, and it is accepted.
        val (summary, buckets) = zoneOverlay(recommendation(), point, 55.76 to 37.61, false)
        assertEquals("open_water", summary?.getString("fishing_mode"))
        // Below 50, 50 to 74, from 75; a zone without a score counts as low.
        assertEquals(listOf(2, 2, 1), buckets.map { it.features()!!.size })
        // Each case changes one input from the accepted call, and its label is used as the
        // assertion message so a failure names the case.
        for ((summaryOf, reason) in listOf(
            zoneOverlay(recommendation(), point, 55.76 to 37.61, true) to "other mode",
            zoneOverlay(recommendation(validTo = Instant.now().minusSeconds(1)), point, 55.76 to 37.61, false) to "expired",
            zoneOverlay(recommendation(), point, 55.78 to 37.60, false) to "another place",
        )) {
            assertNull(reason, summaryOf.first)
            // A rejected recommendation still yields three buckets, just empty ones.
            assertEquals(reason, listOf(0, 0, 0), summaryOf.second.map { it.features()!!.size })
        }
    }

    @Test fun waypointsCloserThan100MetresAreDrawnOnceWithTheirCount() {
        fun waypoint(name: String, lat: Double, lon: Double) = JSONObject().put("name", name).put("latitude", lat).put("longitude", lon)
        // The third point is 0.002° north of the first, about 220 m, so it stays a separate
        // marker.
        val grouped = groupMapWaypoints(listOf(
            waypoint("Яма: У моста", 60.0, 30.0),
            // 60 m east and 60 m north of the first: about 85 m away.
            waypoint("Бровка", 60.00054, 30.00108),
            waypoint("Причал", 60.002, 30.0),
        ))
        // The group keeps the first point's name. A lone point may carry no point_count, which is
        // why it is read with a default of 1.
        assertEquals(listOf("Яма: У моста" to 2, "Причал" to 1), grouped.map { it.getString("name") to it.optInt("point_count", 1) })
        // The part before the colon decides the kind, and the part after it is the name that is
        // shown.
        assertEquals("pit", pointKind(grouped[0].getString("name")))
        assertEquals("У моста", pointDisplayName(grouped[0].getString("name")))
    }

    @Test fun nearestSettlementIsNearestOnTheGlobeNotInDegrees() {
        // At 60° north a degree of longitude is half a degree of latitude: the place 0.9° east
        // (50 km) is nearer than the one 0.5° north (56 km).
        val places = readSettlements(StringReader("Север\t60.5\t30.0\nВосток\t60.0\t30.9\nплохая строка\t91\t0\n"))
        assertEquals(2, places.size)
        // Comparing plain degrees would pick "Север" (0.5 against 0.9).
        assertEquals("Восток", nearestSettlement(places, 60.0, 30.0))
        // A query latitude past 90 gives no answer even though the list is not empty.
        assertNull(nearestSettlement(places, 95.0, 30.0))
    }

    @Test fun freeTierKeepsTwentyPointsAndNameAndCoordinateRulesHold() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<FishingApplication>()
        val repo = app.repository(UUID.randomUUID().toString())
        // saveWaypoint suspends, so each rejected call needs its own runBlocking inside
        // assertThrows. A blank name fails just like a latitude past 90 or a longitude past 180.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repo.saveWaypoint("device", " ", 55.0, 37.0) } }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repo.saveWaypoint("device", "Яма", 91.0, 37.0) } }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repo.saveWaypoint("device", "Яма", 55.0, 181.0) } }
        // Twenty valid points reach the free limit exactly.
        repeat(20) { repo.saveWaypoint("device", "Точка $it", 55.0 + it * 0.01, 37.0) }
        val limit = assertThrows(IllegalArgumentException::class.java) { runBlocking { repo.saveWaypoint("device", "Ещё", 56.0, 37.0) } }
        assertEquals("В бесплатном тарифе доступно 20 точек. Освободите место или подключите подписку.", limit.message)
        // Paid entitlements lift the limit; each saved point is queued for upload.
        repo.dao.put(CacheEntry("entitlements", JSONObject().put("subscription_state", "active")
            .put("subscription_ends_at", Instant.now().plusSeconds(86_400).toString()).toString()))
        repo.saveWaypoint("device", "Ещё", 56.0, 37.0)
        // 21 points and 21 queued operations mean that the four rejected calls stored and queued
        // nothing.
        assertEquals(21, repo.dao.allWaypoints().size)
        assertEquals(21, repo.dao.allOperations().size)
    }
}
