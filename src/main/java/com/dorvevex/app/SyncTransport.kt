/*
 * Sends a JSON body to a path and suspends until the JSON reply arrives.
 */
package com.dorvevex.app

import org.json.JSONObject

interface SyncTransport {
    suspend fun request(path: String, body: JSONObject): JSONObject
}
