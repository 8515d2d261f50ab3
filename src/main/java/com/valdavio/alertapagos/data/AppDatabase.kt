/*
 * Room database for payment movements and the diagnostic log at schema version 2, exposing one DAO
 * per table; create() builds it on a fixed file name with the 1-to-2 migration registered.
 */
package com.valdavio.alertapagos.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [MovementEntity::class, DiagnosticEntry::class],
    version = 2,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun movements(): MovementDao
    abstract fun diagnostics(): DiagnosticDao

    companion object {
        // v1 -> v2: columna speakStartedAt para el instante en que empieza la voz.
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The column is added as nullable with no default, so rows carried over from
                // version 1 read back with speakStartedAt as null.
                db.execSQL("ALTER TABLE movements ADD COLUMN speakStartedAt INTEGER")
            }
        }

        fun create(context: Context): AppDatabase =
            Room.databaseBuilder(context, AppDatabase::class.java, "valdavio_alerta_pagos.db")
                .addMigrations(MIGRATION_1_2)
                .build()
    }
}
