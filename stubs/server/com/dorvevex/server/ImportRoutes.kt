// Part of the stand-in for the app's backend (stubs/server): points import from GPX, CSV and KML (upload, preview, column mapping, commit, cancel).
package com.dorvevex.server

import java.io.StringReader
import java.security.MessageDigest
import java.util.UUID
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.abs
import kotlin.math.round
import org.json.JSONObject
import org.w3c.dom.Element
import org.xml.sax.InputSource

/** An uploaded points file. Its preview is parsed on every read, so duplicates follow the account's waypoints. */
class Upload(val id: String, val key: String, val device: String, val bytes: ByteArray) {
    var status = "pending"
    var delimiter: Char? = null
    var latitudeColumn: String? = null
    var longitudeColumn: String? = null

    /** Null picks a column by its header; blank means the file has no name column. */
    var nameColumn: String? = null
    var committedToken: String? = null
    var imported = 0
}

// The limits the import screen states: 1 MiB and 1000 rows.
private const val MAX_BYTES = 1 shl 20
private const val MAX_ROWS = 1000

private class Row(val row: Int, rawName: String?, val lat: Double?, val lon: Double?) {
    val name = rawName?.trim().orEmpty().ifEmpty { "Точка $row" }
    var status = "ok"
    var code: String? = null
}

private class Parsed(val format: String, val headers: List<String>, val needsMapping: Boolean, val rows: List<Row>)

private fun Element.text(tag: String) = getElementsByTagName(tag).item(0)?.textContent?.trim()

private fun Element.all(tag: String) = getElementsByTagName(tag).let { nodes -> (0 until nodes.length).map { nodes.item(it) as Element } }

