/*
 * Writes the samples of the trip whose id is cached under a fixed key to the given Uri as one GPX
 * 1.1 track, with one trkseg per segment value. It returns quietly when no id is cached, and
 * builds the whole XML in memory before writing on the IO dispatcher.
 */
package com.dorvevex.app

import android.content.Context
import android.net.Uri
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportWaterTripGpx(repo: JournalRepository, context: Context, uri: Uri) {
    val id = repo.db.journal().cache("water-export-id") ?: return
    val samples = repo.db.water().samples(id)
    val body = buildString {
        append("""<?xml version="1.0"?><gpx version="1.1" creator="VodoCode" xmlns="http://www.topografix.com/GPX/1/1"><trk>""")
        // groupBy keeps segments in first-seen order and keeps the sample order within each
        // segment.
        samples.groupBy { it.segment }.values.forEach { segment ->
            append("<trkseg>")
            // Instant.toString gives ISO-8601 UTC, so at = 0 becomes 1970-01-01T00:00:00Z.
            segment.forEach { p -> append("""<trkpt lat="${p.lat}" lon="${p.lon}"><time>${Instant.ofEpochMilli(p.at)}</time></trkpt>""") }
            append("</trkseg>")
        }
        append("</trk></gpx>")
    }.toByteArray()
    // Throws when the resolver returns no stream.
    withContext(Dispatchers.IO) { context.contentResolver.openOutputStream(uri)?.use { it.write(body) } ?: error("export") }
}
