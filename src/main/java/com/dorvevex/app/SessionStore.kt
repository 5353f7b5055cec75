/*
 * Keeps the sign-in state in the sessionData Preferences DataStore. Five string keys together make
 * one Session, a string set lists accounts awaiting cleanup, one key holds the installation id and
 * each owner has one boolean for the fishing mode. read and sessions rebuild a Session only when
 * the owner key exists. write clears all five keys first, so writing null signs out. markDeleted
 * and finishDeletion bracket an account's removal; the second also drops that owner's mode key
 * and, if that owner is signed in, the session, in one edit.
 */
package com.dorvevex.app

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONObject

/**
 * The signed-in session, the device's installation key, accounts whose local cleanup is pending
 * after deletion, and the per-account fishing mode, all in the "session" DataStore.
 */
class SessionStore(private val context: Context) : SessionStorage {
    private val owner = stringPreferencesKey("owner")
    private val nickname = stringPreferencesKey("nickname")
    private val device = stringPreferencesKey("device")
    private val access = stringPreferencesKey("access")
    private val refresh = stringPreferencesKey("refresh")
    private val deleted = stringSetPreferencesKey("deleted-accounts")
    private val installation = stringPreferencesKey("installation")
    private fun iceMode(owner: String) = booleanPreferencesKey("ice-mode-$owner")

    /**
     * The owner key alone decides whether a session exists; other missing keys become empty
     * strings, so a stored owner "a" with no access token still yields a Session with access "".
     */
    private fun session(values: Preferences): Session? = values[owner]?.let {
        Session(it, values[nickname].orEmpty(), values[device].orEmpty(), values[access].orEmpty(), values[refresh].orEmpty())
    }

    /**
     * distinctUntilChanged compares mapped sessions with equals, so edits to the mode,
     * installation or deleted keys do not push an equal session again.
     */
    val sessions: Flow<Session?> = context.sessionData.data.map(::session).distinctUntilChanged()
    val deletedAccounts: Flow<List<String>> = context.sessionData.data.map { it[deleted].orEmpty().toList() }.distinctUntilChanged()

    override suspend fun read(): Session? = session(context.sessionData.data.first())

    override suspend fun write(session: Session?) {
        // Clearing before writing means a null session removes every session key, and no value
        // from an earlier session outlives this edit.
        context.sessionData.edit { values ->
            listOf(owner, nickname, device, access, refresh).forEach { values.remove(it) }
            if (session != null) {
                values[owner] = session.owner
                values[nickname] = session.nickname
                values[device] = session.device
                values[access] = session.access
                values[refresh] = session.refresh
            }
        }
    }

    /** A random key made once per installation; the server gives the same device id for it. */
    suspend fun installation(): String {
        context.sessionData.data.first()[installation]?.let { return it }
        var key = ""
        // The edit checks the key again inside DataStore's serialized update, so two first-time
        // callers that both got past the read above end up with the same stored key.
        context.sessionData.edit { values -> key = values[installation] ?: UUID.randomUUID().toString().also { values[installation] = it } }
        return key
    }

    /** true: ice fishing, false: open water. */
    fun fishingMode(owner: String): Flow<Boolean> = context.sessionData.data.map { it[iceMode(owner)] ?: false }.distinctUntilChanged()

    suspend fun setFishingMode(owner: String, ice: Boolean) {
        context.sessionData.edit { it[iceMode(owner)] = ice }
    }

    /** Polls the advisor availability and keeps it in the cache that the screens read. */
    suspend fun refreshAdvisorAvailability(session: Session, repo: JournalRepository): String? {
        // Requires the store to be built with the FishingApplication as its context; any other
        // Context makes this cast throw.
        val status = JSONObject((context as FishingApplication).api.request(session.owner, "advisor-v2/status"))
        val value = updateRecommendationAvailability(status, repo.dao.cache(ADVISOR_AVAILABILITY_KEY))
        repo.dao.put(CacheEntry(ADVISOR_AVAILABILITY_KEY, value))
        return value
    }

    suspend fun logout(session: Session) {
        // Only the stored current session triggers the server logout; a session that is no longer
        // the stored one is ignored.
        if (read()?.owner == session.owner) (context as FishingApplication).api.logout()
    }

    suspend fun markDeleted(owner: String) {
        // Adding an owner already in the set leaves it unchanged.
        context.sessionData.edit { it[deleted] = it[deleted].orEmpty() + owner }
    }

    suspend fun finishDeletion(owner: String) {
        context.sessionData.edit { values ->
            values[deleted] = values[deleted].orEmpty() - owner
            values.remove(iceMode(owner))
            // The deleted account's session goes in the same edit, so no screen opens it again.
            if (values[this.owner] == owner) listOf(this.owner, nickname, device, access, refresh).forEach { values.remove(it) }
        }
    }
}
