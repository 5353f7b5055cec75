/*
 * Passes the owner and path to the application's API client and returns its response text as is.
 */
package com.dorvevex.app

internal suspend fun checkPayment(app: FishingApplication, owner: String, path: String): String =
    app.api.request(owner, path)
