package com.dorvevex.app

import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The journal's sync rules (JournalRepository.sync, resolve, saveEntry, recovery) against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class JournalSyncRulesTest {
    private val backend = TestBackend()
    private val session = backend.signIn()
    private val repo = backend.app.repository(session.owner)
    private val dao = repo.dao

    @After fun stop() = backend.stop()

    private fun op(id: String) = runBlocking { dao.operation(id) }
    private fun local(id: String) = runBlocking { dao.findCatch(id) }

    @Test fun pagesThenRecoversAfterAnEpochChange() = runBlocking {
        // Another device of the account holds 101 catches: more than one page of 100.
        val seeded = (1..101).map { catchRecord(session.copy(device = OTHER_DEVICE), grams = 100 + it) }
        backend.push(session, seeded.map { createOp(it) })
        assertTrue(repo.sync(session.device, backend.transport(session)))
        assertEquals(101, dao.allCatches().size)
        assertTrue(dao.allCatches().all { it.version == 1 })

        // A pending edit of one catch, and a catch the server no longer holds.
        val edited = local(seeded[0].getString("id"))!!
        repo.saveEntry(JSONObject(edited.payload).put("weight_g", 5000), 1)
        val lost = catchRecord(session)
        dao.put(LocalCatch(lost.getString("id"), lost.toString(), 3))
        // The server was restored from a backup: its epoch is not the stored one. The second
        // recovery page fails, so recovery is left running.
        dao.put(CacheEntry("sync-epoch", "before-restore"))
        var pulls = 0
        val failing = backend.transport(session) { path, _ -> if (path == "sync/pull" && ++pulls == 3) throw IOException("offline") }
        assertThrows(IOException::class.java) { runBlocking { repo.sync(session.device, failing) } }
        assertNotNull(dao.cache(SYNC_RECOVERY))
        assertEquals("sync_recovery", op(edited.id)!!.code)
        // A choice waits while recovery runs.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repo.resolve(edited.id, false, session.device) } }

        assertTrue(repo.sync(session.device, backend.transport(session)))
        assertNull(dao.cache(SYNC_RECOVERY))
        // Records that match the server stay settled; only the edit and the lost catch need a choice.
        assertEquals(setOf(edited.id, lost.getString("id")), dao.allOperations().map { it.entityId }.toSet())
        assertEquals(101, JSONObject(local(edited.id)!!.serverPayload!!).getInt("weight_g"))
        assertTrue(local(lost.getString("id"))!!.serverKnown)
        assertNull(local(lost.getString("id"))!!.serverPayload)

        // Server version for the edit; the lost catch is kept as a new private copy.
        repo.resolve(edited.id, false, session.device)
        repo.resolve(lost.getString("id"), true, session.device)
        assertEquals(101, JSONObject(local(edited.id)!!.payload).getInt("weight_g"))
        assertNull(local(lost.getString("id")))
        assertTrue(repo.sync(session.device, backend.transport(session)))
        assertTrue(dao.allOperations().isEmpty())
        assertEquals(102, dao.allCatches().size)
        assertEquals(102, backend.server.accounts.getValue(session.owner).records.size)
    }

    @Test fun conflictAndRejectionKeepTheirCodeUntilSettled() = runBlocking {
        val kept = catchRecord(session)
        // Species 99 is not in the server's list: the server rejects what the form let through.
        val unknown = catchRecord(session, species = 99)
        repo.saveEntry(kept, 0)
        repo.saveEntry(unknown, 0)
        assertTrue(repo.sync(session.device, backend.transport(session)))
        assertEquals(1, local(kept.getString("id"))!!.version)
        assertEquals("rejected" to "validation_failed", op(unknown.getString("id"))!!.let { it.state to it.code })

        // Another device changes the catch first; this device's edit is then based on a stale version.
        backend.push(session, listOf(updateOp(kept.getString("id"), 1, JSONObject().put("note", "с другого телефона"))))
        repo.saveEntry(JSONObject(local(kept.getString("id"))!!.payload).put("note", "с этого телефона"), 1)
        // The rejected catch is mended by an edit and sent again.
        repo.saveEntry(JSONObject(local(unknown.getString("id"))!!.payload).put("fish_species_id", 2), 0)
        assertTrue(repo.sync(session.device, backend.transport(session)))
        val conflict = op(kept.getString("id"))!!
        assertEquals("conflict" to "version_conflict", conflict.state to conflict.code)
        val shadow = JSONObject(local(kept.getString("id"))!!.serverPayload!!)
        assertEquals("с другого телефона" to 2, shadow.getString("note") to shadow.getInt("version"))
        assertEquals("с этого телефона", JSONObject(local(kept.getString("id"))!!.payload).getString("note"))
        assertNull(op(unknown.getString("id")))
        assertEquals(1, local(unknown.getString("id"))!!.version)
    }

    @Test fun saveWritesTheLocalRowWithItsOperation() = runBlocking {
        val record = catchRecord(session)
        repo.save(record)
        assertEquals(0, local(record.getString("id"))!!.version)
        assertTrue(repo.sync(session.device, backend.transport(session)))
        // An edit of the synced catch shows here before it is sent.
        repo.save(JSONObject(local(record.getString("id"))!!.payload).put("note", "у коряги"), 1)
        assertEquals("у коряги", JSONObject(local(record.getString("id"))!!.payload).getString("note"))
        assertEquals("pending", op(record.getString("id"))!!.state)
    }

    @Test fun aResentOperationIsADuplicateAndAnUnsentCreateStaysACreate() = runBlocking {
        val record = catchRecord(session, grams = 1000)
        repo.saveEntry(record, 0)
        // Edited before it was sent: still one create, carrying the new weight.
        repo.saveEntry(JSONObject(record.toString()).put("weight_g", 1500), 0)
        val create = JSONObject(op(record.getString("id"))!!.operation)
        assertEquals(0, create.getInt("base_version"))
        assertEquals(1500, create.getJSONObject("payload").getInt("weight_g"))

        // The push reaches the server but its answer is lost: the operation stays "sending".
        val lost = backend.transport(session, after = { path -> if (path == "sync/push") throw IOException("reset") })
        assertThrows(IOException::class.java) { runBlocking { repo.sync(session.device, lost) } }
        assertEquals("sending", op(record.getString("id"))!!.state)
        assertTrue(repo.sync(session.device, backend.transport(session)))
        assertNull(op(record.getString("id")))
        val saved = local(record.getString("id"))!!
        assertEquals(1, saved.version)
        assertEquals(1500, JSONObject(saved.payload).getInt("weight_g"))
        assertEquals(1, backend.server.accounts.getValue(session.owner).records.values.single().version)
    }
}
