package com.dorvevex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import kotlin.math.cos
import org.json.JSONObject

/**
 * A waypoint kind. The waypoint store keeps only a name, so the kind travels as the name prefix
 * "<name>: " (the same form as «Лунка: …» from saveIceHole); code names the marker image.
 * Hidden kinds lie under water and are found by sonar rather than seen from the boat.
 */
data class PointType(
    val code: String,
    val name: String,
    val group: String,
    val description: String,
    val art: Int,
    val hidden: Boolean = false,
) {
    val label: String get() = name
}

// Index 0 is the plain point: saveHolePoint saves it without a prefix.
val pointTypes = listOf(
    PointType("pin", "Точка", "Общее", "Просто место", R.drawable.point_pin),
    PointType("fish", "Клёв", "Рыба", "Здесь ловилось", R.drawable.point_fish),
    PointType("school", "Стая", "Рыба", "Рыба на эхолоте", R.drawable.point_school, true),
    PointType("ice", "Лунка", "Лёд", "Просверленная лунка", R.drawable.point_ice),
    PointType("pit", "Яма", "Рельеф", "Глубже вокруг", R.drawable.point_pit, true),
    PointType("edge", "Бровка", "Рельеф", "Свал глубины", R.drawable.point_edge, true),
    PointType("hump", "Бугор", "Рельеф", "Подводная горка", R.drawable.point_hump, true),
    PointType("channel", "Русло", "Рельеф", "Старое русло, течение", R.drawable.point_channel, true),
    PointType("shallows", "Отмель", "Рельеф", "Мелководье", R.drawable.point_shallows),
    PointType("dunes", "Гряда", "Рельеф", "Песчаные гряды на дне", R.drawable.point_dunes, true),
    PointType("snags", "Коряжник", "Укрытия", "Затопленные деревья", R.drawable.point_snags, true),
    PointType("rocks", "Камни", "Укрытия", "Каменистое дно", R.drawable.point_rocks, true),
    PointType("shells", "Ракушка", "Укрытия", "Ракушечник на дне", R.drawable.point_shells, true),
    PointType("reeds", "Камыш", "Укрытия", "Край растительности", R.drawable.point_reeds),
    PointType("wreck", "Затоп", "Укрытия", "Затопленный объект", R.drawable.point_wreck, true),
    PointType("buoy", "Буй", "Берег", "Знак или буй", R.drawable.point_buoy),
    PointType("pier", "Причал", "Берег", "Мостки, причал", R.drawable.point_pier),
    PointType("slip", "Слип", "Берег", "Спуск лодки", R.drawable.point_slip),
    PointType("camp", "Стоянка", "Берег", "Место для лагеря", R.drawable.point_camp),
    PointType("danger", "Опасность", "Берег", "Мель, камень, тонкий лёд", R.drawable.point_danger),
)

val pointKinds: List<String> = pointTypes.map { it.name }

private fun pointType(name: String): PointType? =
    pointTypes.drop(1).firstOrNull { name.startsWith("${it.name}: ") }

/** The kind code of a waypoint name; names without a known prefix are plain points. */
fun pointKind(name: String): String = pointType(name)?.code ?: pointTypes[0].code

/** The name without its kind prefix: the marker art already shows the kind. */
fun pointDisplayName(name: String): String =
    pointType(name)?.let { name.removePrefix("${it.name}: ").trim() }?.ifEmpty { null } ?: name

@Composable
fun PointArt(index: Int, modifier: Modifier = Modifier) =
    Image(painterResource(pointTypes[index].art), contentDescription = null, modifier = modifier)

/**
 * A map marker: the species art for a catch, else the kind art, with a count badge for a group.
 */
fun pointBitmap(context: Context, fishSpeciesId: Int? = null, kind: String = "pin", pointCount: Int = 1): Bitmap {
    val art = fishSpeciesId?.let(::catchMarkerDrawable)
        ?: (pointTypes.firstOrNull { it.code == kind } ?: pointTypes[0]).art
    val bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    BitmapFactory.decodeResource(context.resources, art)?.let {
        canvas.drawBitmap(it, null, Rect(0, 16, 80, 96), Paint(Paint.FILTER_BITMAP_FLAG))
    }
    if (pointCount > 1) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.rgb(200, 48, 48) }
        canvas.drawCircle(74f, 22f, 22f, paint)
        paint.color = android.graphics.Color.WHITE
        paint.textSize = 24f
        paint.textAlign = Paint.Align.CENTER
        paint.isFakeBoldText = true
        canvas.drawText(if (pointCount > 99) "99+" else "$pointCount", 74f, 31f, paint)
    }
    return bitmap
}

/**
 * Waypoints closer than 100 m overlap as markers at the default zoom, so each such cluster is
 * drawn once: the first point's copy with point_count. Single points are passed through as they are.
 */
fun groupMapWaypoints(points: List<JSONObject>): List<JSONObject> {
    val groups = mutableListOf<MutableList<JSONObject>>()
    points.filter { it.has("latitude") && it.has("longitude") }.forEach { point ->
        val lat = point.getDouble("latitude")
        val lon = point.getDouble("longitude")
        groups.firstOrNull { group ->
            val first = group[0]
            val north = (first.getDouble("latitude") - lat) * 111_320
            val east = (first.getDouble("longitude") - lon) * 111_320 * cos(Math.toRadians(lat))
            north * north + east * east < 100.0 * 100.0
        }?.add(point) ?: groups.add(mutableListOf(point))
    }
    return groups.map { group ->
        if (group.size == 1) group[0] else JSONObject(group[0].toString()).put("point_count", group.size)
    }
}
