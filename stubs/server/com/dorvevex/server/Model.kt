// Part of the stand-in for the app's backend (stubs/server): the in-memory model.
package com.dorvevex.server

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONObject

data class Mail(val to: String, val subject: String, val body: String, val code: String)

class Grant(val accountId: String, val expiresAt: Instant)

/** A mailed one-time code: "verify" confirms the email, "reset" sets a new password. */
class MailCode(val accountId: String, val purpose: String, val expiresAt: Instant)

class Device(val id: String, val key: String, var platform: String, var appVersion: String, val createdAt: Instant) {
    fun json() = JSONObject().put("id", id).put("device_key", key).put("platform", platform)
        .put("app_version", appVersion).put("created_at", iso(createdAt))
}

class Notice(val id: String, val title: String, val body: String, val createdAt: Instant, val seq: Long) {
    var readAt: Instant? = null
    var deletedAt: Instant? = null
    fun json() = JSONObject().put("id", id).put("title", title).put("body", body)
        .put("created_at", iso(createdAt)).put("read_at", iso(readAt)).put("deleted_at", iso(deletedAt))
        .put("automatic_release", false)
}

/** One journal entity; a deleted one stays as a tombstone so that pull can report it. */
class Record(val entity: String, val id: String) {
    var version = 0
    var payload: JSONObject? = null
    var seq = 0L
}

class Account(val id: String, val email: String, var nickname: String, password: String, val createdAt: Instant) {
    private var salt = ByteArray(0)
    private var hash = ByteArray(0)
    var emailVerified = false

    /** Paid access ends here. No endpoint writes it: only a test may set it. */
    var paidUntil: Instant? = null
    var externalAi = JSONObject().put("allowed", false).put("document_version", JSONObject.NULL)
        .put("updated_at", JSONObject.NULL)
    val consentOperations = mutableSetOf<String>()
    val devices = mutableListOf<Device>()
    val notices = mutableListOf<Notice>()
    val records = linkedMapOf<String, Record>()
    val pushResults = mutableMapOf<String, JSONObject>()
    val epoch: String = UUID.randomUUID().toString()
    var seq = 0L

    // Water library documents by "kind:id:part", with their own sequence as the pull cursor.
    val library = linkedMapOf<String, LibraryDoc>()
    /** Changes only when the library is restored from a backup; no endpoint does that, a test may. */
    var libraryEpoch: String = UUID.randomUUID().toString()
    var librarySeq = 0L
    val offlineJobs = mutableMapOf<String, OfflineJob>()
    val imports = linkedMapOf<String, Upload>()

    // Advice answers are kept by id: assistant/advice reads a query, chat and explain read a run.
    val recommendations = mutableMapOf<String, Recommendation>()
    val advisorRuns = mutableMapOf<String, JSONObject>()
    val advisorAnswers = mutableMapOf<String, JSONObject>()
    val advisorFeedback = mutableMapOf<String, JSONObject>()
    val advisorSessions = mutableMapOf<String, JSONObject>()
    val billing = Billing()

    /** The account is served by advisor v2 (true) or by the older advice (false). No endpoint changes it. */
    var advisorV2 = true

    init { setPassword(password) }

    fun setPassword(password: String) {
        salt = ByteArray(16).also(SecureRandom()::nextBytes)
        hash = derive(password, salt)
    }

    fun checkPassword(password: String) = MessageDigest.isEqual(hash, derive(password, salt))

    fun paid(now: Instant) = paidUntil?.isAfter(now) == true

    fun nextSeq() = ++seq

    fun notify(title: String, body: String, now: Instant) {
        notices += Notice(UUID.randomUUID().toString(), title, body, now, nextSeq())
    }

    fun profile() = JSONObject().put("id", id).put("email", email).put("nickname", nickname)
        .put("email_verified", emailVerified).put("created_at", iso(createdAt))

    private fun derive(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 20_000, 256)).encoded
}
