package com.valdavio.alertapagos.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class AppDatabase_Impl : AppDatabase() {
  private val _movementDao: Lazy<MovementDao> = lazy {
    MovementDao_Impl(this)
  }

  private val _diagnosticDao: Lazy<DiagnosticDao> = lazy {
    DiagnosticDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "b86b49f9bf92f2042b1a257ccd1c76ae", "b23c6e465dbf19c3941a7a3a99a291a8") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `movements` (`id` TEXT NOT NULL, `businessId` TEXT NOT NULL, `deviceId` TEXT NOT NULL, `packageName` TEXT NOT NULL, `bankId` TEXT NOT NULL, `bankName` TEXT NOT NULL, `category` TEXT NOT NULL, `direction` TEXT NOT NULL, `amountCents` INTEGER, `currency` TEXT NOT NULL, `reference` TEXT, `confidence` TEXT NOT NULL, `title` TEXT, `text` TEXT, `analysisNotes` TEXT NOT NULL, `postedAt` INTEGER NOT NULL, `detectedAt` INTEGER NOT NULL, `whenTime` INTEGER NOT NULL, `notificationKey` TEXT, `contentHash` TEXT NOT NULL, `announceStatus` TEXT NOT NULL, `announceText` TEXT, `isSimulated` INTEGER NOT NULL, `syncState` TEXT NOT NULL, `speakStartedAt` INTEGER, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_movements_postedAt` ON `movements` (`postedAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_movements_contentHash` ON `movements` (`contentHash`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_movements_bankId` ON `movements` (`bankId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_movements_category` ON `movements` (`category`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `diagnostic_log` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `at` INTEGER NOT NULL, `tag` TEXT NOT NULL, `message` TEXT NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_diagnostic_log_at` ON `diagnostic_log` (`at`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b86b49f9bf92f2042b1a257ccd1c76ae')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `movements`")
        connection.execSQL("DROP TABLE IF EXISTS `diagnostic_log`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsMovements: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMovements.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMovements.put("businessId", TableInfo.Column("businessId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMovements.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMovements.put("packageName", TableInfo.Column("packageName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMovements.put("bankId", TableInfo.Column("bankId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMovements.put("bankName", TableInfo.Column("bankName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMovements.put("category", TableInfo.Column("category", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMovements.put("direction", TableInfo.Column("direction", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMovements.put("amountCents", TableInfo.Column("amountCents", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMovements.put("currency", TableInfo.Column("currency", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMovements.put("reference", TableInfo.Column("reference", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMovements.put("confidence", TableInfo.Column("confidence", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMovements.put("title", TableInfo.Column("title", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMovements.put("text", TableInfo.Column("text", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMovements.put("analysisNotes", TableInfo.Column("analysisNotes", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMovements.put("postedAt", TableInfo.Column("postedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMovements.put("detectedAt", TableInfo.Column("detectedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMovements.put("whenTime", TableInfo.Column("whenTime", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMovements.put("notificationKey", TableInfo.Column("notificationKey", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMovements.put("contentHash", TableInfo.Column("contentHash", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMovements.put("announceStatus", TableInfo.Column("announceStatus", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMovements.put("announceText", TableInfo.Column("announceText", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMovements.put("isSimulated", TableInfo.Column("isSimulated", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMovements.put("syncState", TableInfo.Column("syncState", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMovements.put("speakStartedAt", TableInfo.Column("speakStartedAt", "INTEGER", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMovements: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMovements: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMovements.add(TableInfo.Index("index_movements_postedAt", false,
            listOf("postedAt"), listOf("ASC")))
        _indicesMovements.add(TableInfo.Index("index_movements_contentHash", false,
            listOf("contentHash"), listOf("ASC")))
        _indicesMovements.add(TableInfo.Index("index_movements_bankId", false, listOf("bankId"),
            listOf("ASC")))
        _indicesMovements.add(TableInfo.Index("index_movements_category", false, listOf("category"),
            listOf("ASC")))
        val _infoMovements: TableInfo = TableInfo("movements", _columnsMovements,
            _foreignKeysMovements, _indicesMovements)
        val _existingMovements: TableInfo = read(connection, "movements")
        if (!_infoMovements.equals(_existingMovements)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |movements(com.valdavio.alertapagos.data.MovementEntity).
              | Expected:
              |""".trimMargin() + _infoMovements + """
              |
              | Found:
              |""".trimMargin() + _existingMovements)
        }
        val _columnsDiagnosticLog: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDiagnosticLog.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDiagnosticLog.put("at", TableInfo.Column("at", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDiagnosticLog.put("tag", TableInfo.Column("tag", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDiagnosticLog.put("message", TableInfo.Column("message", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDiagnosticLog: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDiagnosticLog: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesDiagnosticLog.add(TableInfo.Index("index_diagnostic_log_at", false, listOf("at"),
            listOf("ASC")))
        val _infoDiagnosticLog: TableInfo = TableInfo("diagnostic_log", _columnsDiagnosticLog,
            _foreignKeysDiagnosticLog, _indicesDiagnosticLog)
        val _existingDiagnosticLog: TableInfo = read(connection, "diagnostic_log")
        if (!_infoDiagnosticLog.equals(_existingDiagnosticLog)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |diagnostic_log(com.valdavio.alertapagos.data.DiagnosticEntry).
              | Expected:
              |""".trimMargin() + _infoDiagnosticLog + """
              |
              | Found:
              |""".trimMargin() + _existingDiagnosticLog)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "movements", "diagnostic_log")
  }

  public override fun clearAllTables() {
    super.performClear(false, "movements", "diagnostic_log")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(MovementDao::class, MovementDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DiagnosticDao::class, DiagnosticDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun movements(): MovementDao = _movementDao.value

  public override fun diagnostics(): DiagnosticDao = _diagnosticDao.value
}
