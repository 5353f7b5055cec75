// Part of the stand-in for the app's backend (stubs/server): offline map jobs whose style, tiles, sprite and glyphs it builds from the bbox.
package com.dorvevex.server

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan
import org.json.JSONArray
import org.json.JSONObject

/** A job's files by index: the URL the worker saves it under, and its bytes. */
class OfflineJob(val id: String, val files: List<Pair<String, ByteArray>>)

// The worker accepts only this host; its paths become the local file names.
private const val HOST = "https://tiles.openfreemap.org/"
private const val MAX_TILES = 3000
private const val FONT = "Noto Sans Regular"

private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
    .joinToString("") { "%02x".format(it.toInt() and 0xff) }

// Web-Mercator tile coordinates as fractions, so the bbox can also be drawn inside a tile.
private fun tileX(lon: Double, zoom: Int) = (lon + 180) / 360 * (1 shl zoom)
private fun tileY(lat: Double, zoom: Int): Double {
    val rad = Math.toRadians(lat)
    return (1 - ln(tan(rad) + 1 / cos(rad)) / PI) / 2 * (1 shl zoom)
}

private fun png(image: BufferedImage) = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()

/** A 256 px raster tile: land, with the downloaded area in water blue and its edge outlined. */
private fun tile(zoom: Int, x: Int, y: Int, bbox: List<Double>): ByteArray {
    val image = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    g.color = Color(0xE8EFE6)
    g.fillRect(0, 0, 256, 256)
    val left = ((tileX(bbox[0], zoom) - x) * 256).toInt()
    val right = ((tileX(bbox[2], zoom) - x) * 256).toInt()
    val top = ((tileY(bbox[3], zoom) - y) * 256).toInt()
    val bottom = ((tileY(bbox[1], zoom) - y) * 256).toInt()
    g.color = Color(0xAAD3EA)
    g.fillRect(left, top, maxOf(1, right - left), maxOf(1, bottom - top))
    g.color = Color(0x147DCC)
    g.drawRect(left, top, maxOf(1, right - left), maxOf(1, bottom - top))
    g.dispose()
    return png(image)
}

/** A glyph range in MapLibre's protobuf form: the font stack and range with no glyphs drawn. */
private fun glyphs(range: String): ByteArray {
    fun field(tag: Int, bytes: ByteArray) = byteArrayOf(tag.toByte(), bytes.size.toByte()) + bytes
    return field(0x0a, field(0x0a, FONT.toByteArray()) + field(0x12, range.toByteArray()))
}

internal fun StubServer.offlineRoutes() {
    route("POST", "navigation/offline/jobs") { call ->
        // Any account may plan a job; its files are served on paid access only (the app pauses a free job first).
        val account = call.account
        val raw = call.body.optJSONArray("bbox")
        val bbox = (0 until (raw?.length() ?: 0)).mapNotNull { (raw!!.opt(it) as? Number)?.toDouble()?.takeIf(Double::isFinite) }
        val maxZoom = call.body.opt("max_zoom") as? Int ?: 12
        if (bbox.size != 4 || bbox[0] < -180 || bbox[2] > 180 || bbox[1] < -85.05 || bbox[3] > 85.05 ||
            bbox[0] >= bbox[2] || bbox[1] >= bbox[3] || maxZoom !in 0..12
        ) throw ApiError(400, "validation_failed")
        val ranges = (0..maxZoom).map { z ->
            val last = (1 shl z) - 1
            fun span(from: Double, to: Double) = floor(from).toInt().coerceIn(0, last)..floor(to).toInt().coerceIn(0, last)
            Triple(z, span(tileX(bbox[0], z), tileX(bbox[2], z)), span(tileY(bbox[3], z), tileY(bbox[1], z)))
        }
        // The app promises at most 3000 tiles a job.
        if (ranges.sumOf { (_, xs, ys) -> xs.count().toLong() * ys.count() } > MAX_TILES) throw ApiError(422, "area_too_large")
        val tiles = ranges.flatMap { (z, xs, ys) -> xs.flatMap { x -> ys.map { y -> Triple(z, x, y) } } }
        val sprite = png(BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB))
        val files = tiles.map { (z, x, y) -> "${HOST}offline/tiles/$z/$x/$y.png" to tile(z, x, y, bbox) } +
            listOf("", "@2x").flatMap { scale ->
                listOf("${HOST}offline/sprite$scale.json" to "{}".toByteArray(), "${HOST}offline/sprite$scale.png" to sprite)
            } +
            // Latin and Cyrillic, for the app's own labels.
            listOf("0-255", "1024-1279").map { "${HOST}offline/fonts/${FONT.replace(" ", "%20")}/$it.pbf" to glyphs(it) }
        val job = OfflineJob(UUID.randomUUID().toString(), files)
        account.offlineJobs[job.id] = job
        val style = JSONObject().put("version", 8).put("name", "Офлайн-участок")
            .put("sources", JSONObject().put("area", JSONObject().put("type", "raster")
                .put("tiles", JSONArray().put("${HOST}offline/tiles/{z}/{x}/{y}.png")).put("tileSize", 256)
                .put("minzoom", 0).put("maxzoom", maxZoom).put("bounds", jsonArray(bbox))))
            .put("sprite", "${HOST}offline/sprite").put("glyphs", "${HOST}offline/fonts/{fontstack}/{range}.pbf")
            .put("layers", JSONArray()
                .put(JSONObject().put("id", "background").put("type", "background")
                    .put("paint", JSONObject().put("background-color", "#e8efe6")))
                .put(JSONObject().put("id", "area").put("type", "raster").put("source", "area")))
        val checksums = JSONObject().also { sums -> files.forEach { (url, bytes) -> sums.put(url, sha256(bytes)) } }
        ok(JSONObject().put("id", job.id).put("bbox", jsonArray(bbox)).put("max_zoom", maxZoom)
            .put("resources", jsonArray(files.map { it.first })).put("style", style).put("checksums", checksums)
            .put("total_bytes", files.sumOf { it.second.size }))
    }
    route("GET", "navigation/offline/jobs/([0-9a-f-]{36})/resources/([0-9]{1,4})") { call ->
        val job = call.paidAccount().offlineJobs[call.path(1)] ?: throw ApiError(404, "not_found")
        ok(job.files.getOrNull(call.path(2).toInt())?.second ?: throw ApiError(404, "not_found"))
    }
}
