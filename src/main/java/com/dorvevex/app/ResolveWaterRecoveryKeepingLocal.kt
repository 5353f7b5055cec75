/*
 * Resolves a water recovery with the flag true, then schedules the owner's sync.
 */
package com.dorvevex.app

internal suspend fun resolveWaterRecoveryKeepingLocal(repo: JournalRepository, kind: String, id: String, session: Session, application: FishingApplication): Unit { resolveWaterRecovery(repo, kind, id, true, session.device); application.schedule(session.owner) }
