/*
 * Appends and reads diagnostic log entries; observeRecent emits the newest 500 by at, and trim,
 * which insert never calls, deletes all but the newest 1000.
 */
package com.valdavio.alertapagos.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface DiagnosticDao {
    @Insert
    suspend fun insert(e: DiagnosticEntry)

    @Query("SELECT * FROM diagnostic_log ORDER BY at DESC LIMIT 500")
    fun observeRecent(): Flow<List<DiagnosticEntry>>

    @Query("DELETE FROM diagnostic_log WHERE id NOT IN (SELECT id FROM diagnostic_log ORDER BY at DESC LIMIT 1000)")
    suspend fun trim()
}
