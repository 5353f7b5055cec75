/*
 * Flips the active trip between paused and recording inside one transaction; any non-paused status
 * becomes paused, and nothing happens without an active trip.
 */
package com.dorvevex.app

import androidx.room.withTransaction

suspend fun togglePause(repo:JournalRepository){repo.db.withTransaction{repo.db.water().active()?.let{repo.db.water().put(it.copy(status=if(it.status=="paused")"recording" else "paused"))}}}