private fun parseXml(text: String): Parsed {
    val root = runCatching {
        DocumentBuilderFactory.newInstance()
            // A user's file may declare no DTD, so it cannot expand entities.
            .apply { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
            .newDocumentBuilder().parse(InputSource(StringReader(text))).documentElement
    }.getOrNull() ?: throw ApiError(422, "unsupported_format")
    return when (root.tagName.substringAfter(':').lowercase()) {
        "gpx" -> Parsed("gpx", emptyList(), false, root.all("wpt").mapIndexed { i, point ->
            Row(i + 1, point.text("name"), point.getAttribute("lat").toDoubleOrNull(), point.getAttribute("lon").toDoubleOrNull())
        })
        // Only placemarks with a point: lines and polygons are routes and areas, not points.
        "kml" -> Parsed("kml", emptyList(), false, root.all("Placemark").filter { it.all("Point").isNotEmpty() }.mapIndexed { i, mark ->
            val coordinates = mark.all("Point").first().text("coordinates").orEmpty().split(',')
            Row(i + 1, mark.text("name"), coordinates.getOrNull(1)?.trim()?.toDoubleOrNull(), coordinates.getOrNull(0)?.trim()?.toDoubleOrNull())
        })
        else -> throw ApiError(422, "unsupported_format")
    }
}

private fun cells(line: String, delimiter: Char): List<String> {
    val cells = mutableListOf<String>()
    val cell = StringBuilder()
    var quoted = false
    var i = 0
    while (i < line.length) {
        val ch = line[i]
        when {
            quoted && ch == '"' && line.getOrNull(i + 1) == '"' -> { cell.append('"'); i++ }
            ch == '"' -> quoted = !quoted
            ch == delimiter && !quoted -> { cells += cell.toString().trim(); cell.clear() }
            else -> cell.append(ch)
        }
        i++
    }
    return cells + cell.toString().trim()
}

private val latitudeNames = setOf("lat", "latitude", "широта", "y")
private val longitudeNames = setOf("lon", "lng", "long", "longitude", "долгота", "x")
private val nameNames = setOf("name", "title", "название", "имя", "точка")

private fun detectDelimiter(header: String) = listOf(';', '\t', ',').maxBy { d -> header.count { it == d } }

private fun parseCsv(text: String, upload: Upload): Parsed {
    val lines = text.lines().filter { it.isNotBlank() }
    if (lines.isEmpty()) throw ApiError(422, "unsupported_format")
    val delimiter = upload.delimiter ?: detectDelimiter(lines[0])
    val headers = cells(lines[0], delimiter)
    fun column(chosen: String?, names: Set<String>) = when {
        chosen == null -> headers.indexOfFirst { it.lowercase() in names }
        chosen.isBlank() -> -1
        else -> headers.indexOf(chosen)
    }
    val lat = column(upload.latitudeColumn, latitudeNames)
    val lon = column(upload.longitudeColumn, longitudeNames)
    val name = column(upload.nameColumn, nameNames)
    // Without both coordinate columns the user names them (POST imports/{id}/mapping).
    if (lat < 0 || lon < 0) return Parsed("csv", headers, true, emptyList())
    return Parsed("csv", headers, false, lines.drop(1).mapIndexed { i, line ->
        val values = cells(line, delimiter)
        // A decimal comma is read as a point.
        fun number(index: Int) = values.getOrNull(index)?.replace(',', '.')?.toDoubleOrNull()
        Row(i + 1, if (name >= 0) values.getOrNull(name) else null, number(lat), number(lon))
    })
}

private fun pointKey(name: String, lat: Double, lon: Double) = "$name|${round(lat * 1e6).toLong()}|${round(lon * 1e6).toLong()}"

private fun Upload.parse(): Parsed {
    val text = bytes.toString(Charsets.UTF_8).removePrefix("\uFEFF")
    val parsed = if (text.trimStart().startsWith("<")) parseXml(text) else parseCsv(text, this)
    if (parsed.rows.size > MAX_ROWS) throw ApiError(422, "too_many_rows")
    return parsed
}

/** Rows checked against each other and the account's waypoints; the token names exactly this result. */
private fun Account.preview(upload: Upload): Pair<Parsed, JSONObject> {
    val parsed = upload.parse()
    val seen = records.values.filter { it.entity == "waypoint" }.mapNotNull { it.payload }
        .map { pointKey(it.optString("name"), it.optDouble("latitude"), it.optDouble("longitude")) }.toMutableSet()
    parsed.rows.forEach { row ->
        val lat = row.lat
        val lon = row.lon
        when {
            lat == null || lon == null || !lat.isFinite() || !lon.isFinite() || abs(lat) > 90 || abs(lon) > 180 -> {
                row.status = "invalid"; row.code = "invalid_coordinates"
            }
            row.name.length > 200 -> { row.status = "invalid"; row.code = "name_too_long" }
            !seen.add(pointKey(row.name, lat, lon)) -> { row.status = "duplicate"; row.code = "duplicate" }
        }
    }
    val token = if (parsed.needsMapping || upload.status != "pending") null else MessageDigest.getInstance("SHA-256").run {
        update(upload.bytes)
        update("${upload.delimiter}|${upload.latitudeColumn}|${upload.longitudeColumn}|${upload.nameColumn}".toByteArray())
        parsed.rows.forEach { update("|${it.row}:${it.status}".toByteArray()) }
        digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
    return parsed to JSONObject().put("import_id", upload.id).put("status", upload.status).put("format", parsed.format)
        .put("ready", parsed.rows.count { it.status == "ok" }).put("invalid", parsed.rows.count { it.status == "invalid" })
        .put("duplicates", parsed.rows.count { it.status == "duplicate" }).put("needs_mapping", parsed.needsMapping)
        .put("headers", jsonArray(parsed.headers))
        // Every row, so that the screen can say how many of them its first 30 are.
        .put("rows", jsonArray(parsed.rows.map { row ->
            // A row with no fault has no code: the screen prints the code when present.
            JSONObject().put("row", row.row).put("status", row.status).putOpt("code", row.code)
                .put("point", if (row.lat == null || row.lon == null) JSONObject.NULL
                else JSONObject().put("name", row.name).put("latitude", row.lat).put("longitude", row.lon))
        }))
        .put("preview_token", token ?: JSONObject.NULL)
}

private fun Call.upload(account: Account) = account.imports[path(1)] ?: throw ApiError(404, "not_found")

internal fun StubServer.importRoutes() {
    route("POST", "imports") { call ->
        val account = call.paidAccount()
        val device = call.query("device_id")
        val key = call.query("upload_key")
        if (!isUuid(device) || key.isNullOrBlank() || key.length > 100 || call.bytes.isEmpty()) throw ApiError(400, "validation_failed")
        if (call.bytes.size > MAX_BYTES) throw ApiError(413, "file_too_large")
        // The upload key makes a repeated upload answer the import it created.
        account.imports.values.firstOrNull { it.key == key }?.let { return@route ok(JSONObject().put("id", it.id)) }
        val upload = Upload(UUID.randomUUID().toString(), key, device!!, call.bytes)
        account.imports[upload.id] = upload
        ok(JSONObject().put("id", upload.id), 201)
    }
    route("GET", "imports/([0-9a-f-]{36})/preview") { call ->
        val account = call.paidAccount()
        ok(account.preview(call.upload(account)).second)
    }
    // The answer to the screen's column form: latitude, longitude and optional name columns, and the CSV delimiter.
    route("POST", "imports/([0-9a-f-]{36})/mapping") { call ->
        val account = call.paidAccount()
        val upload = call.upload(account)
        if (upload.status != "pending") throw ApiError(409, "import_not_pending")
        val body = call.body
        val delimiter = when (val value = body.optString("delimiter", ",")) { "\\t", "tab" -> '\t'; else -> value.singleOrNull() }
        val text = upload.bytes.toString(Charsets.UTF_8).removePrefix("\uFEFF")
        val headers = text.lines().firstOrNull { it.isNotBlank() }?.takeIf { delimiter != null && !it.trimStart().startsWith("<") }
            ?.let { cells(it, delimiter!!) } ?: throw ApiError(400, "validation_failed")
        fun column(field: String) = if (body.isNull(field)) "" else body.optString(field).trim()
        val lat = column("latitude_column")
        val lon = column("longitude_column")
        val name = column("name_column")
        if (lat !in headers || lon !in headers || (name.isNotEmpty() && name !in headers)) throw ApiError(400, "validation_failed")
        upload.delimiter = delimiter
        upload.latitudeColumn = lat
        upload.longitudeColumn = lon
        upload.nameColumn = name
        ok(account.preview(upload).second)
    }
    route("POST", "imports/([0-9a-f-]{36})/commit") { call ->
        val account = call.paidAccount()
        val upload = call.upload(account)
        val token = call.body.opt("preview_token") as? String
        // The app re-sends an interrupted commit unchanged: the same token answers the same result.
        if (upload.status == "committed" && token != null && token == upload.committedToken) {
            return@route ok(JSONObject().put("import_id", upload.id).put("imported", upload.imported))
        }
        if (upload.status != "pending") throw ApiError(409, "import_not_pending")
        val (parsed, preview) = account.preview(upload)
        if (token == null || preview.isNull("preview_token")) throw ApiError(409, "preview_required")
        if (token != preview.getString("preview_token")) throw ApiError(409, "preview_changed")
        if (preview.getInt("invalid") > 0 && !call.body.optBoolean("skip_invalid")) throw ApiError(422, "import_has_errors")
        // Through the journal's own push path, so the next sync/pull brings the waypoints.
        upload.imported = parsed.rows.filter { it.status == "ok" }.count { row ->
            val id = UUID.randomUUID().toString()
            val payload = JSONObject().put("id", id).put("client_id", id).put("device_id", upload.device)
                .put("client_created_at", iso(now())).put("latitude", row.lat).put("longitude", row.lon)
                .put("name", row.name).put("privacy", "private")
            applyOperation(account, JSONObject().put("operation_id", UUID.randomUUID().toString()).put("entity", "waypoint")
                .put("entity_id", id).put("op", "upsert").put("base_version", 0).put("payload", payload))
                .getString("status") == "applied"
        }
        upload.status = "committed"
        upload.committedToken = token
        ok(JSONObject().put("import_id", upload.id).put("imported", upload.imported))
    }
    route("DELETE", "imports/([0-9a-f-]{36})") { call ->
        val upload = call.upload(call.paidAccount())
        if (upload.status == "committed") throw ApiError(409, "import_not_pending")
        upload.status = "cancelled"
        noContent
    }
}
