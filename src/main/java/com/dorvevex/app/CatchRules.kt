/*
 * Checks catch records sent as JSON and throws on the first field that breaks a rule. input copies
 * only known keys into a new object and drops any others. validate then checks the full record. It
 * reads the required identity, time, zone and coordinate fields with getString or getDouble, which
 * throw JSONException when a field is absent. Optional numbers and strings are checked only when
 * present. Most failures come from require, so they surface as IllegalArgumentException with the
 * given message.
 */
package com.dorvevex.app

import org.json.JSONObject
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.UUID
import kotlin.math.abs
import kotlin.math.round

object CatchRules {
    /**
     * Identity keys are copied only when patch is false, so a patch cannot change which record or
     * device it refers to.
     */
    private val identity = setOf("id", "client_id", "device_id", "client_created_at", "created_offline")

    private val editable = setOf(
        "caught_at", "caught_timezone", "longitude", "latitude", "fish_species_id", "weight_g",
        "quantity", "privacy", "note", "lure_type_id", "lure_name", "sonar_point_name",
        "lure_size_mm", "catch_depth_cm", "water_depth_cm", "water_temp_c", "length_mm",
        "gps_accuracy_m", "lure_color", "fishing_method"
    )

    /**
     * Explicit JSON nulls are copied as JSONObject.NULL, so a patch can clear a field. Example:
     * {"id": …, "note": "x", "owner": 5} with patch = true yields {"note": "x"}.
     */
    fun input(value: JSONObject, patch: Boolean = false): JSONObject {
        val result = JSONObject()
        val keys = value.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            if (key in editable || (!patch && key in identity)) {
                result.put(key, value.get(key))
            }
        }
        return result
    }

    /**
     * An absent or null field passes unless required. Otherwise the value must be a Number holding
     * a whole value between minimum and Int.MAX_VALUE: 3.0 passes, while 3.5 and the string "3"
     * fail.
     */
    private fun validateInteger(
        record: JSONObject,
        field: String,
        minimum: Long,
        required: Boolean = false,
    ) {
        if (!record.has(field) || record.isNull(field)) {
            require(!required) { "Заполните $field" }
            return
        }
        val value = record.get(field) as? Number
            ?: throw IllegalArgumentException("Проверьте числовое поле $field")
        val number = value.toDouble()
        require(
            number.isFinite() && number == number.toLong().toDouble() &&
                number.toLong() in minimum..Int.MAX_VALUE
        ) {
            "Проверьте числовое поле $field"
        }
    }

    fun validate(value: JSONObject) {
        // UUID.fromString throws IllegalArgumentException on a malformed id.
        listOf("id", "client_id", "device_id").forEach { UUID.fromString(value.getString(it)) }
        // The parsed values are discarded and serve only as format checks: a timestamp without an
        // offset, or an unknown zone id, throws.
        OffsetDateTime.parse(value.getString("client_created_at"))
        OffsetDateTime.parse(value.getString("caught_at"))
        ZoneId.of(value.getString("caught_timezone"))

        require(value.getDouble("latitude").isFinite() && value.getDouble("latitude") in -90.0..90.0) {
            "Широта: от −90 до 90"
        }
        require(
            value.getDouble("longitude").isFinite() &&
                value.getDouble("longitude") in -180.0..180.0
        ) {
            "Долгота: от −180 до 180"
        }
        listOf("weight_g", "quantity", "fish_species_id").forEach {
            validateInteger(value, it, 1, required = true)
        }
        listOf("lure_type_id", "lure_size_mm", "length_mm").forEach {
            validateInteger(value, it, 1)
        }
        listOf("catch_depth_cm", "water_depth_cm").forEach {
            validateInteger(value, it, 0)
        }
        // Depths are compared only when both are present, for example catch 500 with water 400
        // fails.
        if (
            !value.isNull("catch_depth_cm") && !value.isNull("water_depth_cm") &&
            value.has("catch_depth_cm") && value.has("water_depth_cm")
        ) {
            require(value.getLong("catch_depth_cm") <= value.getLong("water_depth_cm")) {
                "Глубина улова больше глубины воды"
            }
        }
        if (value.has("gps_accuracy_m") && !value.isNull("gps_accuracy_m")) {
            val accuracy = value.getDouble("gps_accuracy_m")
            // There is no message here, so a failure carries require's default text.
            require(accuracy.isFinite() && accuracy in 0.0..99_999_999.99)
        }
        if (value.has("water_temp_c") && !value.isNull("water_temp_c")) {
            val temperature = value.getDouble("water_temp_c")
            // The value must lie on a 0.1 step, allowing for floating-point error: 12.3 scales to
            // about 123.00000000000001 and passes, while 12.35 scales to 123.5 and fails.
            val scaled = temperature * 10
            require(
                temperature.isFinite() && temperature in -2.0..40.0 &&
                    abs(scaled - round(scaled)) < 0.000_000_01
            ) {
                "Температура воды: от −2 до 40 °C, шаг 0,1 °C"
            }
        }
        // A missing field counts as an empty string. The length is counted in UTF-16 chars.
        mapOf(
            "note" to 10_000,
            "lure_name" to 200,
            "sonar_point_name" to 120,
            "lure_color" to 100,
            "fishing_method" to 100,
        ).forEach { (field, limit) ->
            require(value.optString(field, "").length <= limit) {
                "Слишком длинное поле $field"
            }
        }
        // A missing privacy value is treated as "private" and passes.
        require(value.optString("privacy", "private") in setOf("private", "public"))
    }
}
