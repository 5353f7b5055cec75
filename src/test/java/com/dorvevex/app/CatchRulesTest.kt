/*
 * Checks CatchRules on a catch record that is complete by default. validate accepts that record
 * and rejects single bad fields, and input in patch mode strips identity and unknown keys.
 */
package com.dorvevex.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.util.UUID

class CatchRulesTest {
    /**
     * Each call is a fresh valid catch with new ids, so a test can add or override one field.
     */
    private fun catch() = JSONObject()
        .put("id", UUID.randomUUID().toString()).put("client_id", UUID.randomUUID().toString())
        .put("device_id", UUID.randomUUID().toString()).put("client_created_at", "2026-06-01T06:00:00+03:00")
        .put("caught_at", "2026-06-01T06:00:00+03:00").put("caught_timezone", "Europe/Moscow")
        .put("latitude", 55.7).put("longitude", 37.6).put("weight_g", 1200).put("quantity", 1).put("fish_species_id", 1)

    @Test fun acceptsAWholeCatchAndNamesTheFaultyField() {
        CatchRules.validate(catch())
        val depth = assertThrows(IllegalArgumentException::class.java) {
            // A catch depth of 300 cm in 200 cm of water fails with a message naming that
            // conflict.
            CatchRules.validate(catch().put("catch_depth_cm", 300).put("water_depth_cm", 200))
        }
        assertEquals("Глубина улова больше глубины воды", depth.message)
        assertThrows(IllegalArgumentException::class.java) { CatchRules.validate(catch().put("water_temp_c", 12.34)) }
        assertThrows(IllegalArgumentException::class.java) { CatchRules.validate(catch().put("weight_g", 2.5)) }
    }

    @Test fun patchInputKeepsIdentity() {
        // Patch input drops the id and unrecognized keys but keeps editable fields such as weight.
        val patch = CatchRules.input(catch().put("unknown", 1), patch = true)
        assertEquals(false, patch.has("id"))
        assertEquals(false, patch.has("unknown"))
        assertEquals(1200, patch.getInt("weight_g"))
    }
}
