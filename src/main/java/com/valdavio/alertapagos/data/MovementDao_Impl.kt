/*
 * Stores and reads MovementEntity rows in the movements table for the MovementDao interface,
 * through one insert, two single-field updates, two deletes, three one-shot reads and four live
 * queries. Writes go through performSuspending on a writable connection inside a transaction. The
 * Flow-returning reads use createFlow, which runs the query again whenever the movements table
 * changes, so any insert, update or delete made here causes every open observer to emit again.
 * Each read prepares its statement, looks up column indexes by name, then steps through the rows,
 * turning the seven nullable columns into Kotlin nulls and the integer isSimulated column back
 * into a Boolean, and closes the statement on every path. The only state kept between calls is the
 * database handle and the insert adapter, both set once in init.
 */
package com.valdavio.alertapagos.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Silences the unchecked-cast warning and the lint on underscore-prefixed local names; it has no
 * effect at runtime.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
class MovementDao_Impl(
  __db: RoomDatabase,
) : MovementDao {
  /**
   * Database handle that every method uses to get a connection, and that createFlow uses to learn
   * when the movements table has been written to.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insert call, so the INSERT text and the binding logic
   * are not rebuilt for each row.
   */
  private val __insertAdapterOfMovementEntity: EntityInsertAdapter<MovementEntity>
  init {
    this.__db = __db
    // Anonymous adapter that supplies the INSERT statement and fills its 25 parameters from an
    // entity.
    this.__insertAdapterOfMovementEntity = object : EntityInsertAdapter<MovementEntity>() {
      // OR ABORT means a row that breaks a table constraint, such as a duplicate key, makes the
      // statement fail and the insert throw; the existing row is neither replaced nor kept
      // silently. The column list fixes the parameter positions, so the 1st ? is id and the 25th
      // is speakStartedAt. Adding a column requires extending the list, the placeholders and bind
      // together.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `movements` (`id`,`businessId`,`deviceId`,`packageName`,`bankId`,`bankName`,`category`,`direction`,`amountCents`,`currency`,`reference`,`confidence`,`title`,`text`,`analysisNotes`,`postedAt`,`detectedAt`,`whenTime`,`notificationKey`,`contentHash`,`announceStatus`,`announceText`,`isSimulated`,`syncState`,`speakStartedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Position n in bind() must match the nth column in the INSERT list. For example,
      // amountCents is the 9th column and so binds at 9. Non-null properties are bound directly;
      // the seven nullable ones are checked first and bound as SQL NULL when absent.
      protected override fun bind(statement: SQLiteStatement, entity: MovementEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.businessId)
        statement.bindText(3, entity.deviceId)
        statement.bindText(4, entity.packageName)
        statement.bindText(5, entity.bankId)
        statement.bindText(6, entity.bankName)
        statement.bindText(7, entity.category)
        statement.bindText(8, entity.direction)
        // A missing amount is stored as SQL NULL, not 0, so after a round trip a real zero amount
        // and an unknown amount stay distinct.
        val _tmpAmountCents: Long? = entity.amountCents
        if (_tmpAmountCents == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpAmountCents)
        }
        statement.bindText(10, entity.currency)
        // reference, title, text, notificationKey and announceText below follow the same rule:
        // Kotlin null becomes SQL NULL, and any other value, including an empty string, is stored
        // as text.
        val _tmpReference: String? = entity.reference
        if (_tmpReference == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpReference)
        }
        statement.bindText(12, entity.confidence)
        val _tmpTitle: String? = entity.title
        if (_tmpTitle == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpTitle)
        }
        val _tmpText: String? = entity.text
        if (_tmpText == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpText)
        }
        statement.bindText(15, entity.analysisNotes)
        // The three timestamps are non-null Longs stored as integers. postedAt is the value that
        // the queries below sort on and compare against their since argument.
        statement.bindLong(16, entity.postedAt)
        statement.bindLong(17, entity.detectedAt)
        statement.bindLong(18, entity.whenTime)
        val _tmpNotificationKey: String? = entity.notificationKey
        if (_tmpNotificationKey == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpNotificationKey)
        }
        statement.bindText(20, entity.contentHash)
        statement.bindText(21, entity.announceStatus)
        val _tmpAnnounceText: String? = entity.announceText
        if (_tmpAnnounceText == null) {
          statement.bindNull(22)
        } else {
          statement.bindText(22, _tmpAnnounceText)
        }
        // SQLite has no Boolean type, so true is written as 1 and false as 0. deleteSimulated
        // later matches exactly 1, which every simulated row inserted through this adapter has.
        val _tmp: Int = if (entity.isSimulated) 1 else 0
        statement.bindLong(23, _tmp.toLong())
        statement.bindText(24, entity.syncState)
        // speakStartedAt may be null at insert time; updateSpeakStarted can fill it in later
        // without rewriting the rest of the row.
        val _tmpSpeakStartedAt: Long? = entity.speakStartedAt
        if (_tmpSpeakStartedAt == null) {
          statement.bindNull(25)
        } else {
          statement.bindLong(25, _tmpSpeakStartedAt)
        }
      }
    }
  }

  /**
   * Runs the adapter on a writable connection inside a transaction (isReadOnly false,
   * inTransaction true) and suspends until it finishes. An aborted insert reaches the caller as an
   * exception, and because the movements table changes on success, every live query below emits
   * again.
   */
  public override suspend fun insert(m: MovementEntity): Unit = performSuspending(__db, false, true)
      { _connection ->
    __insertAdapterOfMovementEntity.insert(_connection, m)
  }

  /**
   * Emits every row, newest postedAt first, and emits again after each change to the table. An
   * empty table yields an empty list. Rows that share a postedAt value come back in no defined
   * order.
   */
  public override fun observeAll(): Flow<List<MovementEntity>> {
    val _sql: String = "SELECT * FROM movements ORDER BY postedAt DESC"
    // The false argument means the query does not run inside a transaction. The array names the
    // tables whose changes trigger a re-run, so a query that also read another table would need
    // that table listed here to stay current.
    return createFlow(__db, false, arrayOf("movements")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by column name once per run, not once per row.
        // getColumnIndexOrThrow throws if SELECT * does not return a column the entity needs, so
        // the table schema and these names must agree.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfBusinessId: Int = getColumnIndexOrThrow(_stmt, "businessId")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "packageName")
        val _columnIndexOfBankId: Int = getColumnIndexOrThrow(_stmt, "bankId")
        val _columnIndexOfBankName: Int = getColumnIndexOrThrow(_stmt, "bankName")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfAmountCents: Int = getColumnIndexOrThrow(_stmt, "amountCents")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfReference: Int = getColumnIndexOrThrow(_stmt, "reference")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfAnalysisNotes: Int = getColumnIndexOrThrow(_stmt, "analysisNotes")
        val _columnIndexOfPostedAt: Int = getColumnIndexOrThrow(_stmt, "postedAt")
        val _columnIndexOfDetectedAt: Int = getColumnIndexOrThrow(_stmt, "detectedAt")
        val _columnIndexOfWhenTime: Int = getColumnIndexOrThrow(_stmt, "whenTime")
        val _columnIndexOfNotificationKey: Int = getColumnIndexOrThrow(_stmt, "notificationKey")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
        val _columnIndexOfAnnounceStatus: Int = getColumnIndexOrThrow(_stmt, "announceStatus")
        val _columnIndexOfAnnounceText: Int = getColumnIndexOrThrow(_stmt, "announceText")
        val _columnIndexOfIsSimulated: Int = getColumnIndexOrThrow(_stmt, "isSimulated")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfSpeakStartedAt: Int = getColumnIndexOrThrow(_stmt, "speakStartedAt")
        // Starts empty; if step() is false on the first call, the empty list is what the Flow
        // emits.
        val _result: MutableList<MovementEntity> = mutableListOf()
        // step() moves to the next row and returns false once the rows run out, so each pass of
        // the loop maps exactly one row.
        while (_stmt.step()) {
          val _item: MovementEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpBusinessId: String
          _tmpBusinessId = _stmt.getText(_columnIndexOfBusinessId)
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          val _tmpPackageName: String
          _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
          val _tmpBankId: String
          _tmpBankId = _stmt.getText(_columnIndexOfBankId)
          val _tmpBankName: String
          _tmpBankName = _stmt.getText(_columnIndexOfBankName)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          // isNull is checked before reading, because getLong on a NULL column returns 0, which
          // would make a missing amount look like a real zero.
          val _tmpAmountCents: Long?
          if (_stmt.isNull(_columnIndexOfAmountCents)) {
            _tmpAmountCents = null
          } else {
            _tmpAmountCents = _stmt.getLong(_columnIndexOfAmountCents)
          }
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmpReference: String?
          if (_stmt.isNull(_columnIndexOfReference)) {
            _tmpReference = null
          } else {
            _tmpReference = _stmt.getText(_columnIndexOfReference)
          }
          val _tmpConfidence: String
          _tmpConfidence = _stmt.getText(_columnIndexOfConfidence)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText)
          }
          val _tmpAnalysisNotes: String
          _tmpAnalysisNotes = _stmt.getText(_columnIndexOfAnalysisNotes)
          val _tmpPostedAt: Long
          _tmpPostedAt = _stmt.getLong(_columnIndexOfPostedAt)
          val _tmpDetectedAt: Long
          _tmpDetectedAt = _stmt.getLong(_columnIndexOfDetectedAt)
          val _tmpWhenTime: Long
          _tmpWhenTime = _stmt.getLong(_columnIndexOfWhenTime)
          val _tmpNotificationKey: String?
          if (_stmt.isNull(_columnIndexOfNotificationKey)) {
            _tmpNotificationKey = null
          } else {
            _tmpNotificationKey = _stmt.getText(_columnIndexOfNotificationKey)
          }
          val _tmpContentHash: String
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          val _tmpAnnounceStatus: String
          _tmpAnnounceStatus = _stmt.getText(_columnIndexOfAnnounceStatus)
          val _tmpAnnounceText: String?
          if (_stmt.isNull(_columnIndexOfAnnounceText)) {
            _tmpAnnounceText = null
          } else {
            _tmpAnnounceText = _stmt.getText(_columnIndexOfAnnounceText)
          }
          val _tmpIsSimulated: Boolean
          val _tmp: Int
          // The integer is narrowed to Int and compared with zero, so a stored 1 reads as true, 0
          // as false, and any other non-zero value such as 2 also reads as true.
          _tmp = _stmt.getLong(_columnIndexOfIsSimulated).toInt()
          _tmpIsSimulated = _tmp != 0
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpSpeakStartedAt: Long?
          if (_stmt.isNull(_columnIndexOfSpeakStartedAt)) {
            _tmpSpeakStartedAt = null
          } else {
            _tmpSpeakStartedAt = _stmt.getLong(_columnIndexOfSpeakStartedAt)
          }
          // Arguments are passed by position in MovementEntity's constructor order. Many are
          // Strings, so a reordered constructor would compile yet put values into the wrong fields
          // without any error.
          _item = MovementEntity(_tmpId,_tmpBusinessId,_tmpDeviceId,_tmpPackageName,_tmpBankId,_tmpBankName,_tmpCategory,_tmpDirection,_tmpAmountCents,_tmpCurrency,_tmpReference,_tmpConfidence,_tmpTitle,_tmpText,_tmpAnalysisNotes,_tmpPostedAt,_tmpDetectedAt,_tmpWhenTime,_tmpNotificationKey,_tmpContentHash,_tmpAnnounceStatus,_tmpAnnounceText,_tmpIsSimulated,_tmpSyncState,_tmpSpeakStartedAt)
          _result.add(_item)
        }
        // The list is the lambda's value, and createFlow emits it for this run.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the row with the highest postedAt, or null while the table is empty. It runs again on
   * any change to the table, not only when that row changes. When several rows share the top
   * postedAt, the one returned is not defined.
   */
  public override fun observeLatest(): Flow<MovementEntity?> {
    val _sql: String = "SELECT * FROM movements ORDER BY postedAt DESC LIMIT 1"
    // Watches the same table as observeAll, so any write made here triggers both queries.
    return createFlow(__db, false, arrayOf("movements")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfBusinessId: Int = getColumnIndexOrThrow(_stmt, "businessId")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "packageName")
        val _columnIndexOfBankId: Int = getColumnIndexOrThrow(_stmt, "bankId")
        val _columnIndexOfBankName: Int = getColumnIndexOrThrow(_stmt, "bankName")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfAmountCents: Int = getColumnIndexOrThrow(_stmt, "amountCents")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfReference: Int = getColumnIndexOrThrow(_stmt, "reference")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfAnalysisNotes: Int = getColumnIndexOrThrow(_stmt, "analysisNotes")
        val _columnIndexOfPostedAt: Int = getColumnIndexOrThrow(_stmt, "postedAt")
        val _columnIndexOfDetectedAt: Int = getColumnIndexOrThrow(_stmt, "detectedAt")
        val _columnIndexOfWhenTime: Int = getColumnIndexOrThrow(_stmt, "whenTime")
        val _columnIndexOfNotificationKey: Int = getColumnIndexOrThrow(_stmt, "notificationKey")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
        val _columnIndexOfAnnounceStatus: Int = getColumnIndexOrThrow(_stmt, "announceStatus")
        val _columnIndexOfAnnounceText: Int = getColumnIndexOrThrow(_stmt, "announceText")
        val _columnIndexOfIsSimulated: Int = getColumnIndexOrThrow(_stmt, "isSimulated")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfSpeakStartedAt: Int = getColumnIndexOrThrow(_stmt, "speakStartedAt")
        val _result: MovementEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpBusinessId: String
          _tmpBusinessId = _stmt.getText(_columnIndexOfBusinessId)
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          val _tmpPackageName: String
          _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
          val _tmpBankId: String
          _tmpBankId = _stmt.getText(_columnIndexOfBankId)
          val _tmpBankName: String
          _tmpBankName = _stmt.getText(_columnIndexOfBankName)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpAmountCents: Long?
          if (_stmt.isNull(_columnIndexOfAmountCents)) {
            _tmpAmountCents = null
          } else {
            _tmpAmountCents = _stmt.getLong(_columnIndexOfAmountCents)
          }
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmpReference: String?
          if (_stmt.isNull(_columnIndexOfReference)) {
            _tmpReference = null
          } else {
            _tmpReference = _stmt.getText(_columnIndexOfReference)
          }
          val _tmpConfidence: String
          _tmpConfidence = _stmt.getText(_columnIndexOfConfidence)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText)
          }
          val _tmpAnalysisNotes: String
          _tmpAnalysisNotes = _stmt.getText(_columnIndexOfAnalysisNotes)
          val _tmpPostedAt: Long
          _tmpPostedAt = _stmt.getLong(_columnIndexOfPostedAt)
          val _tmpDetectedAt: Long
          _tmpDetectedAt = _stmt.getLong(_columnIndexOfDetectedAt)
          val _tmpWhenTime: Long
          _tmpWhenTime = _stmt.getLong(_columnIndexOfWhenTime)
          val _tmpNotificationKey: String?
          if (_stmt.isNull(_columnIndexOfNotificationKey)) {
            _tmpNotificationKey = null
          } else {
            _tmpNotificationKey = _stmt.getText(_columnIndexOfNotificationKey)
          }
          val _tmpContentHash: String
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          val _tmpAnnounceStatus: String
          _tmpAnnounceStatus = _stmt.getText(_columnIndexOfAnnounceStatus)
          val _tmpAnnounceText: String?
          if (_stmt.isNull(_columnIndexOfAnnounceText)) {
            _tmpAnnounceText = null
          } else {
            _tmpAnnounceText = _stmt.getText(_columnIndexOfAnnounceText)
          }
          val _tmpIsSimulated: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSimulated).toInt()
          _tmpIsSimulated = _tmp != 0
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpSpeakStartedAt: Long?
          if (_stmt.isNull(_columnIndexOfSpeakStartedAt)) {
            _tmpSpeakStartedAt = null
          } else {
            _tmpSpeakStartedAt = _stmt.getLong(_columnIndexOfSpeakStartedAt)
          }
          _result = MovementEntity(_tmpId,_tmpBusinessId,_tmpDeviceId,_tmpPackageName,_tmpBankId,_tmpBankName,_tmpCategory,_tmpDirection,_tmpAmountCents,_tmpCurrency,_tmpReference,_tmpConfidence,_tmpTitle,_tmpText,_tmpAnalysisNotes,_tmpPostedAt,_tmpDetectedAt,_tmpWhenTime,_tmpNotificationKey,_tmpContentHash,_tmpAnnounceStatus,_tmpAnnounceText,_tmpIsSimulated,_tmpSyncState,_tmpSpeakStartedAt)
        } else {
          // An empty table is reported as null rather than as an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the row whose id equals the argument, or null when none exists. Because the Flow re-runs
   * on every table change, deleting that row later makes it emit null. If the statement yields
   * several rows, only the first is mapped.
   */
  public override fun observeById(id: String): Flow<MovementEntity?> {
    val _sql: String = "SELECT * FROM movements WHERE id = ?"
    return createFlow(__db, false, arrayOf("movements")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The id must be bound to the first ? before the statement is stepped; the column lookups
        // below do not depend on this binding.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfBusinessId: Int = getColumnIndexOrThrow(_stmt, "businessId")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "packageName")
        val _columnIndexOfBankId: Int = getColumnIndexOrThrow(_stmt, "bankId")
        val _columnIndexOfBankName: Int = getColumnIndexOrThrow(_stmt, "bankName")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfAmountCents: Int = getColumnIndexOrThrow(_stmt, "amountCents")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfReference: Int = getColumnIndexOrThrow(_stmt, "reference")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfAnalysisNotes: Int = getColumnIndexOrThrow(_stmt, "analysisNotes")
        val _columnIndexOfPostedAt: Int = getColumnIndexOrThrow(_stmt, "postedAt")
        val _columnIndexOfDetectedAt: Int = getColumnIndexOrThrow(_stmt, "detectedAt")
        val _columnIndexOfWhenTime: Int = getColumnIndexOrThrow(_stmt, "whenTime")
        val _columnIndexOfNotificationKey: Int = getColumnIndexOrThrow(_stmt, "notificationKey")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
        val _columnIndexOfAnnounceStatus: Int = getColumnIndexOrThrow(_stmt, "announceStatus")
        val _columnIndexOfAnnounceText: Int = getColumnIndexOrThrow(_stmt, "announceText")
        val _columnIndexOfIsSimulated: Int = getColumnIndexOrThrow(_stmt, "isSimulated")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfSpeakStartedAt: Int = getColumnIndexOrThrow(_stmt, "speakStartedAt")
        // Filled from the first row, or null when step() finds none.
        val _result: MovementEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpBusinessId: String
          _tmpBusinessId = _stmt.getText(_columnIndexOfBusinessId)
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          val _tmpPackageName: String
          _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
          val _tmpBankId: String
          _tmpBankId = _stmt.getText(_columnIndexOfBankId)
          val _tmpBankName: String
          _tmpBankName = _stmt.getText(_columnIndexOfBankName)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpAmountCents: Long?
          if (_stmt.isNull(_columnIndexOfAmountCents)) {
            _tmpAmountCents = null
          } else {
            _tmpAmountCents = _stmt.getLong(_columnIndexOfAmountCents)
          }
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmpReference: String?
          if (_stmt.isNull(_columnIndexOfReference)) {
            _tmpReference = null
          } else {
            _tmpReference = _stmt.getText(_columnIndexOfReference)
          }
          val _tmpConfidence: String
          _tmpConfidence = _stmt.getText(_columnIndexOfConfidence)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText)
          }
          val _tmpAnalysisNotes: String
          _tmpAnalysisNotes = _stmt.getText(_columnIndexOfAnalysisNotes)
          val _tmpPostedAt: Long
          _tmpPostedAt = _stmt.getLong(_columnIndexOfPostedAt)
          val _tmpDetectedAt: Long
          _tmpDetectedAt = _stmt.getLong(_columnIndexOfDetectedAt)
          val _tmpWhenTime: Long
          _tmpWhenTime = _stmt.getLong(_columnIndexOfWhenTime)
          val _tmpNotificationKey: String?
          if (_stmt.isNull(_columnIndexOfNotificationKey)) {
            _tmpNotificationKey = null
          } else {
            _tmpNotificationKey = _stmt.getText(_columnIndexOfNotificationKey)
          }
          val _tmpContentHash: String
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          val _tmpAnnounceStatus: String
          _tmpAnnounceStatus = _stmt.getText(_columnIndexOfAnnounceStatus)
          val _tmpAnnounceText: String?
          if (_stmt.isNull(_columnIndexOfAnnounceText)) {
            _tmpAnnounceText = null
          } else {
            _tmpAnnounceText = _stmt.getText(_columnIndexOfAnnounceText)
          }
          val _tmpIsSimulated: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSimulated).toInt()
          _tmpIsSimulated = _tmp != 0
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpSpeakStartedAt: Long?
          if (_stmt.isNull(_columnIndexOfSpeakStartedAt)) {
            _tmpSpeakStartedAt = null
          } else {
            _tmpSpeakStartedAt = _stmt.getLong(_columnIndexOfSpeakStartedAt)
          }
          // The same positional mapping as observeAll; any change to the entity's constructor
          // order must be made in every one of these copies.
          _result = MovementEntity(_tmpId,_tmpBusinessId,_tmpDeviceId,_tmpPackageName,_tmpBankId,_tmpBankName,_tmpCategory,_tmpDirection,_tmpAmountCents,_tmpCurrency,_tmpReference,_tmpConfidence,_tmpTitle,_tmpText,_tmpAnalysisNotes,_tmpPostedAt,_tmpDetectedAt,_tmpWhenTime,_tmpNotificationKey,_tmpContentHash,_tmpAnnounceStatus,_tmpAnnounceText,_tmpIsSimulated,_tmpSyncState,_tmpSpeakStartedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of every row that has the given contentHash and a postedAt at or after since.
   * The bound is inclusive: with since = 1000, a row posted at 1000 is returned and one posted at
   * 999 is not. There is no ORDER BY, so callers must not rely on the order of the result.
   */
  public override suspend fun recentByHash(hash: String, since: Long): List<MovementEntity> {
    val _sql: String = "SELECT * FROM movements WHERE contentHash = ? AND postedAt >= ?"
    // Uses a read-only connection without a transaction (isReadOnly true, inTransaction false);
    // the result is a single list, not a stream of updates.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Parameters follow the order of the ? marks in the SQL: hash at 1 and since at 2.
        // Swapping them would compare the hash with postedAt instead.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, hash)
        _argIndex = 2
        _stmt.bindLong(_argIndex, since)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfBusinessId: Int = getColumnIndexOrThrow(_stmt, "businessId")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "packageName")
        val _columnIndexOfBankId: Int = getColumnIndexOrThrow(_stmt, "bankId")
        val _columnIndexOfBankName: Int = getColumnIndexOrThrow(_stmt, "bankName")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfAmountCents: Int = getColumnIndexOrThrow(_stmt, "amountCents")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfReference: Int = getColumnIndexOrThrow(_stmt, "reference")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfAnalysisNotes: Int = getColumnIndexOrThrow(_stmt, "analysisNotes")
        val _columnIndexOfPostedAt: Int = getColumnIndexOrThrow(_stmt, "postedAt")
        val _columnIndexOfDetectedAt: Int = getColumnIndexOrThrow(_stmt, "detectedAt")
        val _columnIndexOfWhenTime: Int = getColumnIndexOrThrow(_stmt, "whenTime")
        val _columnIndexOfNotificationKey: Int = getColumnIndexOrThrow(_stmt, "notificationKey")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
        val _columnIndexOfAnnounceStatus: Int = getColumnIndexOrThrow(_stmt, "announceStatus")
        val _columnIndexOfAnnounceText: Int = getColumnIndexOrThrow(_stmt, "announceText")
        val _columnIndexOfIsSimulated: Int = getColumnIndexOrThrow(_stmt, "isSimulated")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfSpeakStartedAt: Int = getColumnIndexOrThrow(_stmt, "speakStartedAt")
        // Stays empty when no row matches, so callers receive an empty list rather than null.
        val _result: MutableList<MovementEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MovementEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpBusinessId: String
          _tmpBusinessId = _stmt.getText(_columnIndexOfBusinessId)
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          val _tmpPackageName: String
          _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
          val _tmpBankId: String
          _tmpBankId = _stmt.getText(_columnIndexOfBankId)
          val _tmpBankName: String
          _tmpBankName = _stmt.getText(_columnIndexOfBankName)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpAmountCents: Long?
          if (_stmt.isNull(_columnIndexOfAmountCents)) {
            _tmpAmountCents = null
          } else {
            _tmpAmountCents = _stmt.getLong(_columnIndexOfAmountCents)
          }
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmpReference: String?
          if (_stmt.isNull(_columnIndexOfReference)) {
            _tmpReference = null
          } else {
            _tmpReference = _stmt.getText(_columnIndexOfReference)
          }
          val _tmpConfidence: String
          _tmpConfidence = _stmt.getText(_columnIndexOfConfidence)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText)
          }
          val _tmpAnalysisNotes: String
          _tmpAnalysisNotes = _stmt.getText(_columnIndexOfAnalysisNotes)
          val _tmpPostedAt: Long
          _tmpPostedAt = _stmt.getLong(_columnIndexOfPostedAt)
          val _tmpDetectedAt: Long
          _tmpDetectedAt = _stmt.getLong(_columnIndexOfDetectedAt)
          val _tmpWhenTime: Long
          _tmpWhenTime = _stmt.getLong(_columnIndexOfWhenTime)
          val _tmpNotificationKey: String?
          if (_stmt.isNull(_columnIndexOfNotificationKey)) {
            _tmpNotificationKey = null
          } else {
            _tmpNotificationKey = _stmt.getText(_columnIndexOfNotificationKey)
          }
          val _tmpContentHash: String
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          val _tmpAnnounceStatus: String
          _tmpAnnounceStatus = _stmt.getText(_columnIndexOfAnnounceStatus)
          val _tmpAnnounceText: String?
          if (_stmt.isNull(_columnIndexOfAnnounceText)) {
            _tmpAnnounceText = null
          } else {
            _tmpAnnounceText = _stmt.getText(_columnIndexOfAnnounceText)
          }
          val _tmpIsSimulated: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSimulated).toInt()
          _tmpIsSimulated = _tmp != 0
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpSpeakStartedAt: Long?
          if (_stmt.isNull(_columnIndexOfSpeakStartedAt)) {
            _tmpSpeakStartedAt = null
          } else {
            _tmpSpeakStartedAt = _stmt.getLong(_columnIndexOfSpeakStartedAt)
          }
          // Each matching row becomes one entity, in the same field order as the other readers
          // use.
          _item = MovementEntity(_tmpId,_tmpBusinessId,_tmpDeviceId,_tmpPackageName,_tmpBankId,_tmpBankName,_tmpCategory,_tmpDirection,_tmpAmountCents,_tmpCurrency,_tmpReference,_tmpConfidence,_tmpTitle,_tmpText,_tmpAnalysisNotes,_tmpPostedAt,_tmpDetectedAt,_tmpWhenTime,_tmpNotificationKey,_tmpContentHash,_tmpAnnounceStatus,_tmpAnnounceText,_tmpIsSimulated,_tmpSyncState,_tmpSpeakStartedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of rows for one bankId whose direction is exactly 'OUT', posted at or after
   * since, excluding the row whose id is excludeId. For example, with bankId B, since 500 and
   * excludeId x: row x (OUT, 600) is skipped, row y (OUT, 500) is kept, and row z (IN, 700) is
   * skipped.
   */
  public override suspend fun recentOut(
    bankId: String,
    since: Long,
    excludeId: String,
  ): List<MovementEntity> {
    // 'OUT' is a literal in the SQL, and under SQLite's default binary collation the match is
    // case-sensitive, so a direction stored as out or Out would not be returned.
    val _sql: String =
        "SELECT * FROM movements WHERE bankId = ? AND direction = 'OUT' AND postedAt >= ? AND id != ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Three parameters in SQL order: bankId at 1, since at 2 and excludeId at 3.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, bankId)
        // since is bound as an integer, so the postedAt comparison is numeric.
        _argIndex = 2
        _stmt.bindLong(_argIndex, since)
        // excludeId is compared with id; passing an id that does not exist excludes nothing.
        _argIndex = 3
        _stmt.bindText(_argIndex, excludeId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfBusinessId: Int = getColumnIndexOrThrow(_stmt, "businessId")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "packageName")
        val _columnIndexOfBankId: Int = getColumnIndexOrThrow(_stmt, "bankId")
        val _columnIndexOfBankName: Int = getColumnIndexOrThrow(_stmt, "bankName")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfAmountCents: Int = getColumnIndexOrThrow(_stmt, "amountCents")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfReference: Int = getColumnIndexOrThrow(_stmt, "reference")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfAnalysisNotes: Int = getColumnIndexOrThrow(_stmt, "analysisNotes")
        val _columnIndexOfPostedAt: Int = getColumnIndexOrThrow(_stmt, "postedAt")
        val _columnIndexOfDetectedAt: Int = getColumnIndexOrThrow(_stmt, "detectedAt")
        val _columnIndexOfWhenTime: Int = getColumnIndexOrThrow(_stmt, "whenTime")
        val _columnIndexOfNotificationKey: Int = getColumnIndexOrThrow(_stmt, "notificationKey")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
        val _columnIndexOfAnnounceStatus: Int = getColumnIndexOrThrow(_stmt, "announceStatus")
        val _columnIndexOfAnnounceText: Int = getColumnIndexOrThrow(_stmt, "announceText")
        val _columnIndexOfIsSimulated: Int = getColumnIndexOrThrow(_stmt, "isSimulated")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfSpeakStartedAt: Int = getColumnIndexOrThrow(_stmt, "speakStartedAt")
        // Empty when the bank has no qualifying rows in the window.
        val _result: MutableList<MovementEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MovementEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpBusinessId: String
          _tmpBusinessId = _stmt.getText(_columnIndexOfBusinessId)
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          val _tmpPackageName: String
          _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
          val _tmpBankId: String
          _tmpBankId = _stmt.getText(_columnIndexOfBankId)
          val _tmpBankName: String
          _tmpBankName = _stmt.getText(_columnIndexOfBankName)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpAmountCents: Long?
          if (_stmt.isNull(_columnIndexOfAmountCents)) {
            _tmpAmountCents = null
          } else {
            _tmpAmountCents = _stmt.getLong(_columnIndexOfAmountCents)
          }
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmpReference: String?
          if (_stmt.isNull(_columnIndexOfReference)) {
            _tmpReference = null
          } else {
            _tmpReference = _stmt.getText(_columnIndexOfReference)
          }
          val _tmpConfidence: String
          _tmpConfidence = _stmt.getText(_columnIndexOfConfidence)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText)
          }
          val _tmpAnalysisNotes: String
          _tmpAnalysisNotes = _stmt.getText(_columnIndexOfAnalysisNotes)
          val _tmpPostedAt: Long
          _tmpPostedAt = _stmt.getLong(_columnIndexOfPostedAt)
          val _tmpDetectedAt: Long
          _tmpDetectedAt = _stmt.getLong(_columnIndexOfDetectedAt)
          val _tmpWhenTime: Long
          _tmpWhenTime = _stmt.getLong(_columnIndexOfWhenTime)
          val _tmpNotificationKey: String?
          if (_stmt.isNull(_columnIndexOfNotificationKey)) {
            _tmpNotificationKey = null
          } else {
            _tmpNotificationKey = _stmt.getText(_columnIndexOfNotificationKey)
          }
          val _tmpContentHash: String
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          val _tmpAnnounceStatus: String
          _tmpAnnounceStatus = _stmt.getText(_columnIndexOfAnnounceStatus)
          val _tmpAnnounceText: String?
          if (_stmt.isNull(_columnIndexOfAnnounceText)) {
            _tmpAnnounceText = null
          } else {
            _tmpAnnounceText = _stmt.getText(_columnIndexOfAnnounceText)
          }
          val _tmpIsSimulated: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSimulated).toInt()
          _tmpIsSimulated = _tmp != 0
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpSpeakStartedAt: Long?
          if (_stmt.isNull(_columnIndexOfSpeakStartedAt)) {
            _tmpSpeakStartedAt = null
          } else {
            _tmpSpeakStartedAt = _stmt.getLong(_columnIndexOfSpeakStartedAt)
          }
          _item = MovementEntity(_tmpId,_tmpBusinessId,_tmpDeviceId,_tmpPackageName,_tmpBankId,_tmpBankName,_tmpCategory,_tmpDirection,_tmpAmountCents,_tmpCurrency,_tmpReference,_tmpConfidence,_tmpTitle,_tmpText,_tmpAnalysisNotes,_tmpPostedAt,_tmpDetectedAt,_tmpWhenTime,_tmpNotificationKey,_tmpContentHash,_tmpAnnounceStatus,_tmpAnnounceText,_tmpIsSimulated,_tmpSyncState,_tmpSpeakStartedAt)
          _result.add(_item)
        }
        // No ORDER BY here either; the list order is whatever SQLite returns.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the number of rows in the table and emits it again after each insert or delete. An
   * update also re-runs the query, even though the count stays the same.
   */
  public override fun observeCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM movements"
    return createFlow(__db, false, arrayOf("movements")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always returns exactly one row, so the else branch is only a fallback.
        // getLong(0) reads that row's only column.
        if (_stmt.step()) {
          val _tmp: Int
          // toInt keeps only the low 32 bits of the count, so the value fits the Int that the Flow
          // type requires.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of observeCount: the same query on a read-only connection, returning the value
   * once instead of streaming it.
   */
  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM movements"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // Same narrowing to Int as in observeCount.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets announceStatus and announceText on one row inside a write transaction. An unknown id
   * changes nothing and does not throw, because the result of step() is not checked. Observers of
   * the table still re-run afterward.
   */
  public override suspend fun updateAnnounce(
    id: String,
    status: String,
    text: String?,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE movements SET announceStatus = ?, announceText = ? WHERE id = ?"
    // use closes the prepared statement after step(), including when binding or execution throws.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // Parameters follow the SQL order: status at 1, text at 2 and id at 3.
      _stmt.bindText(_argIndex, status)
      _argIndex = 2
      // A null text is written as SQL NULL, which clears any announcement text stored earlier
      // instead of leaving it in place.
      if (text == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, text)
      }
      _argIndex = 3
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Overwrites speakStartedAt with at every time it is called, with no check for an earlier value.
   * Since at is a non-null Long, this method cannot reset the column to null. An unknown id
   * updates nothing.
   */
  public override suspend fun updateSpeakStarted(id: String, at: Long): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE movements SET speakStartedAt = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // at goes to the first ? (the new value) and id to the second (the WHERE filter); swapping
      // them would bind the id into the integer column and match no row.
      _stmt.bindLong(_argIndex, at)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Removes every row, simulated or not, in a write transaction. Afterward, open observers emit an
   * empty list, null or 0 depending on the query.
   */
  public override suspend fun deleteAll(): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM movements"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Removes only rows whose isSimulated is exactly 1. Rows inserted through this class store 1 for
   * true, so all of those go, while rows with 0 remain. The other queries re-run once the delete
   * commits.
   */
  public override suspend fun deleteSimulated(): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM movements WHERE isSimulated = 1"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Lists the type converters this DAO depends on.
   */
  public companion object {
    /**
     * Empty because every property maps directly to a SQLite TEXT or INTEGER column; the Boolean
     * is converted in place through 1 and 0 rather than by a converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
