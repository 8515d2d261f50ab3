package com.valdavio.alertapagos.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MovementDao {

    /**
     * A duplicate throws SQLiteConstraintException to the caller, and the existing row is never
     * replaced.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT) // falla si el id ya existe
    suspend fun insert(m: MovementEntity)

    @Query("SELECT * FROM movements ORDER BY postedAt DESC")
    fun observeAll(): Flow<List<MovementEntity>>

    @Query("SELECT * FROM movements WHERE id = :id LIMIT 1")
    fun observeById(id: String): Flow<MovementEntity?>

    /**
     * Emits null while the table is empty. Equal postedAt values give no fixed winner.
     */
    @Query("SELECT * FROM movements ORDER BY postedAt DESC LIMIT 1")
    fun observeLatest(): Flow<MovementEntity?>

    @Query("SELECT COUNT(*) FROM movements")
    fun observeCount(): Flow<Int>

    @Query("SELECT COUNT(*) FROM movements")
    suspend fun count(): Int

    /** Movimientos con este mismo contentHash desde :since. */
    @Query("SELECT * FROM movements WHERE contentHash = :hash AND postedAt >= :since LIMIT 1")
    suspend fun recentByHash(hash: String, since: Long): List<MovementEntity>

    /** Pagos salientes recientes del mismo banco. Excluye el propio id y los simulados. */
    @Query("SELECT * FROM movements WHERE bankId = :bankId AND direction = 'out' AND " +
        "isSimulated = 0 AND id <> :excludeId AND postedAt >= :since ORDER BY postedAt ASC, detectedAt ASC")
    /**
     * Oldest first, with detectedAt breaking ties on equal postedAt. excludeId drops the caller's
     * own row.
     */
    suspend fun recentOut(bankId: String, since: Long, excludeId: String): List<MovementEntity>

    /** Marca el instante en el que el audio empezó a sonar. NO cambia announceStatus. */
    @Query("UPDATE movements SET speakStartedAt = :at WHERE id = :id")
    suspend fun updateSpeakStarted(id: String, at: Long)

    /**
     * Sets both columns together and leaves speakStartedAt untouched. An unknown id changes
     * nothing.
     */
    @Query("UPDATE movements SET announceStatus = :status, announceText = :text WHERE id = :id")
    suspend fun updateAnnounce(id: String, status: String, text: String?)

    @Query("DELETE FROM movements")
    suspend fun deleteAll()

    /**
     * Keeps real movements, while deleteAll removes both kinds.
     */
    @Query("DELETE FROM movements WHERE isSimulated = 1")
    suspend fun deleteSimulated()
}
