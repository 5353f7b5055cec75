// Stand-in for the MapLibre SDK's HttpRequestUtil: keeps the logging flag and the HTTP client the app hands it (the stand-in fetches nothing).
package org.maplibre.android.module.http

import okhttp3.Call

object HttpRequestUtil {
    private var log = true
    private var client: Call.Factory? = null
    val logEnabled: Boolean get() = log
    val okHttpClient: Call.Factory? get() = client

    @JvmStatic
    fun setLogEnabled(enabled: Boolean) {
        log = enabled
    }

    @JvmStatic
    fun setOkHttpClient(client: Call.Factory?) {
        this.client = client
    }
}
