package com.valdavio.alertapagos.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
class DiagnosticDao_Impl(
  __db: RoomDatabase,
) : DiagnosticDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfDiagnosticEntry: EntityInsertAdapter<DiagnosticEntry>
  init {
    this.__db = __db
    this.__insertAdapterOfDiagnosticEntry = object : EntityInsertAdapter<DiagnosticEntry>() {
      // nullif(?, 0) lets SQLite assign the id when the entry still has the default id 0.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `diagnostic_log` (`id`,`at`,`tag`,`message`) VALUES (nullif(?, 0),?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DiagnosticEntry) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.at)
        statement.bindText(3, entity.tag)
        statement.bindText(4, entity.message)
      }
    }
  }

  public override suspend fun insert(e: DiagnosticEntry): Unit = performSuspending(__db, false, true)
      { _connection ->
    __insertAdapterOfDiagnosticEntry.insert(_connection, e)
  }

  public override fun observeRecent(): Flow<List<DiagnosticEntry>> {
    val _sql: String = "SELECT * FROM diagnostic_log ORDER BY at DESC LIMIT 500"
    // Re-runs on every write to diagnostic_log, including trim.
    return createFlow(__db, false, arrayOf("diagnostic_log")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "tag")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _result: MutableList<DiagnosticEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: DiagnosticEntry
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpTag: String
          _tmpTag = _stmt.getText(_columnIndexOfTag)
          val _tmpMessage: String
          _tmpMessage = _stmt.getText(_columnIndexOfMessage)
          _item = DiagnosticEntry(_tmpId,_tmpAt,_tmpTag,_tmpMessage)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun trim(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM diagnostic_log WHERE id NOT IN (SELECT id FROM diagnostic_log ORDER BY at DESC LIMIT 1000)"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
