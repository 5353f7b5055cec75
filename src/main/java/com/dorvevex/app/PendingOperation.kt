/*
 * Holds one operation on an entity, starting in state "pending" with no code.
 */
package com.dorvevex.app

data class PendingOperation(
    val entityId: String,
    val operationId: String,
    val operation: String,
    val state: String = "pending",
    val code: String? = null,
)
