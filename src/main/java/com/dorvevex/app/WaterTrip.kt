/*
 * Trip record; deleteWaterLibraryRecordRows deletes it only when status is "finished".
 */
package com.dorvevex.app

data class WaterTrip(val id: String, val status: String, val payload: String)
