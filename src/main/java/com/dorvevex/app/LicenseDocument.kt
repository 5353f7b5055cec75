/*
 * Holds a license document's id, title, text, raw bytes and optional download name.
 */
package com.dorvevex.app

data class LicenseDocument(
    val id: String, val title: String, val text: String, val bytes: ByteArray,
    val downloadName: String? = null,
)
