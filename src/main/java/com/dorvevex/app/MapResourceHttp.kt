/*
 * Builds one shared OkHttp client on first use that sends only HTTPS requests to the map host on
 * port 443 without credentials.
 */
package com.dorvevex.app

import java.io.IOException
import okhttp3.Dispatcher
import okhttp3.OkHttpClient

private const val MAP_RESOURCE_HOST = "tiles.openfreemap.org"

const val ONLINE_MAP_STYLE = "https://$MAP_RESOURCE_HOST/styles/liberty"

val mapResourceHttpClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .dispatcher(Dispatcher().apply { maxRequestsPerHost = 20 })
        .followRedirects(false)
        .followSslRedirects(false)
        .addInterceptor {
            val rawRequest = it.request()
            val url = rawRequest.url
            if (!url.isHttps || url.host != MAP_RESOURCE_HOST || url.port != 443 || url.username.isNotEmpty() || url.password.isNotEmpty()) {
                throw IOException("Map resource origin is not allowed")
            }
            it.proceed(rawRequest)
        }
        .build()
}
