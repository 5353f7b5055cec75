/*
 * Declares suspending read and write of a single optional Session value.
 */
package com.dorvevex.app

interface SessionStorage {
    suspend fun read(): Session?
    suspend fun write(session: Session?)
}
