// Stand-in for the MapLibre SDK's UiSettings: keeps whether the compass would be shown.
package org.maplibre.android.maps

class UiSettings internal constructor() {
    var isCompassEnabled = true
}
