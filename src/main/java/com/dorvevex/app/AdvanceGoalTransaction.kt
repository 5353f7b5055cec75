package com.dorvevex.app

import androidx.room.withTransaction

/** Переход к следующей цели активного выезда: goal_index увеличивается внутри одной транзакции. */
suspend fun advanceGoalTransaction(repo: JournalRepository) {
    // Reading goal_index and writing it back happen together or not at all.
    repo.db.withTransaction {
        advanceGoalInTransaction(repo)
    }
}
