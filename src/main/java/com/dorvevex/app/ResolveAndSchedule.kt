/*
 * Suspend action that resolves one journal entry for the session's device, then schedules for the
 * session owner; if resolve throws, scheduling is skipped.
 */
package com.dorvevex.app

internal class ResolveAndSchedule(
    private val repository: JournalRepository,
    private val id: String,
    private val keepCopy: Boolean,
    private val session: Session,
    private val app: FishingApplication,
) : suspend () -> Unit {
    override suspend fun invoke() {
        repository.resolve(id, keepCopy, session.device)
        app.schedule(session.owner)
    }

}
