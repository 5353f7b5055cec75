/*
 * Carries an HTTP status and service error code; being an IOException, logout ignores it.
 */
package com.dorvevex.app

import java.io.IOException

class ApiFailure(val status: Int, val code: String) : IOException(code)
