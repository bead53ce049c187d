/*
 * Stores and reads download tasks, schedule rules and RPC server profiles in three SQLite tables
 * through Room, as the implementation of AriaDao. Writes run through performSuspending inside a
 * transaction: inserts and the full-row task update use adapters built once in init, while deletes
 * and partial updates prepare their own statements. One-shot reads use performSuspending in
 * read-only mode, and the observe methods use createFlow, which runs the query again whenever its
 * named table changes. Each read binds its arguments, finds the column indices by name, steps
 * through the rows and builds entities by constructor position, closing the statement in a finally
 * block.
 */
package com.example.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Turns off these compiler warnings for the whole class so the unchecked casts and deprecated Room
 * APIs used below build without noise.
 */
@Suppress(
  "UNCHECKED_CAST",
  "DEPRECATION",
  "REDUNDANT_PROJECTION",
  "REMOVAL"
)
/**
 * Every method takes its connection from the single RoomDatabase given here, so the reads and
 * writes share that database's connection pool and its table-change tracking.
 */
public class AriaDao_Impl(
  __db: RoomDatabase,
) : AriaDao {
  /**
   * Kept so that each DAO call can pass it to performSuspending or createFlow. It is assigned
   * first in init, before the adapters are created.
   */
  private val __db: RoomDatabase

  /**
   * Turns a DownloadTaskEntity into one INSERT OR REPLACE row. upsertTask and upsertTasks both use
   * it, so the column list and bind order are defined in one place.
   */
  private val __insertAdapterOfDownloadTaskEntity: EntityInsertAdapter<DownloadTaskEntity>

  /**
   * Same insert-or-replace path for schedule rules. Its SQL sends an id of 0 as NULL (see the
   * query below).
   */
  private val __insertAdapterOfScheduleRuleEntity: EntityInsertAdapter<ScheduleRuleEntity>

  /**
   * Insert-or-replace adapter for RPC profiles. upsertRpcProfile uses it through insertAndReturnId
   * to get the row id back.
   */
  private val __insertAdapterOfRpcProfileEntity: EntityInsertAdapter<RpcProfileEntity>

  /**
   * Full-row UPDATE for download tasks, keyed on gid. Unlike the insert adapter, it never creates
   * a row: if no row matches, nothing changes.
   */
  private val __updateAdapterOfDownloadTaskEntity: EntityDeleteOrUpdateAdapter<DownloadTaskEntity>
  /**
   * The adapters are anonymous subclasses that override createQuery and bind. Room prepares
   * createQuery's SQL and calls bind once per entity before running the statement.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfDownloadTaskEntity = object : EntityInsertAdapter<DownloadTaskEntity>() {
      // There are 24 columns and 24 placeholders. Placeholder n takes bind index n below, so
      // adding or reordering a column means changing the column list, the placeholder count and
      // bind together. OR REPLACE means a conflict on a unique or primary key deletes the old row
      // and inserts this one.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `download_tasks` (`gid`,`title`,`uri`,`protocol`,`status`,`queueName`,`queuePosition`,`totalBytes`,`completedBytes`,`downloadSpeed`,`connections`,`pieceCount`,`pieceLength`,`bitfieldHex`,`savePath`,`checksumType`,`checksumValue`,`maxDownloadLimitKb`,`chunksJson`,`errorMessage`,`cookies`,`referer`,`customUserAgent`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds the fields in the same order as the column list above. Text columns use bindText,
      // and numeric columns use bindLong, widening Int fields to Long because SQLite stores
      // integers as 64-bit.
      protected override fun bind(statement: SQLiteStatement, entity: DownloadTaskEntity) {
        statement.bindText(1, entity.gid)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.uri)
        statement.bindText(4, entity.protocol)
        statement.bindText(5, entity.status)
        statement.bindText(6, entity.queueName)
        // queuePosition is an Int in the entity. It is widened here, and the read path narrows it
        // back with toInt.
        statement.bindLong(7, entity.queuePosition.toLong())
        // The byte counts and speed are Longs already, so they are bound without conversion.
        statement.bindLong(8, entity.totalBytes)
        statement.bindLong(9, entity.completedBytes)
        statement.bindLong(10, entity.downloadSpeed)
        statement.bindLong(11, entity.connections.toLong())
        statement.bindLong(12, entity.pieceCount.toLong())
        statement.bindLong(13, entity.pieceLength.toLong())
        statement.bindText(14, entity.bitfieldHex)
        statement.bindText(15, entity.savePath)
        statement.bindText(16, entity.checksumType)
        statement.bindText(17, entity.checksumValue)
        statement.bindLong(18, entity.maxDownloadLimitKb.toLong())
        statement.bindText(19, entity.chunksJson)
        // errorMessage is the only nullable field in this entity. It is copied to a local so the
        // null check and the bind see the same value, and null is bound as SQL NULL, not as text.
        val _tmpErrorMessage: String? = entity.errorMessage
        if (_tmpErrorMessage == null) {
          statement.bindNull(20)
        } else {
          statement.bindText(20, _tmpErrorMessage)
        }
        // cookies, referer and customUserAgent are non-null Strings, so an empty value is stored
        // as empty text, not as NULL.
        statement.bindText(21, entity.cookies)
        statement.bindText(22, entity.referer)
        statement.bindText(23, entity.customUserAgent)
        // createdAt is a Long. Together with queuePosition it decides the order in which
        // observeAllTasks and getAllTasksOnce return tasks.
        statement.bindLong(24, entity.createdAt)
      }
    }
    this.__insertAdapterOfScheduleRuleEntity = object : EntityInsertAdapter<ScheduleRuleEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL before it reaches the id column, so a rule with id
      // 0 takes whatever id the table assigns. A non-zero id is written as given, and through OR
      // REPLACE it overwrites a stored rule with that id.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `schedule_rules` (`id`,`name`,`enabled`,`startHour`,`startMinute`,`endHour`,`endMinute`,`daysCsv`,`actionType`,`targetQueue`,`speedLimitKb`,`wifiOnly`,`chargingOnly`,`minBatteryPercent`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds 14 values in column-list order. Index 1 is the raw id, which the SQL passes through
      // nullif.
      protected override fun bind(statement: SQLiteStatement, entity: ScheduleRuleEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.name)
        // SQLite has no boolean type, so enabled is stored as 1 or 0. The read paths treat any
        // non-zero value as true.
        val _tmp: Int = if (entity.enabled) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        statement.bindLong(4, entity.startHour.toLong())
        statement.bindLong(5, entity.startMinute.toLong())
        statement.bindLong(6, entity.endHour.toLong())
        statement.bindLong(7, entity.endMinute.toLong())
        // daysCsv, actionType and targetQueue are stored as plain text exactly as given. No
        // parsing or checking happens at this layer.
        statement.bindText(8, entity.daysCsv)
        statement.bindText(9, entity.actionType)
        statement.bindText(10, entity.targetQueue)
        statement.bindLong(11, entity.speedLimitKb.toLong())
        // wifiOnly and chargingOnly use the same 1/0 encoding as enabled.
        val _tmp_1: Int = if (entity.wifiOnly) 1 else 0
        statement.bindLong(12, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.chargingOnly) 1 else 0
        statement.bindLong(13, _tmp_2.toLong())
        statement.bindLong(14, entity.minBatteryPercent.toLong())
      }
    }
    this.__insertAdapterOfRpcProfileEntity = object : EntityInsertAdapter<RpcProfileEntity>() {
      // The same nullif(?, 0) rule as schedule rules: an id of 0 lets the table assign one, which
      // insertAndReturnId then returns to upsertRpcProfile.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `rpc_profiles` (`id`,`name`,`protocol`,`host`,`port`,`jsonRpcPath`,`secretToken`,`isActive`,`maxConcurrentDownloads`,`maxConnectionsPerServer`,`splitCount`,`globalDownloadLimitKb`,`userAgent`,`fileBrowserUser`,`fileBrowserPass`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds 15 values in column-list order. The credential and token fields are bound as
      // ordinary text columns.
      protected override fun bind(statement: SQLiteStatement, entity: RpcProfileEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.protocol)
        statement.bindText(4, entity.host)
        statement.bindLong(5, entity.port.toLong())
        statement.bindText(6, entity.jsonRpcPath)
        statement.bindText(7, entity.secretToken)
        // isActive is stored as 1 or 0. getActiveServer filters on isActive = 1, and
        // setActiveRpcProfile rewrites this column for every row, so writing true here on several
        // profiles leaves more than one row active until setActiveRpcProfile runs.
        val _tmp: Int = if (entity.isActive) 1 else 0
        statement.bindLong(8, _tmp.toLong())
        statement.bindLong(9, entity.maxConcurrentDownloads.toLong())
        statement.bindLong(10, entity.maxConnectionsPerServer.toLong())
        statement.bindLong(11, entity.splitCount.toLong())
        statement.bindLong(12, entity.globalDownloadLimitKb.toLong())
        statement.bindText(13, entity.userAgent)
        statement.bindText(14, entity.fileBrowserUser)
        statement.bindText(15, entity.fileBrowserPass)
      }
    }
    // UPDATE OR ABORT: if the update breaks a constraint, SQLite stops the statement and undoes
    // its own changes. Because the call runs inside a transaction, the error then reaches the
    // caller of updateTask.
    this.__updateAdapterOfDownloadTaskEntity = object :
        EntityDeleteOrUpdateAdapter<DownloadTaskEntity>() {
      // Sets all 24 columns from the entity, then matches the row through the trailing WHERE `gid`
      // = ? placeholder. Columns left unchanged in the entity are still rewritten with their
      // current values.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `download_tasks` SET `gid` = ?,`title` = ?,`uri` = ?,`protocol` = ?,`status` = ?,`queueName` = ?,`queuePosition` = ?,`totalBytes` = ?,`completedBytes` = ?,`downloadSpeed` = ?,`connections` = ?,`pieceCount` = ?,`pieceLength` = ?,`bitfieldHex` = ?,`savePath` = ?,`checksumType` = ?,`checksumValue` = ?,`maxDownloadLimitKb` = ?,`chunksJson` = ?,`errorMessage` = ?,`cookies` = ?,`referer` = ?,`customUserAgent` = ?,`createdAt` = ? WHERE `gid` = ?"

      // Indexes 1–24 match the SET list in the same order as the insert adapter. Index 25 is the
      // WHERE value.
      protected override fun bind(statement: SQLiteStatement, entity: DownloadTaskEntity) {
        statement.bindText(1, entity.gid)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.uri)
        statement.bindText(4, entity.protocol)
        statement.bindText(5, entity.status)
        statement.bindText(6, entity.queueName)
        statement.bindLong(7, entity.queuePosition.toLong())
        statement.bindLong(8, entity.totalBytes)
        statement.bindLong(9, entity.completedBytes)
        statement.bindLong(10, entity.downloadSpeed)
        statement.bindLong(11, entity.connections.toLong())
        statement.bindLong(12, entity.pieceCount.toLong())
        statement.bindLong(13, entity.pieceLength.toLong())
        statement.bindText(14, entity.bitfieldHex)
        statement.bindText(15, entity.savePath)
        statement.bindText(16, entity.checksumType)
        statement.bindText(17, entity.checksumValue)
        statement.bindLong(18, entity.maxDownloadLimitKb.toLong())
        statement.bindText(19, entity.chunksJson)
        val _tmpErrorMessage: String? = entity.errorMessage
        if (_tmpErrorMessage == null) {
          statement.bindNull(20)
        } else {
          statement.bindText(20, _tmpErrorMessage)
        }
        statement.bindText(21, entity.cookies)
        statement.bindText(22, entity.referer)
        statement.bindText(23, entity.customUserAgent)
        statement.bindLong(24, entity.createdAt)
        // gid is bound twice, as the new value at 1 and as the match key at 25. The row keeps the
        // same gid, and an entity whose gid is not stored changes no row.
        statement.bindText(25, entity.gid)
      }
    }
  }

  /**
   * performSuspending(db, isReadOnly = false, inTransaction = true) runs the insert on a writer
   * connection inside a transaction and suspends the caller until it commits.
   */
  public override suspend fun upsertTask(task: DownloadTaskEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfDownloadTaskEntity.insert(_connection, task)
  }

  /**
   * The whole list is inserted inside one transaction, so if one row fails, the rows already
   * written in this call roll back. An empty list writes nothing.
   */
  public override suspend fun upsertTasks(tasks: List<DownloadTaskEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfDownloadTaskEntity.insert(_connection, tasks)
      }

  /**
   * Goes through the schedule-rule adapter, so a rule with id 0 gets a new row and a rule with an
   * existing id replaces it.
   */
  public override suspend fun upsertScheduleRule(rule: ScheduleRuleEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfScheduleRuleEntity.insert(_connection, rule)
      }

  /**
   * insertAndReturnId returns the SQLite rowid of the row just written. For an entity with id 0
   * that is the newly assigned id, which the caller needs to refer to the profile later.
   */
  public override suspend fun upsertRpcProfile(profile: RpcProfileEntity): Long =
      performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfRpcProfileEntity.insertAndReturnId(_connection, profile)
    _result
  }

  /**
   * handle runs the gid-keyed UPDATE and returns the number of changed rows. That count is dropped
   * here, so callers cannot tell whether a row matched.
   */
  public override suspend fun updateTask(task: DownloadTaskEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfDownloadTaskEntity.handle(_connection, task)
  }

  /**
   * Returns a Flow that runs the query again each time download_tasks is written and emits a new
   * list. The second createFlow argument (false) means the query does not run inside a
   * transaction.
   */
  public override fun observeAllTasks(): Flow<List<DownloadTaskEntity>> {
    // Sorts by queuePosition ascending, and within the same position by newest createdAt first.
    // For example, rows (pos 0, t 5), (pos 1, t 1) and (pos 0, t 9) come out as t 9, t 5, then t
    // 1.
    val _sql: String = "SELECT * FROM download_tasks ORDER BY queuePosition ASC, createdAt DESC"
    return createFlow(__db, false, arrayOf("download_tasks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name instead of by position, so SELECT * keeps working if the
        // table's column order changes. getColumnIndexOrThrow throws if a named column is missing.
        val _columnIndexOfGid: Int = getColumnIndexOrThrow(_stmt, "gid")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfUri: Int = getColumnIndexOrThrow(_stmt, "uri")
        val _columnIndexOfProtocol: Int = getColumnIndexOrThrow(_stmt, "protocol")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfQueueName: Int = getColumnIndexOrThrow(_stmt, "queueName")
        val _columnIndexOfQueuePosition: Int = getColumnIndexOrThrow(_stmt, "queuePosition")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfCompletedBytes: Int = getColumnIndexOrThrow(_stmt, "completedBytes")
        val _columnIndexOfDownloadSpeed: Int = getColumnIndexOrThrow(_stmt, "downloadSpeed")
        val _columnIndexOfConnections: Int = getColumnIndexOrThrow(_stmt, "connections")
        val _columnIndexOfPieceCount: Int = getColumnIndexOrThrow(_stmt, "pieceCount")
        val _columnIndexOfPieceLength: Int = getColumnIndexOrThrow(_stmt, "pieceLength")
        val _columnIndexOfBitfieldHex: Int = getColumnIndexOrThrow(_stmt, "bitfieldHex")
        val _columnIndexOfSavePath: Int = getColumnIndexOrThrow(_stmt, "savePath")
        val _columnIndexOfChecksumType: Int = getColumnIndexOrThrow(_stmt, "checksumType")
        val _columnIndexOfChecksumValue: Int = getColumnIndexOrThrow(_stmt, "checksumValue")
        val _columnIndexOfMaxDownloadLimitKb: Int = getColumnIndexOrThrow(_stmt,
            "maxDownloadLimitKb")
        val _columnIndexOfChunksJson: Int = getColumnIndexOrThrow(_stmt, "chunksJson")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfCookies: Int = getColumnIndexOrThrow(_stmt, "cookies")
        val _columnIndexOfReferer: Int = getColumnIndexOrThrow(_stmt, "referer")
        val _columnIndexOfCustomUserAgent: Int = getColumnIndexOrThrow(_stmt, "customUserAgent")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        // Starts empty, so an empty table emits an empty list, not null.
        val _result: MutableList<DownloadTaskEntity> = mutableListOf()
        // step moves to the next row and returns false after the last one, which ends the loop.
        while (_stmt.step()) {
          val _item: DownloadTaskEntity
          val _tmpGid: String
          _tmpGid = _stmt.getText(_columnIndexOfGid)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpUri: String
          _tmpUri = _stmt.getText(_columnIndexOfUri)
          val _tmpProtocol: String
          _tmpProtocol = _stmt.getText(_columnIndexOfProtocol)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpQueueName: String
          _tmpQueueName = _stmt.getText(_columnIndexOfQueueName)
          val _tmpQueuePosition: Int
          // Integer columns are read as Long and narrowed. toInt keeps the low 32 bits, so a
          // stored value outside Int range comes back wrapped.
          _tmpQueuePosition = _stmt.getLong(_columnIndexOfQueuePosition).toInt()
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          val _tmpCompletedBytes: Long
          _tmpCompletedBytes = _stmt.getLong(_columnIndexOfCompletedBytes)
          val _tmpDownloadSpeed: Long
          _tmpDownloadSpeed = _stmt.getLong(_columnIndexOfDownloadSpeed)
          val _tmpConnections: Int
          _tmpConnections = _stmt.getLong(_columnIndexOfConnections).toInt()
          val _tmpPieceCount: Int
          _tmpPieceCount = _stmt.getLong(_columnIndexOfPieceCount).toInt()
          val _tmpPieceLength: Int
          _tmpPieceLength = _stmt.getLong(_columnIndexOfPieceLength).toInt()
          val _tmpBitfieldHex: String
          _tmpBitfieldHex = _stmt.getText(_columnIndexOfBitfieldHex)
          val _tmpSavePath: String
          _tmpSavePath = _stmt.getText(_columnIndexOfSavePath)
          val _tmpChecksumType: String
          _tmpChecksumType = _stmt.getText(_columnIndexOfChecksumType)
          val _tmpChecksumValue: String
          _tmpChecksumValue = _stmt.getText(_columnIndexOfChecksumValue)
          val _tmpMaxDownloadLimitKb: Int
          _tmpMaxDownloadLimitKb = _stmt.getLong(_columnIndexOfMaxDownloadLimitKb).toInt()
          val _tmpChunksJson: String
          _tmpChunksJson = _stmt.getText(_columnIndexOfChunksJson)
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpCookies: String
          // These text columns are read without a null check, to match the non-null fields bound
          // by the adapters.
          _tmpCookies = _stmt.getText(_columnIndexOfCookies)
          val _tmpReferer: String
          _tmpReferer = _stmt.getText(_columnIndexOfReferer)
          val _tmpCustomUserAgent: String
          _tmpCustomUserAgent = _stmt.getText(_columnIndexOfCustomUserAgent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // The constructor arguments are positional and must follow the order of
          // DownloadTaskEntity's parameters. If a field is added or moved there, this call and the
          // same mapping in three other task reads must change with it.
          _item =
              DownloadTaskEntity(_tmpGid,_tmpTitle,_tmpUri,_tmpProtocol,_tmpStatus,_tmpQueueName,_tmpQueuePosition,_tmpTotalBytes,_tmpCompletedBytes,_tmpDownloadSpeed,_tmpConnections,_tmpPieceCount,_tmpPieceLength,_tmpBitfieldHex,_tmpSavePath,_tmpChecksumType,_tmpChecksumValue,_tmpMaxDownloadLimitKb,_tmpChunksJson,_tmpErrorMessage,_tmpCookies,_tmpReferer,_tmpCustomUserAgent,_tmpCreatedAt)
          _result.add(_item)
        }
        // The last expression of the block is its result: createFlow emits it, and the finally
        // block still closes the statement.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The same query and row mapping as observeAllTasks, but run once. performSuspending(db, true,
   * false) uses a read-only connection without a transaction and returns the current snapshot.
   */
  public override suspend fun getAllTasksOnce(): List<DownloadTaskEntity> {
    val _sql: String = "SELECT * FROM download_tasks ORDER BY queuePosition ASC, createdAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfGid: Int = getColumnIndexOrThrow(_stmt, "gid")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfUri: Int = getColumnIndexOrThrow(_stmt, "uri")
        val _columnIndexOfProtocol: Int = getColumnIndexOrThrow(_stmt, "protocol")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfQueueName: Int = getColumnIndexOrThrow(_stmt, "queueName")
        val _columnIndexOfQueuePosition: Int = getColumnIndexOrThrow(_stmt, "queuePosition")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfCompletedBytes: Int = getColumnIndexOrThrow(_stmt, "completedBytes")
        val _columnIndexOfDownloadSpeed: Int = getColumnIndexOrThrow(_stmt, "downloadSpeed")
        val _columnIndexOfConnections: Int = getColumnIndexOrThrow(_stmt, "connections")
        val _columnIndexOfPieceCount: Int = getColumnIndexOrThrow(_stmt, "pieceCount")
        val _columnIndexOfPieceLength: Int = getColumnIndexOrThrow(_stmt, "pieceLength")
        val _columnIndexOfBitfieldHex: Int = getColumnIndexOrThrow(_stmt, "bitfieldHex")
        val _columnIndexOfSavePath: Int = getColumnIndexOrThrow(_stmt, "savePath")
        val _columnIndexOfChecksumType: Int = getColumnIndexOrThrow(_stmt, "checksumType")
        val _columnIndexOfChecksumValue: Int = getColumnIndexOrThrow(_stmt, "checksumValue")
        val _columnIndexOfMaxDownloadLimitKb: Int = getColumnIndexOrThrow(_stmt,
            "maxDownloadLimitKb")
        val _columnIndexOfChunksJson: Int = getColumnIndexOrThrow(_stmt, "chunksJson")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfCookies: Int = getColumnIndexOrThrow(_stmt, "cookies")
        val _columnIndexOfReferer: Int = getColumnIndexOrThrow(_stmt, "referer")
        val _columnIndexOfCustomUserAgent: Int = getColumnIndexOrThrow(_stmt, "customUserAgent")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<DownloadTaskEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DownloadTaskEntity
          val _tmpGid: String
          _tmpGid = _stmt.getText(_columnIndexOfGid)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpUri: String
          _tmpUri = _stmt.getText(_columnIndexOfUri)
          val _tmpProtocol: String
          _tmpProtocol = _stmt.getText(_columnIndexOfProtocol)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpQueueName: String
          _tmpQueueName = _stmt.getText(_columnIndexOfQueueName)
          val _tmpQueuePosition: Int
          _tmpQueuePosition = _stmt.getLong(_columnIndexOfQueuePosition).toInt()
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          val _tmpCompletedBytes: Long
          _tmpCompletedBytes = _stmt.getLong(_columnIndexOfCompletedBytes)
          val _tmpDownloadSpeed: Long
          _tmpDownloadSpeed = _stmt.getLong(_columnIndexOfDownloadSpeed)
          val _tmpConnections: Int
          _tmpConnections = _stmt.getLong(_columnIndexOfConnections).toInt()
          val _tmpPieceCount: Int
          _tmpPieceCount = _stmt.getLong(_columnIndexOfPieceCount).toInt()
          val _tmpPieceLength: Int
          _tmpPieceLength = _stmt.getLong(_columnIndexOfPieceLength).toInt()
          val _tmpBitfieldHex: String
          _tmpBitfieldHex = _stmt.getText(_columnIndexOfBitfieldHex)
          val _tmpSavePath: String
          _tmpSavePath = _stmt.getText(_columnIndexOfSavePath)
          val _tmpChecksumType: String
          _tmpChecksumType = _stmt.getText(_columnIndexOfChecksumType)
          val _tmpChecksumValue: String
          _tmpChecksumValue = _stmt.getText(_columnIndexOfChecksumValue)
          val _tmpMaxDownloadLimitKb: Int
          _tmpMaxDownloadLimitKb = _stmt.getLong(_columnIndexOfMaxDownloadLimitKb).toInt()
          val _tmpChunksJson: String
          _tmpChunksJson = _stmt.getText(_columnIndexOfChunksJson)
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpCookies: String
          _tmpCookies = _stmt.getText(_columnIndexOfCookies)
          val _tmpReferer: String
          _tmpReferer = _stmt.getText(_columnIndexOfReferer)
          val _tmpCustomUserAgent: String
          _tmpCustomUserAgent = _stmt.getText(_columnIndexOfCustomUserAgent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item =
              DownloadTaskEntity(_tmpGid,_tmpTitle,_tmpUri,_tmpProtocol,_tmpStatus,_tmpQueueName,_tmpQueuePosition,_tmpTotalBytes,_tmpCompletedBytes,_tmpDownloadSpeed,_tmpConnections,_tmpPieceCount,_tmpPieceLength,_tmpBitfieldHex,_tmpSavePath,_tmpChecksumType,_tmpChecksumValue,_tmpMaxDownloadLimitKb,_tmpChunksJson,_tmpErrorMessage,_tmpCookies,_tmpReferer,_tmpCustomUserAgent,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one task by its gid. LIMIT 1 stops after the first match, and the method returns null
   * when no row matches.
   */
  public override suspend fun getTaskByGid(gid: String): DownloadTaskEntity? {
    val _sql: String = "SELECT * FROM download_tasks WHERE gid = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // gid is bound as a parameter, never concatenated into the SQL text, so quotes in a gid
        // cannot change the query.
        _stmt.bindText(_argIndex, gid)
        val _columnIndexOfGid: Int = getColumnIndexOrThrow(_stmt, "gid")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfUri: Int = getColumnIndexOrThrow(_stmt, "uri")
        val _columnIndexOfProtocol: Int = getColumnIndexOrThrow(_stmt, "protocol")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfQueueName: Int = getColumnIndexOrThrow(_stmt, "queueName")
        val _columnIndexOfQueuePosition: Int = getColumnIndexOrThrow(_stmt, "queuePosition")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfCompletedBytes: Int = getColumnIndexOrThrow(_stmt, "completedBytes")
        val _columnIndexOfDownloadSpeed: Int = getColumnIndexOrThrow(_stmt, "downloadSpeed")
        val _columnIndexOfConnections: Int = getColumnIndexOrThrow(_stmt, "connections")
        val _columnIndexOfPieceCount: Int = getColumnIndexOrThrow(_stmt, "pieceCount")
        val _columnIndexOfPieceLength: Int = getColumnIndexOrThrow(_stmt, "pieceLength")
        val _columnIndexOfBitfieldHex: Int = getColumnIndexOrThrow(_stmt, "bitfieldHex")
        val _columnIndexOfSavePath: Int = getColumnIndexOrThrow(_stmt, "savePath")
        val _columnIndexOfChecksumType: Int = getColumnIndexOrThrow(_stmt, "checksumType")
        val _columnIndexOfChecksumValue: Int = getColumnIndexOrThrow(_stmt, "checksumValue")
        val _columnIndexOfMaxDownloadLimitKb: Int = getColumnIndexOrThrow(_stmt,
            "maxDownloadLimitKb")
        val _columnIndexOfChunksJson: Int = getColumnIndexOrThrow(_stmt, "chunksJson")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfCookies: Int = getColumnIndexOrThrow(_stmt, "cookies")
        val _columnIndexOfReferer: Int = getColumnIndexOrThrow(_stmt, "referer")
        val _columnIndexOfCustomUserAgent: Int = getColumnIndexOrThrow(_stmt, "customUserAgent")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: DownloadTaskEntity?
        if (_stmt.step()) {
          val _tmpGid: String
          _tmpGid = _stmt.getText(_columnIndexOfGid)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpUri: String
          _tmpUri = _stmt.getText(_columnIndexOfUri)
          val _tmpProtocol: String
          _tmpProtocol = _stmt.getText(_columnIndexOfProtocol)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpQueueName: String
          _tmpQueueName = _stmt.getText(_columnIndexOfQueueName)
          val _tmpQueuePosition: Int
          _tmpQueuePosition = _stmt.getLong(_columnIndexOfQueuePosition).toInt()
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          val _tmpCompletedBytes: Long
          _tmpCompletedBytes = _stmt.getLong(_columnIndexOfCompletedBytes)
          val _tmpDownloadSpeed: Long
          _tmpDownloadSpeed = _stmt.getLong(_columnIndexOfDownloadSpeed)
          val _tmpConnections: Int
          _tmpConnections = _stmt.getLong(_columnIndexOfConnections).toInt()
          val _tmpPieceCount: Int
          _tmpPieceCount = _stmt.getLong(_columnIndexOfPieceCount).toInt()
          val _tmpPieceLength: Int
          _tmpPieceLength = _stmt.getLong(_columnIndexOfPieceLength).toInt()
          val _tmpBitfieldHex: String
          _tmpBitfieldHex = _stmt.getText(_columnIndexOfBitfieldHex)
          val _tmpSavePath: String
          _tmpSavePath = _stmt.getText(_columnIndexOfSavePath)
          val _tmpChecksumType: String
          _tmpChecksumType = _stmt.getText(_columnIndexOfChecksumType)
          val _tmpChecksumValue: String
          _tmpChecksumValue = _stmt.getText(_columnIndexOfChecksumValue)
          val _tmpMaxDownloadLimitKb: Int
          _tmpMaxDownloadLimitKb = _stmt.getLong(_columnIndexOfMaxDownloadLimitKb).toInt()
          val _tmpChunksJson: String
          _tmpChunksJson = _stmt.getText(_columnIndexOfChunksJson)
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpCookies: String
          _tmpCookies = _stmt.getText(_columnIndexOfCookies)
          val _tmpReferer: String
          _tmpReferer = _stmt.getText(_columnIndexOfReferer)
          val _tmpCustomUserAgent: String
          _tmpCustomUserAgent = _stmt.getText(_columnIndexOfCustomUserAgent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result =
              DownloadTaskEntity(_tmpGid,_tmpTitle,_tmpUri,_tmpProtocol,_tmpStatus,_tmpQueueName,_tmpQueuePosition,_tmpTotalBytes,_tmpCompletedBytes,_tmpDownloadSpeed,_tmpConnections,_tmpPieceCount,_tmpPieceLength,_tmpBitfieldHex,_tmpSavePath,_tmpChecksumType,_tmpChecksumValue,_tmpMaxDownloadLimitKb,_tmpChunksJson,_tmpErrorMessage,_tmpCookies,_tmpReferer,_tmpCustomUserAgent,_tmpCreatedAt)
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
   * Emits the rule list again after any write to schedule_rules, ordered by start time of day. For
   * example, rules starting at 22:00, 7:30 and 7:05 come out as 7:05, 7:30, 22:00.
   */
  public override fun observeScheduleRules(): Flow<List<ScheduleRuleEntity>> {
    val _sql: String = "SELECT * FROM schedule_rules ORDER BY startHour ASC, startMinute ASC"
    return createFlow(__db, false, arrayOf("schedule_rules")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfStartHour: Int = getColumnIndexOrThrow(_stmt, "startHour")
        val _columnIndexOfStartMinute: Int = getColumnIndexOrThrow(_stmt, "startMinute")
        val _columnIndexOfEndHour: Int = getColumnIndexOrThrow(_stmt, "endHour")
        val _columnIndexOfEndMinute: Int = getColumnIndexOrThrow(_stmt, "endMinute")
        val _columnIndexOfDaysCsv: Int = getColumnIndexOrThrow(_stmt, "daysCsv")
        val _columnIndexOfActionType: Int = getColumnIndexOrThrow(_stmt, "actionType")
        val _columnIndexOfTargetQueue: Int = getColumnIndexOrThrow(_stmt, "targetQueue")
        val _columnIndexOfSpeedLimitKb: Int = getColumnIndexOrThrow(_stmt, "speedLimitKb")
        val _columnIndexOfWifiOnly: Int = getColumnIndexOrThrow(_stmt, "wifiOnly")
        val _columnIndexOfChargingOnly: Int = getColumnIndexOrThrow(_stmt, "chargingOnly")
        val _columnIndexOfMinBatteryPercent: Int = getColumnIndexOrThrow(_stmt, "minBatteryPercent")
        val _result: MutableList<ScheduleRuleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ScheduleRuleEntity
          val _tmpId: Int
          // The id is narrowed from Long to Int, matching the Int id that upsertScheduleRule
          // binds.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          // Non-zero counts as true, so any integer other than 0 in enabled reads as enabled, not
          // only the 1 the adapter writes.
          _tmpEnabled = _tmp != 0
          val _tmpStartHour: Int
          _tmpStartHour = _stmt.getLong(_columnIndexOfStartHour).toInt()
          val _tmpStartMinute: Int
          _tmpStartMinute = _stmt.getLong(_columnIndexOfStartMinute).toInt()
          val _tmpEndHour: Int
          _tmpEndHour = _stmt.getLong(_columnIndexOfEndHour).toInt()
          val _tmpEndMinute: Int
          _tmpEndMinute = _stmt.getLong(_columnIndexOfEndMinute).toInt()
          val _tmpDaysCsv: String
          // The days list comes back as the same comma-separated text that was stored. Splitting
          // it is up to the caller.
          _tmpDaysCsv = _stmt.getText(_columnIndexOfDaysCsv)
          val _tmpActionType: String
          _tmpActionType = _stmt.getText(_columnIndexOfActionType)
          val _tmpTargetQueue: String
          _tmpTargetQueue = _stmt.getText(_columnIndexOfTargetQueue)
          val _tmpSpeedLimitKb: Int
          _tmpSpeedLimitKb = _stmt.getLong(_columnIndexOfSpeedLimitKb).toInt()
          val _tmpWifiOnly: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfWifiOnly).toInt()
          _tmpWifiOnly = _tmp_1 != 0
          val _tmpChargingOnly: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfChargingOnly).toInt()
          _tmpChargingOnly = _tmp_2 != 0
          val _tmpMinBatteryPercent: Int
          _tmpMinBatteryPercent = _stmt.getLong(_columnIndexOfMinBatteryPercent).toInt()
          _item =
              ScheduleRuleEntity(_tmpId,_tmpName,_tmpEnabled,_tmpStartHour,_tmpStartMinute,_tmpEndHour,_tmpEndMinute,_tmpDaysCsv,_tmpActionType,_tmpTargetQueue,_tmpSpeedLimitKb,_tmpWifiOnly,_tmpChargingOnly,_tmpMinBatteryPercent)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Unlike observeScheduleRules, this query has no ORDER BY, so SQLite returns rows in whatever
   * order it reads them. Callers that need start-time order must sort the result.
   */
  public override suspend fun getScheduleRulesOnce(): List<ScheduleRuleEntity> {
    val _sql: String = "SELECT * FROM schedule_rules"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfStartHour: Int = getColumnIndexOrThrow(_stmt, "startHour")
        val _columnIndexOfStartMinute: Int = getColumnIndexOrThrow(_stmt, "startMinute")
        val _columnIndexOfEndHour: Int = getColumnIndexOrThrow(_stmt, "endHour")
        val _columnIndexOfEndMinute: Int = getColumnIndexOrThrow(_stmt, "endMinute")
        val _columnIndexOfDaysCsv: Int = getColumnIndexOrThrow(_stmt, "daysCsv")
        val _columnIndexOfActionType: Int = getColumnIndexOrThrow(_stmt, "actionType")
        val _columnIndexOfTargetQueue: Int = getColumnIndexOrThrow(_stmt, "targetQueue")
        val _columnIndexOfSpeedLimitKb: Int = getColumnIndexOrThrow(_stmt, "speedLimitKb")
        val _columnIndexOfWifiOnly: Int = getColumnIndexOrThrow(_stmt, "wifiOnly")
        val _columnIndexOfChargingOnly: Int = getColumnIndexOrThrow(_stmt, "chargingOnly")
        val _columnIndexOfMinBatteryPercent: Int = getColumnIndexOrThrow(_stmt, "minBatteryPercent")
        val _result: MutableList<ScheduleRuleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ScheduleRuleEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpStartHour: Int
          _tmpStartHour = _stmt.getLong(_columnIndexOfStartHour).toInt()
          val _tmpStartMinute: Int
          _tmpStartMinute = _stmt.getLong(_columnIndexOfStartMinute).toInt()
          val _tmpEndHour: Int
          _tmpEndHour = _stmt.getLong(_columnIndexOfEndHour).toInt()
          val _tmpEndMinute: Int
          _tmpEndMinute = _stmt.getLong(_columnIndexOfEndMinute).toInt()
          val _tmpDaysCsv: String
          _tmpDaysCsv = _stmt.getText(_columnIndexOfDaysCsv)
          val _tmpActionType: String
          _tmpActionType = _stmt.getText(_columnIndexOfActionType)
          val _tmpTargetQueue: String
          _tmpTargetQueue = _stmt.getText(_columnIndexOfTargetQueue)
          val _tmpSpeedLimitKb: Int
          _tmpSpeedLimitKb = _stmt.getLong(_columnIndexOfSpeedLimitKb).toInt()
          val _tmpWifiOnly: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfWifiOnly).toInt()
          _tmpWifiOnly = _tmp_1 != 0
          val _tmpChargingOnly: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfChargingOnly).toInt()
          _tmpChargingOnly = _tmp_2 != 0
          val _tmpMinBatteryPercent: Int
          _tmpMinBatteryPercent = _stmt.getLong(_columnIndexOfMinBatteryPercent).toInt()
          _item =
              ScheduleRuleEntity(_tmpId,_tmpName,_tmpEnabled,_tmpStartHour,_tmpStartMinute,_tmpEndHour,_tmpEndMinute,_tmpDaysCsv,_tmpActionType,_tmpTargetQueue,_tmpSpeedLimitKb,_tmpWifiOnly,_tmpChargingOnly,_tmpMinBatteryPercent)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits profiles ordered by id each time rpc_profiles changes, including the isActive rewrites
   * done by setActiveRpcProfile.
   */
  public override fun observeRpcProfiles(): Flow<List<RpcProfileEntity>> {
    val _sql: String = "SELECT * FROM rpc_profiles ORDER BY id ASC"
    return createFlow(__db, false, arrayOf("rpc_profiles")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfProtocol: Int = getColumnIndexOrThrow(_stmt, "protocol")
        val _columnIndexOfHost: Int = getColumnIndexOrThrow(_stmt, "host")
        val _columnIndexOfPort: Int = getColumnIndexOrThrow(_stmt, "port")
        val _columnIndexOfJsonRpcPath: Int = getColumnIndexOrThrow(_stmt, "jsonRpcPath")
        val _columnIndexOfSecretToken: Int = getColumnIndexOrThrow(_stmt, "secretToken")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfMaxConcurrentDownloads: Int = getColumnIndexOrThrow(_stmt,
            "maxConcurrentDownloads")
        val _columnIndexOfMaxConnectionsPerServer: Int = getColumnIndexOrThrow(_stmt,
            "maxConnectionsPerServer")
        val _columnIndexOfSplitCount: Int = getColumnIndexOrThrow(_stmt, "splitCount")
        val _columnIndexOfGlobalDownloadLimitKb: Int = getColumnIndexOrThrow(_stmt,
            "globalDownloadLimitKb")
        val _columnIndexOfUserAgent: Int = getColumnIndexOrThrow(_stmt, "userAgent")
        val _columnIndexOfFileBrowserUser: Int = getColumnIndexOrThrow(_stmt, "fileBrowserUser")
        val _columnIndexOfFileBrowserPass: Int = getColumnIndexOrThrow(_stmt, "fileBrowserPass")
        val _result: MutableList<RpcProfileEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RpcProfileEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpProtocol: String
          _tmpProtocol = _stmt.getText(_columnIndexOfProtocol)
          val _tmpHost: String
          _tmpHost = _stmt.getText(_columnIndexOfHost)
          val _tmpPort: Int
          // The port is stored as an integer and narrowed to Int. No range check is made here.
          _tmpPort = _stmt.getLong(_columnIndexOfPort).toInt()
          val _tmpJsonRpcPath: String
          _tmpJsonRpcPath = _stmt.getText(_columnIndexOfJsonRpcPath)
          val _tmpSecretToken: String
          _tmpSecretToken = _stmt.getText(_columnIndexOfSecretToken)
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          // The same non-zero-is-true rule as the schedule flags.
          _tmpIsActive = _tmp != 0
          val _tmpMaxConcurrentDownloads: Int
          _tmpMaxConcurrentDownloads = _stmt.getLong(_columnIndexOfMaxConcurrentDownloads).toInt()
          val _tmpMaxConnectionsPerServer: Int
          _tmpMaxConnectionsPerServer = _stmt.getLong(_columnIndexOfMaxConnectionsPerServer).toInt()
          val _tmpSplitCount: Int
          _tmpSplitCount = _stmt.getLong(_columnIndexOfSplitCount).toInt()
          val _tmpGlobalDownloadLimitKb: Int
          _tmpGlobalDownloadLimitKb = _stmt.getLong(_columnIndexOfGlobalDownloadLimitKb).toInt()
          val _tmpUserAgent: String
          _tmpUserAgent = _stmt.getText(_columnIndexOfUserAgent)
          val _tmpFileBrowserUser: String
          _tmpFileBrowserUser = _stmt.getText(_columnIndexOfFileBrowserUser)
          val _tmpFileBrowserPass: String
          _tmpFileBrowserPass = _stmt.getText(_columnIndexOfFileBrowserPass)
          _item =
              RpcProfileEntity(_tmpId,_tmpName,_tmpProtocol,_tmpHost,_tmpPort,_tmpJsonRpcPath,_tmpSecretToken,_tmpIsActive,_tmpMaxConcurrentDownloads,_tmpMaxConnectionsPerServer,_tmpSplitCount,_tmpGlobalDownloadLimitKb,_tmpUserAgent,_tmpFileBrowserUser,_tmpFileBrowserPass)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A one-shot read with no ORDER BY, so the list order is not tied to id the way
   * observeRpcProfiles is.
   */
  public override suspend fun getRpcProfilesOnce(): List<RpcProfileEntity> {
    val _sql: String = "SELECT * FROM rpc_profiles"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfProtocol: Int = getColumnIndexOrThrow(_stmt, "protocol")
        val _columnIndexOfHost: Int = getColumnIndexOrThrow(_stmt, "host")
        val _columnIndexOfPort: Int = getColumnIndexOrThrow(_stmt, "port")
        val _columnIndexOfJsonRpcPath: Int = getColumnIndexOrThrow(_stmt, "jsonRpcPath")
        val _columnIndexOfSecretToken: Int = getColumnIndexOrThrow(_stmt, "secretToken")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfMaxConcurrentDownloads: Int = getColumnIndexOrThrow(_stmt,
            "maxConcurrentDownloads")
        val _columnIndexOfMaxConnectionsPerServer: Int = getColumnIndexOrThrow(_stmt,
            "maxConnectionsPerServer")
        val _columnIndexOfSplitCount: Int = getColumnIndexOrThrow(_stmt, "splitCount")
        val _columnIndexOfGlobalDownloadLimitKb: Int = getColumnIndexOrThrow(_stmt,
            "globalDownloadLimitKb")
        val _columnIndexOfUserAgent: Int = getColumnIndexOrThrow(_stmt, "userAgent")
        val _columnIndexOfFileBrowserUser: Int = getColumnIndexOrThrow(_stmt, "fileBrowserUser")
        val _columnIndexOfFileBrowserPass: Int = getColumnIndexOrThrow(_stmt, "fileBrowserPass")
        val _result: MutableList<RpcProfileEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RpcProfileEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpProtocol: String
          _tmpProtocol = _stmt.getText(_columnIndexOfProtocol)
          val _tmpHost: String
          _tmpHost = _stmt.getText(_columnIndexOfHost)
          val _tmpPort: Int
          _tmpPort = _stmt.getLong(_columnIndexOfPort).toInt()
          val _tmpJsonRpcPath: String
          _tmpJsonRpcPath = _stmt.getText(_columnIndexOfJsonRpcPath)
          val _tmpSecretToken: String
          _tmpSecretToken = _stmt.getText(_columnIndexOfSecretToken)
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpMaxConcurrentDownloads: Int
          _tmpMaxConcurrentDownloads = _stmt.getLong(_columnIndexOfMaxConcurrentDownloads).toInt()
          val _tmpMaxConnectionsPerServer: Int
          _tmpMaxConnectionsPerServer = _stmt.getLong(_columnIndexOfMaxConnectionsPerServer).toInt()
          val _tmpSplitCount: Int
          _tmpSplitCount = _stmt.getLong(_columnIndexOfSplitCount).toInt()
          val _tmpGlobalDownloadLimitKb: Int
          _tmpGlobalDownloadLimitKb = _stmt.getLong(_columnIndexOfGlobalDownloadLimitKb).toInt()
          val _tmpUserAgent: String
          _tmpUserAgent = _stmt.getText(_columnIndexOfUserAgent)
          val _tmpFileBrowserUser: String
          _tmpFileBrowserUser = _stmt.getText(_columnIndexOfFileBrowserUser)
          val _tmpFileBrowserPass: String
          _tmpFileBrowserPass = _stmt.getText(_columnIndexOfFileBrowserPass)
          _item =
              RpcProfileEntity(_tmpId,_tmpName,_tmpProtocol,_tmpHost,_tmpPort,_tmpJsonRpcPath,_tmpSecretToken,_tmpIsActive,_tmpMaxConcurrentDownloads,_tmpMaxConnectionsPerServer,_tmpSplitCount,_tmpGlobalDownloadLimitKb,_tmpUserAgent,_tmpFileBrowserUser,_tmpFileBrowserPass)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the first profile with isActive = 1, or null if none is active. If several rows are
   * active, the query has no ORDER BY, so which one comes back is not fixed.
   */
  public override suspend fun getActiveServer(): RpcProfileEntity? {
    // The literal 1 matches the 1 that the adapters and setActiveRpcProfile write for true.
    val _sql: String = "SELECT * FROM rpc_profiles WHERE isActive = 1 LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfProtocol: Int = getColumnIndexOrThrow(_stmt, "protocol")
        val _columnIndexOfHost: Int = getColumnIndexOrThrow(_stmt, "host")
        val _columnIndexOfPort: Int = getColumnIndexOrThrow(_stmt, "port")
        val _columnIndexOfJsonRpcPath: Int = getColumnIndexOrThrow(_stmt, "jsonRpcPath")
        val _columnIndexOfSecretToken: Int = getColumnIndexOrThrow(_stmt, "secretToken")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfMaxConcurrentDownloads: Int = getColumnIndexOrThrow(_stmt,
            "maxConcurrentDownloads")
        val _columnIndexOfMaxConnectionsPerServer: Int = getColumnIndexOrThrow(_stmt,
            "maxConnectionsPerServer")
        val _columnIndexOfSplitCount: Int = getColumnIndexOrThrow(_stmt, "splitCount")
        val _columnIndexOfGlobalDownloadLimitKb: Int = getColumnIndexOrThrow(_stmt,
            "globalDownloadLimitKb")
        val _columnIndexOfUserAgent: Int = getColumnIndexOrThrow(_stmt, "userAgent")
        val _columnIndexOfFileBrowserUser: Int = getColumnIndexOrThrow(_stmt, "fileBrowserUser")
        val _columnIndexOfFileBrowserPass: Int = getColumnIndexOrThrow(_stmt, "fileBrowserPass")
        val _result: RpcProfileEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpProtocol: String
          _tmpProtocol = _stmt.getText(_columnIndexOfProtocol)
          val _tmpHost: String
          _tmpHost = _stmt.getText(_columnIndexOfHost)
          val _tmpPort: Int
          _tmpPort = _stmt.getLong(_columnIndexOfPort).toInt()
          val _tmpJsonRpcPath: String
          _tmpJsonRpcPath = _stmt.getText(_columnIndexOfJsonRpcPath)
          val _tmpSecretToken: String
          _tmpSecretToken = _stmt.getText(_columnIndexOfSecretToken)
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpMaxConcurrentDownloads: Int
          _tmpMaxConcurrentDownloads = _stmt.getLong(_columnIndexOfMaxConcurrentDownloads).toInt()
          val _tmpMaxConnectionsPerServer: Int
          _tmpMaxConnectionsPerServer = _stmt.getLong(_columnIndexOfMaxConnectionsPerServer).toInt()
          val _tmpSplitCount: Int
          _tmpSplitCount = _stmt.getLong(_columnIndexOfSplitCount).toInt()
          val _tmpGlobalDownloadLimitKb: Int
          _tmpGlobalDownloadLimitKb = _stmt.getLong(_columnIndexOfGlobalDownloadLimitKb).toInt()
          val _tmpUserAgent: String
          _tmpUserAgent = _stmt.getText(_columnIndexOfUserAgent)
          val _tmpFileBrowserUser: String
          _tmpFileBrowserUser = _stmt.getText(_columnIndexOfFileBrowserUser)
          val _tmpFileBrowserPass: String
          _tmpFileBrowserPass = _stmt.getText(_columnIndexOfFileBrowserPass)
          _result =
              RpcProfileEntity(_tmpId,_tmpName,_tmpProtocol,_tmpHost,_tmpPort,_tmpJsonRpcPath,_tmpSecretToken,_tmpIsActive,_tmpMaxConcurrentDownloads,_tmpMaxConnectionsPerServer,_tmpSplitCount,_tmpGlobalDownloadLimitKb,_tmpUserAgent,_tmpFileBrowserUser,_tmpFileBrowserPass)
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
   * Deletes the task whose gid matches. If no row matches, the statement changes nothing and no
   * error is raised.
   */
  public override suspend fun deleteTaskByGid(gid: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM download_tasks WHERE gid = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, gid)
      // A single step runs the DELETE, since it returns no rows to loop over.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes only rows whose status is exactly the text COMPLETE. Tasks stored through
   * updateTaskProgress or the adapters with any other status text are kept.
   */
  public override suspend fun deleteCompletedTasks(): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM download_tasks WHERE status = 'COMPLETE'"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Empties download_tasks in one statement inside a transaction. Flows from observeAllTasks then
   * emit an empty list.
   */
  public override suspend fun deleteAllTasks(): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM download_tasks"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes one rule by id. An unknown id changes nothing.
   */
  public override suspend fun deleteScheduleRule(id: Int): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM schedule_rules WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * One UPDATE rewrites isActive on every row: the row whose id equals activeId gets 1 and all
   * others get 0. With ids 1, 2, 3 and activeId 2, the result is 0, 1, 0. An id that is not stored
   * leaves every row at 0, and getActiveServer then returns null.
   */
  public override suspend fun setActiveRpcProfile(activeId: Int): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "UPDATE rpc_profiles SET isActive = CASE WHEN id = ? THEN 1 ELSE 0 END"
    // Because the change is a single statement in a transaction, readers never see the old and new
    // active profiles both set.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, activeId.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes one profile by id. If it was the active profile, no row keeps isActive = 1 until
   * setActiveRpcProfile or an upsert marks one.
   */
  public override suspend fun deleteRpcProfile(id: Int): Unit = performSuspending(__db, false, true)
      { _connection ->
    val _sql: String = "DELETE FROM rpc_profiles WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns tasks for one protocol whose status is in the given list, once, with no ORDER BY. The
   * SQL has to be built for each call, because the IN clause needs one placeholder per status.
   */
  public override suspend fun getActiveAndQueuedTasksOneShot(protocol: String,
      statuses: List<String>): List<DownloadTaskEntity> {
    // The SQL text is built before the database block. Only placeholders are appended, never the
    // values themselves.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM download_tasks WHERE protocol = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND status IN (")
    val _inputSize: Int = statuses.size
    // appendPlaceholders adds n comma-separated question marks. For statuses ["ACTIVE", "WAITING"]
    // the query ends in status IN (?,?). For an empty list it ends in IN (), which SQLite accepts
    // and which matches no row, so the result is empty.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Placeholder 1 is the protocol, because it comes first in the WHERE clause.
        _stmt.bindText(_argIndex, protocol)
        // The status placeholders start at 2. In the two-status example, the statuses bind to 2
        // and 3 in list order.
        _argIndex = 2
        for (_item: String in statuses) {
          _stmt.bindText(_argIndex, _item)
          // The index advances once per status, so the number of binds equals the placeholder
          // count built above. Duplicate statuses just repeat a value in the IN list.
          _argIndex++
        }
        val _columnIndexOfGid: Int = getColumnIndexOrThrow(_stmt, "gid")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfUri: Int = getColumnIndexOrThrow(_stmt, "uri")
        val _columnIndexOfProtocol: Int = getColumnIndexOrThrow(_stmt, "protocol")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfQueueName: Int = getColumnIndexOrThrow(_stmt, "queueName")
        val _columnIndexOfQueuePosition: Int = getColumnIndexOrThrow(_stmt, "queuePosition")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfCompletedBytes: Int = getColumnIndexOrThrow(_stmt, "completedBytes")
        val _columnIndexOfDownloadSpeed: Int = getColumnIndexOrThrow(_stmt, "downloadSpeed")
        val _columnIndexOfConnections: Int = getColumnIndexOrThrow(_stmt, "connections")
        val _columnIndexOfPieceCount: Int = getColumnIndexOrThrow(_stmt, "pieceCount")
        val _columnIndexOfPieceLength: Int = getColumnIndexOrThrow(_stmt, "pieceLength")
        val _columnIndexOfBitfieldHex: Int = getColumnIndexOrThrow(_stmt, "bitfieldHex")
        val _columnIndexOfSavePath: Int = getColumnIndexOrThrow(_stmt, "savePath")
        val _columnIndexOfChecksumType: Int = getColumnIndexOrThrow(_stmt, "checksumType")
        val _columnIndexOfChecksumValue: Int = getColumnIndexOrThrow(_stmt, "checksumValue")
        val _columnIndexOfMaxDownloadLimitKb: Int = getColumnIndexOrThrow(_stmt,
            "maxDownloadLimitKb")
        val _columnIndexOfChunksJson: Int = getColumnIndexOrThrow(_stmt, "chunksJson")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfCookies: Int = getColumnIndexOrThrow(_stmt, "cookies")
        val _columnIndexOfReferer: Int = getColumnIndexOrThrow(_stmt, "referer")
        val _columnIndexOfCustomUserAgent: Int = getColumnIndexOrThrow(_stmt, "customUserAgent")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<DownloadTaskEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DownloadTaskEntity
          val _tmpGid: String
          _tmpGid = _stmt.getText(_columnIndexOfGid)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpUri: String
          _tmpUri = _stmt.getText(_columnIndexOfUri)
          val _tmpProtocol: String
          _tmpProtocol = _stmt.getText(_columnIndexOfProtocol)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpQueueName: String
          _tmpQueueName = _stmt.getText(_columnIndexOfQueueName)
          val _tmpQueuePosition: Int
          _tmpQueuePosition = _stmt.getLong(_columnIndexOfQueuePosition).toInt()
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          val _tmpCompletedBytes: Long
          _tmpCompletedBytes = _stmt.getLong(_columnIndexOfCompletedBytes)
          val _tmpDownloadSpeed: Long
          _tmpDownloadSpeed = _stmt.getLong(_columnIndexOfDownloadSpeed)
          val _tmpConnections: Int
          _tmpConnections = _stmt.getLong(_columnIndexOfConnections).toInt()
          val _tmpPieceCount: Int
          _tmpPieceCount = _stmt.getLong(_columnIndexOfPieceCount).toInt()
          val _tmpPieceLength: Int
          _tmpPieceLength = _stmt.getLong(_columnIndexOfPieceLength).toInt()
          val _tmpBitfieldHex: String
          _tmpBitfieldHex = _stmt.getText(_columnIndexOfBitfieldHex)
          val _tmpSavePath: String
          _tmpSavePath = _stmt.getText(_columnIndexOfSavePath)
          val _tmpChecksumType: String
          _tmpChecksumType = _stmt.getText(_columnIndexOfChecksumType)
          val _tmpChecksumValue: String
          _tmpChecksumValue = _stmt.getText(_columnIndexOfChecksumValue)
          val _tmpMaxDownloadLimitKb: Int
          _tmpMaxDownloadLimitKb = _stmt.getLong(_columnIndexOfMaxDownloadLimitKb).toInt()
          val _tmpChunksJson: String
          _tmpChunksJson = _stmt.getText(_columnIndexOfChunksJson)
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpCookies: String
          _tmpCookies = _stmt.getText(_columnIndexOfCookies)
          val _tmpReferer: String
          _tmpReferer = _stmt.getText(_columnIndexOfReferer)
          val _tmpCustomUserAgent: String
          _tmpCustomUserAgent = _stmt.getText(_columnIndexOfCustomUserAgent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item =
              DownloadTaskEntity(_tmpGid,_tmpTitle,_tmpUri,_tmpProtocol,_tmpStatus,_tmpQueueName,_tmpQueuePosition,_tmpTotalBytes,_tmpCompletedBytes,_tmpDownloadSpeed,_tmpConnections,_tmpPieceCount,_tmpPieceLength,_tmpBitfieldHex,_tmpSavePath,_tmpChecksumType,_tmpChecksumValue,_tmpMaxDownloadLimitKb,_tmpChunksJson,_tmpErrorMessage,_tmpCookies,_tmpReferer,_tmpCustomUserAgent,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Rewrites four progress columns of one task and leaves its other columns as stored. The
   * parameters totalLength and completedLength go into the totalBytes and completedBytes columns.
   */
  public override suspend fun updateTaskProgress(
    gid: String,
    status: String,
    totalLength: Long,
    completedLength: Long,
    downloadSpeed: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE download_tasks SET status = ?, totalBytes = ?, completedBytes = ?, downloadSpeed = ? WHERE gid = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // Bind order follows the SQL: status, totalBytes, completedBytes, downloadSpeed, then gid
      // for the WHERE clause at index 5.
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, status)
      _argIndex = 2
      _stmt.bindLong(_argIndex, totalLength)
      _argIndex = 3
      _stmt.bindLong(_argIndex, completedLength)
      _argIndex = 4
      _stmt.bindLong(_argIndex, downloadSpeed)
      _argIndex = 5
      _stmt.bindText(_argIndex, gid)
      // Runs the UPDATE. A gid with no stored row changes nothing and raises no error, so progress
      // for an unknown task is silently dropped.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Reports which type converter classes this DAO needs from the database.
   */
  public companion object {
    /**
     * The list is empty because every field maps directly to SQLite text or integer, with booleans
     * handled inline as 1/0.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
