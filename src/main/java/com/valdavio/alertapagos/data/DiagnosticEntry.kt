package com.valdavio.alertapagos.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Bitácora local de diagnóstico. */
@Entity(tableName = "diagnostic_log", indices = [Index("at")])
data class DiagnosticEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val at: Long,
    val tag: String,
    val message: String,
)
