/*
 * Keeps two permission switches, both on by default, in a private preferences file. Writes use
 * apply, so they are asynchronous.
 */
package com.dorvevex.app

import android.content.Context

class DeviceAccess(context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences("device-access", Context.MODE_PRIVATE)

    var geoEnabled: Boolean
        get() = preferences.getBoolean("geo-enabled", true)
        set(value) { preferences.edit().putBoolean("geo-enabled", value).apply() }

    var compassEnabled: Boolean
        get() = preferences.getBoolean("compass-enabled", true)
        set(value) { preferences.edit().putBoolean("compass-enabled", value).apply() }

    /**
     * True only on the first call made while geo is enabled, which also marks geo as asked. While
     * geo is disabled, && skips the check, so nothing is marked.
     */
    fun firstGeoRequest() = geoEnabled && !preferences.getBoolean("geo-asked", false).also {
        if (!it) preferences.edit().putBoolean("geo-asked", true).apply()
    }
}
