package com.dorvevex.app

private class ScheduleSuspendLambda(
    private val repository: JournalRepository,
    private val id: String,
    private val copy: Boolean,
    private val session: Session,
    private val app: FishingApplication,
) {
    suspend operator fun invoke() {
        repository.resolve(id, copy, session.device)
        // Runs only after resolve returns; if resolve throws, nothing is scheduled.
        app.schedule(session.owner)
    }

}
