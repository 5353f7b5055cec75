/*
 * Exercises the advisor helpers on plain JSON: whether a stored run belongs to the current area,
 * species and days, the bounding box built around a point, ranked places paired with their zones,
 * the circle drawn for a zone, and the availability state kept between server reads. Each test
 * builds its input inline and checks only returned values.
 */
package com.dorvevex.app

import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The advisor's rules: run matching, the area square, ranked places, zone rings and availability. */
class AdvisorRulesTest {
    /**
     * Built from latitude 41.7 and longitude 44.8, as the centre checks below show; it is both the
     * run's stored bbox and the area asked about.
     */
    private val square = advisorSquare(41.7, 44.8)

    /**
     * Shapes a stored run as its query object; a null species leaves species_id out, which is the
     * no-species case.
     */
    private fun run(species: Any?, date: String = "2026-06-01", bbox: String = square) = JSONObject().put(
        "query", JSONObject().put("bbox", bbox).put("date", date).apply { if (species != null) put("species_id", species) },
    )

    @Test fun runMatchesOnlyItsOwnAreaSpeciesAndDay() {
        val days = setOf("2026-06-01", "2026-06-02")
        assertTrue(advisorRunMatches(run(3), "3", square, days))
        assertTrue(advisorRunMatches(run(null), "", square, days))
        // A species that is not a number counts as none.
        assertTrue(advisorRunMatches(run(0), "x", square, days))
        // A run for species 3 is not a run for no species, so an empty filter rejects it.
        assertFalse(advisorRunMatches(run(3), "", square, days))
        assertFalse(advisorRunMatches(run(3, date = "2026-06-03"), "3", square, days))
        // The same numbers written otherwise are another area: the bbox is compared as text.
        val (west, south, east, north) = square.split(',').map { it.toDouble() }
        assertFalse(advisorRunMatches(run(3, bbox = "%.6f,%.6f,%.6f,%.6f".format(Locale.ROOT, west, south, east, north)), "3", square, days))
        // A run with no query at all yields false rather than an exception.
        assertFalse(advisorRunMatches(JSONObject(), "3", square, days))
    }

    @Test fun squareIsThreeKilometresAcrossAtAnyLatitude() {
        val (west, south, east, north) = advisorSquare(60.0, 30.0).split(',').map { it.toDouble() }
        // At 111320 metres per degree, 3000 m is about 0.02695 degrees of latitude; cos 60° = 0.5
        // doubles the longitude span to about 0.0539 degrees. The string holds west, south, east,
        // north.
        assertEquals(3000.0, (north - south) * 111_320, 1e-6)
        assertEquals(3000.0, (east - west) * 111_320 * cos(Math.toRadians(60.0)), 1e-6)
        assertEquals(60.0, (north + south) / 2, 1e-9)
        assertEquals(30.0, (east + west) / 2, 1e-9)
    }

    @Test fun rankedPlacesKeepTheBestPerZoneUpToFive() {
        val zones = JSONArray((1..7).map { JSONObject().put("id", "z$it") })
        // Zones z1 to z7 score 0.1 to 0.7. z7's extra entry at 0.2 loses to 0.7, and z6 ties at
        // 0.6 between r6 and a6. The 0.9 entry points at an unlisted zone, so the top five are z7
        // down to z3.
        val recommendations = JSONArray(
            (1..7).map { JSONObject().put("id", "r$it").put("zone_id", "z$it").put("opportunity_score", it / 10.0) } + listOf(
                JSONObject().put("id", "r7b").put("zone_id", "z7").put("opportunity_score", 0.2),
                JSONObject().put("id", "a6").put("zone_id", "z6").put("opportunity_score", 0.6),
                JSONObject().put("id", "lost").put("zone_id", "z9").put("opportunity_score", 0.9),
            ),
        )
        val places = advisorRankedPlaces(JSONObject().put("zones", zones).put("recommendations", recommendations))
        // The unknown zone is dropped before the cap; a tie goes to the smaller id.
        assertEquals(listOf("r7", "a6", "r5", "r4", "r3"), places.map { it.second.getString("id") })
        assertEquals(listOf("z7", "z6", "z5", "z4", "z3"), places.map { it.first.getString("id") })
    }

    @Test fun zoneRingIsAClosedCircleClippedToItsSearchBounds() {
        val zone = JSONObject().put("anchor", JSONArray(listOf(44.8, 41.7))).put("radius_m", 200)
        val ring = advisorZoneRing(zone)
        // The ring has 64 points plus the first repeated to close it. Each lies within 2 m of 200
        // m by a flat metres-per-degree estimate, with the anchor given longitude first.
        assertEquals(65, ring.size)
        assertEquals(ring.first(), ring.last())
        ring.forEach { (lon, lat) ->
            val metres = sqrt(((lat - 41.7) * 111_195).let { it * it } + ((lon - 44.8) * 111_195 * cos(Math.toRadians(41.7))).let { it * it })
            assertEquals(200.0, metres, 2.0)
        }
        // Bounds through the anchor keep the eastern half only, closed again.
        val half = advisorZoneRing(JSONObject(zone.toString()).put("search_bounds", JSONArray(listOf(44.8, 41.0, 45.0, 42.0))))
        assertEquals(half.first(), half.last())
        assertTrue(half.all { it.first >= 44.8 - 1e-12 } && half.any { abs(it.first - 44.8) < 1e-12 })
        // These bounds start at longitude 45.0, east of the whole circle, since 200 m is only
        // about 0.0024 degrees of longitude here, so nothing is left.
        assertTrue(advisorZoneRing(JSONObject(zone.toString()).put("search_bounds", JSONArray(listOf(45.0, 41.0, 45.1, 42.0)))).isEmpty())
    }

    @Test fun availabilityKeepsASuspensionUntilTheServerLiftsIt() {
        fun status(enabled: Boolean?, suspended: Boolean?) = JSONObject().apply {
            enabled?.let { put("enabled", it) }
            suspended?.let { put("recommendations_suspended", it) }
        }
        assertEquals("true", updateRecommendationAvailability(status(true, false), null))
        assertEquals("false", updateRecommendationAvailability(status(false, null), "true"))
        assertEquals(RECOMMENDATIONS_SUSPENDED, updateRecommendationAvailability(status(true, true), "true"))
        // A missing suspension flag keeps a prior suspension; an explicit false lifts it, and a
        // missing enabled flag throws.
        assertEquals(RECOMMENDATIONS_SUSPENDED, updateRecommendationAvailability(status(true, null), RECOMMENDATIONS_SUSPENDED))
        assertEquals("true", updateRecommendationAvailability(status(true, false), RECOMMENDATIONS_SUSPENDED))
        assertThrows(JSONException::class.java) { updateRecommendationAvailability(status(null, false), null) }
    }
}
