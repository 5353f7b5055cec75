// Stand-in for the MapLibre SDK's PropertyFactory: builds PropertyValues named as in the style spec, for the overloads the app uses.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

object PropertyFactory {
    /**
     * Each factory here builds a plain PropertyValue, whereas the SDK returns paint or layout
     * subclasses of it, according to the property's kind.
     */
    @JvmStatic fun backgroundColor(value: String) = PropertyValue("background-color", value)
    /**
     * An Int colour is kept as the Int here, whereas the SDK's colour-int overloads first turn it
     * into an rgba(...) string.
     */
    @JvmStatic fun backgroundColor(value: Int) = PropertyValue("background-color", value)

    @JvmStatic fun fillColor(value: String) = PropertyValue("fill-color", value)
    @JvmStatic fun fillColor(value: Int) = PropertyValue("fill-color", value)
    @JvmStatic fun fillColor(value: Expression) = PropertyValue("fill-color", value)
    @JvmStatic fun fillOpacity(value: Float) = PropertyValue("fill-opacity", value)
    @JvmStatic fun fillOutlineColor(value: String) = PropertyValue("fill-outline-color", value)
    @JvmStatic fun fillOutlineColor(value: Int) = PropertyValue("fill-outline-color", value)
    @JvmStatic fun fillPattern(value: String) = PropertyValue("fill-pattern", value)
    @JvmStatic fun fillTranslate(value: Array<Float>) = PropertyValue("fill-translate", value)
    @JvmStatic fun fillTranslateAnchor(value: String) = PropertyValue("fill-translate-anchor", value)

    @JvmStatic fun lineColor(value: String) = PropertyValue("line-color", value)
    @JvmStatic fun lineColor(value: Int) = PropertyValue("line-color", value)
    @JvmStatic fun lineColor(value: Expression) = PropertyValue("line-color", value)
    @JvmStatic fun lineWidth(value: Float) = PropertyValue("line-width", value)
    @JvmStatic fun lineDasharray(value: Array<Float>) = PropertyValue("line-dasharray", value)
    @JvmStatic fun lineCap(value: String) = PropertyValue("line-cap", value)
    @JvmStatic fun lineJoin(value: String) = PropertyValue("line-join", value)
    @JvmStatic fun lineOpacity(value: Float) = PropertyValue("line-opacity", value)
    @JvmStatic fun lineBlur(value: Float) = PropertyValue("line-blur", value)

    @JvmStatic fun textColor(value: String) = PropertyValue("text-color", value)
    @JvmStatic fun textColor(value: Int) = PropertyValue("text-color", value)
    @JvmStatic fun textHaloColor(value: String) = PropertyValue("text-halo-color", value)
    @JvmStatic fun textHaloColor(value: Int) = PropertyValue("text-halo-color", value)
    @JvmStatic fun textHaloWidth(value: Float) = PropertyValue("text-halo-width", value)
    /**
     * Only the Expression overload exists here; the SDK also accepts a plain String for
     * text-field.
     */
    @JvmStatic fun textField(value: Expression) = PropertyValue("text-field", value)
    @JvmStatic fun textSize(value: Float) = PropertyValue("text-size", value)
    @JvmStatic fun textOffset(value: Array<Float>) = PropertyValue("text-offset", value)
    @JvmStatic fun textFont(value: Array<String>) = PropertyValue("text-font", value)
    @JvmStatic fun textAnchor(value: String) = PropertyValue("text-anchor", value)
    @JvmStatic fun textMaxWidth(value: Float) = PropertyValue("text-max-width", value)
    @JvmStatic fun textAllowOverlap(value: Boolean) = PropertyValue("text-allow-overlap", value)
    @JvmStatic fun textIgnorePlacement(value: Boolean) = PropertyValue("text-ignore-placement", value)

    @JvmStatic fun circleRadius(value: Float) = PropertyValue("circle-radius", value)
    @JvmStatic fun circleColor(value: Expression) = PropertyValue("circle-color", value)
    @JvmStatic fun circleStrokeColor(value: Int) = PropertyValue("circle-stroke-color", value)
    @JvmStatic fun circleStrokeWidth(value: Float) = PropertyValue("circle-stroke-width", value)

    @JvmStatic fun iconImage(value: String) = PropertyValue("icon-image", value)
    @JvmStatic fun iconImage(value: Expression) = PropertyValue("icon-image", value)
    @JvmStatic fun iconSize(value: Float) = PropertyValue("icon-size", value)
    @JvmStatic fun iconAnchor(value: String) = PropertyValue("icon-anchor", value)
    @JvmStatic fun iconAllowOverlap(value: Boolean) = PropertyValue("icon-allow-overlap", value)
    @JvmStatic fun iconIgnorePlacement(value: Boolean) = PropertyValue("icon-ignore-placement", value)
    @JvmStatic fun iconRotate(value: Expression) = PropertyValue("icon-rotate", value)
    @JvmStatic fun iconRotationAlignment(value: String) = PropertyValue("icon-rotation-alignment", value)
}
