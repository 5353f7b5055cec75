package com.dorvevex.app

/**
 * Same as resolveWaterRecoveryKeepingLocal, but resolves with the flag false.
 */
internal suspend fun resolveWaterRecoveryDiscardingLocal(repo: JournalRepository, kind: String, id: String, session: Session, application: FishingApplication): Unit { resolveWaterRecovery(repo, kind, id, false, session.device); application.schedule(session.owner) }
