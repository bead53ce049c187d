/*
 * Backs the app's Room database at schema version 8 with four tables: download_tasks,
 * schedule_rules, rpc_profiles and deleted_task_log. Room drives it through the open delegate.
 * That delegate creates the tables in a new file, starts change tracking on each open, runs the
 * pre-migrate step, and compares every table against the column lists kept here. The table names
 * appear in createAllTables, dropAllTables, onValidateSchema, the invalidation tracker and
 * clearAllTables, so adding or renaming a table means editing all five places in step. The two
 * DAOs are built lazily over this database and then reused.
 */
package com.example.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Built on the first ariaDao() call and kept for the life of the database. Kotlin's default lazy
   * is synchronized, so concurrent first calls still get a single instance.
   */
  private val _ariaDao: Lazy<AriaDao> = lazy {
    AriaDao_Impl(this)
  }

  /**
   * Follows the same lazy, single-instance rule as _ariaDao and is served by deletedTaskLogDao().
   */
  private val _deletedTaskLogDao: Lazy<DeletedTaskLogDao> = lazy {
    DeletedTaskLogDao_Impl(this)
  }

  /**
   * Builds the delegate that Room uses to create, open, migrate and validate the file at version
   * 8.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 8. The first hash must equal the identity_hash written into room_master_table below.
    // If they differ, the stored schema and this code are treated as out of step when the database
    // opens.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(8,
        "d5798b2518348ec12a7aefce0b81398e", "ab5fb6401d02b10c012ed90e439faf7d") {
      // Creates the four data tables and stamps the identity hash. Because of IF NOT EXISTS, a
      // table already present is left untouched, and its columns are not brought up to date here.
      public override fun createAllTables(connection: SQLiteConnection) {
        // download_tasks is keyed by the text gid. errorMessage is its only nullable column, which
        // the validation map below mirrors with notNull set to false.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `download_tasks` (`gid` TEXT NOT NULL, `title` TEXT NOT NULL, `uri` TEXT NOT NULL, `protocol` TEXT NOT NULL, `status` TEXT NOT NULL, `queueName` TEXT NOT NULL, `queuePosition` INTEGER NOT NULL, `totalBytes` INTEGER NOT NULL, `completedBytes` INTEGER NOT NULL, `downloadSpeed` INTEGER NOT NULL, `connections` INTEGER NOT NULL, `pieceCount` INTEGER NOT NULL, `pieceLength` INTEGER NOT NULL, `bitfieldHex` TEXT NOT NULL, `savePath` TEXT NOT NULL, `checksumType` TEXT NOT NULL, `checksumValue` TEXT NOT NULL, `maxDownloadLimitKb` INTEGER NOT NULL, `chunksJson` TEXT NOT NULL, `errorMessage` TEXT, `cookies` TEXT NOT NULL, `referer` TEXT NOT NULL, `customUserAgent` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`gid`))")
        // id is an AUTOINCREMENT integer key, so SQLite never hands out the id of a deleted rule
        // again. Flags such as enabled and wifiOnly are stored as INTEGER.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `schedule_rules` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `enabled` INTEGER NOT NULL, `startHour` INTEGER NOT NULL, `startMinute` INTEGER NOT NULL, `endHour` INTEGER NOT NULL, `endMinute` INTEGER NOT NULL, `daysCsv` TEXT NOT NULL, `actionType` TEXT NOT NULL, `targetQueue` TEXT NOT NULL, `speedLimitKb` INTEGER NOT NULL, `wifiOnly` INTEGER NOT NULL, `chargingOnly` INTEGER NOT NULL, `minBatteryPercent` INTEGER NOT NULL)")
        // isActive is stored as INTEGER 0 or 1, and the DAO's active-profile queries compare it
        // with 1.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `rpc_profiles` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `protocol` TEXT NOT NULL, `host` TEXT NOT NULL, `port` INTEGER NOT NULL, `jsonRpcPath` TEXT NOT NULL, `secretToken` TEXT NOT NULL, `isActive` INTEGER NOT NULL, `maxConcurrentDownloads` INTEGER NOT NULL, `maxConnectionsPerServer` INTEGER NOT NULL, `splitCount` INTEGER NOT NULL, `globalDownloadLimitKb` INTEGER NOT NULL, `userAgent` TEXT NOT NULL, `fileBrowserUser` TEXT NOT NULL, `fileBrowserPass` TEXT NOT NULL)")
        // gid is again a text primary key, so the log holds at most one row per gid.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `deleted_task_log` (`gid` TEXT NOT NULL, `file_name` TEXT NOT NULL, `status` TEXT NOT NULL, `completed_at` INTEGER NOT NULL, PRIMARY KEY(`gid`))")
        // This is Room's bookkeeping table, and it holds the hash checked on later opens.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The fixed id keeps a single row, so running this again replaces that row rather than
        // adding a second one.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd5798b2518348ec12a7aefce0b81398e')")
      }

      // Drops only the four data tables. room_master_table stays, and the next createAllTables
      // overwrites its single row.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `download_tasks`")
        connection.execSQL("DROP TABLE IF EXISTS `schedule_rules`")
        connection.execSQL("DROP TABLE IF EXISTS `rpc_profiles`")
        connection.execSQL("DROP TABLE IF EXISTS `deleted_task_log`")
      }

      // No extra step runs after the tables are created.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Hooks change tracking to this connection on every open. Without it, Flow queries would not
      // re-emit after writes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Removes full-text-search sync triggers before any migration step runs.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // No step runs after migrations; checking is done in onValidateSchema.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Rebuilds the expected shape of each table and compares it with what read finds in the
      // file. Tables are checked in a fixed order, and the first mismatch returns at once, so a
      // broken download_tasks hides any mismatch in later tables. The method returns true only
      // when all four tables match.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsDownloadTasks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are name, declared type, notNull, primary-key position and default
        // value. Position 1 marks gid as the sole key column, while 0 means the column is not part
        // of the key. No column declares a default.
        _columnsDownloadTasks.put("gid", TableInfo.Column("gid", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTasks.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTasks.put("uri", TableInfo.Column("uri", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTasks.put("protocol", TableInfo.Column("protocol", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTasks.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTasks.put("queueName", TableInfo.Column("queueName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTasks.put("queuePosition", TableInfo.Column("queuePosition", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTasks.put("totalBytes", TableInfo.Column("totalBytes", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTasks.put("completedBytes", TableInfo.Column("completedBytes", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTasks.put("downloadSpeed", TableInfo.Column("downloadSpeed", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTasks.put("connections", TableInfo.Column("connections", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTasks.put("pieceCount", TableInfo.Column("pieceCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTasks.put("pieceLength", TableInfo.Column("pieceLength", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTasks.put("bitfieldHex", TableInfo.Column("bitfieldHex", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTasks.put("savePath", TableInfo.Column("savePath", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTasks.put("checksumType", TableInfo.Column("checksumType", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTasks.put("checksumValue", TableInfo.Column("checksumValue", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTasks.put("maxDownloadLimitKb", TableInfo.Column("maxDownloadLimitKb",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTasks.put("chunksJson", TableInfo.Column("chunksJson", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // notNull is false only here, matching the nullable errorMessage in the CREATE statement.
        // Setting it to true would make validation fail on every file created from that statement.
        _columnsDownloadTasks.put("errorMessage", TableInfo.Column("errorMessage", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTasks.put("cookies", TableInfo.Column("cookies", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTasks.put("referer", TableInfo.Column("referer", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTasks.put("customUserAgent", TableInfo.Column("customUserAgent", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTasks.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // These empty sets mean the expected table declares no foreign keys and no indices.
        val _foreignKeysDownloadTasks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDownloadTasks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDownloadTasks: TableInfo = TableInfo("download_tasks", _columnsDownloadTasks,
            _foreignKeysDownloadTasks, _indicesDownloadTasks)
        // read inspects the live table on this connection, so the comparison reflects the file as
        // it is now.
        val _existingDownloadTasks: TableInfo = read(connection, "download_tasks")
        // For example, if a file's download_tasks lacks createdAt, the column maps differ. The
        // result is then false, with a message naming DownloadTaskEntity followed by the expected
        // and found descriptions.
        if (!_infoDownloadTasks.equals(_existingDownloadTasks)) {
          return ValidationResult(false, """
              |download_tasks(com.example.data.DownloadTaskEntity).
              | Expected:
              |""".trimMargin() + _infoDownloadTasks + """
              |
              | Found:
              |""".trimMargin() + _existingDownloadTasks)
        }
        // schedule_rules is checked only after download_tasks matched, with id as the key at
        // position 1.
        val _columnsScheduleRules: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsScheduleRules.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsScheduleRules.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsScheduleRules.put("enabled", TableInfo.Column("enabled", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsScheduleRules.put("startHour", TableInfo.Column("startHour", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScheduleRules.put("startMinute", TableInfo.Column("startMinute", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScheduleRules.put("endHour", TableInfo.Column("endHour", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsScheduleRules.put("endMinute", TableInfo.Column("endMinute", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScheduleRules.put("daysCsv", TableInfo.Column("daysCsv", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsScheduleRules.put("actionType", TableInfo.Column("actionType", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScheduleRules.put("targetQueue", TableInfo.Column("targetQueue", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScheduleRules.put("speedLimitKb", TableInfo.Column("speedLimitKb", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        // Boolean flags such as wifiOnly and chargingOnly are declared and checked as INTEGER,
        // matching the CREATE statement.
        _columnsScheduleRules.put("wifiOnly", TableInfo.Column("wifiOnly", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsScheduleRules.put("chargingOnly", TableInfo.Column("chargingOnly", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScheduleRules.put("minBatteryPercent", TableInfo.Column("minBatteryPercent",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysScheduleRules: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesScheduleRules: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoScheduleRules: TableInfo = TableInfo("schedule_rules", _columnsScheduleRules,
            _foreignKeysScheduleRules, _indicesScheduleRules)
        val _existingScheduleRules: TableInfo = read(connection, "schedule_rules")
        if (!_infoScheduleRules.equals(_existingScheduleRules)) {
          return ValidationResult(false, """
              |schedule_rules(com.example.data.ScheduleRuleEntity).
              | Expected:
              |""".trimMargin() + _infoScheduleRules + """
              |
              | Found:
              |""".trimMargin() + _existingScheduleRules)
        }
        // rpc_profiles is checked only after schedule_rules matched.
        val _columnsRpcProfiles: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRpcProfiles.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRpcProfiles.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRpcProfiles.put("protocol", TableInfo.Column("protocol", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRpcProfiles.put("host", TableInfo.Column("host", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRpcProfiles.put("port", TableInfo.Column("port", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRpcProfiles.put("jsonRpcPath", TableInfo.Column("jsonRpcPath", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRpcProfiles.put("secretToken", TableInfo.Column("secretToken", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRpcProfiles.put("isActive", TableInfo.Column("isActive", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRpcProfiles.put("maxConcurrentDownloads",
            TableInfo.Column("maxConcurrentDownloads", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRpcProfiles.put("maxConnectionsPerServer",
            TableInfo.Column("maxConnectionsPerServer", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRpcProfiles.put("splitCount", TableInfo.Column("splitCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRpcProfiles.put("globalDownloadLimitKb",
            TableInfo.Column("globalDownloadLimitKb", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRpcProfiles.put("userAgent", TableInfo.Column("userAgent", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRpcProfiles.put("fileBrowserUser", TableInfo.Column("fileBrowserUser", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRpcProfiles.put("fileBrowserPass", TableInfo.Column("fileBrowserPass", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRpcProfiles: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRpcProfiles: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRpcProfiles: TableInfo = TableInfo("rpc_profiles", _columnsRpcProfiles,
            _foreignKeysRpcProfiles, _indicesRpcProfiles)
        val _existingRpcProfiles: TableInfo = read(connection, "rpc_profiles")
        if (!_infoRpcProfiles.equals(_existingRpcProfiles)) {
          return ValidationResult(false, """
              |rpc_profiles(com.example.data.RpcProfileEntity).
              | Expected:
              |""".trimMargin() + _infoRpcProfiles + """
              |
              | Found:
              |""".trimMargin() + _existingRpcProfiles)
        }
        // deleted_task_log uses snake_case column names. The map keys and Column names must match
        // the CREATE spellings exactly, or validation fails.
        val _columnsDeletedTaskLog: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDeletedTaskLog.put("gid", TableInfo.Column("gid", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDeletedTaskLog.put("file_name", TableInfo.Column("file_name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDeletedTaskLog.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDeletedTaskLog.put("completed_at", TableInfo.Column("completed_at", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDeletedTaskLog: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDeletedTaskLog: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDeletedTaskLog: TableInfo = TableInfo("deleted_task_log", _columnsDeletedTaskLog,
            _foreignKeysDeletedTaskLog, _indicesDeletedTaskLog)
        val _existingDeletedTaskLog: TableInfo = read(connection, "deleted_task_log")
        if (!_infoDeletedTaskLog.equals(_existingDeletedTaskLog)) {
          return ValidationResult(false, """
              |deleted_task_log(com.example.data.DeletedTaskLogEntity).
              | Expected:
              |""".trimMargin() + _infoDeletedTaskLog + """
              |
              | Found:
              |""".trimMargin() + _existingDeletedTaskLog)
        }
        // Reached only when all four tables match.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * The shadow-table and view maps stay empty, so no full-text or view table is mapped onto the
   * watched names.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Only these four tables are watched. A write to any of them re-triggers observing queries
    // that read it.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "download_tasks",
        "schedule_rules", "rpc_profiles", "deleted_task_log")
  }

  /**
   * Deletes the rows of the four data tables while keeping their schema. false tells Room that
   * none of them has foreign keys, matching the empty sets checked in validation.
   */
  public override fun clearAllTables() {
    super.performClear(false, "download_tasks", "schedule_rules", "rpc_profiles",
        "deleted_task_log")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation needs, so Room can check
   * that they were supplied when the database is built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(AriaDao::class, AriaDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DeletedTaskLogDao::class, DeletedTaskLogDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * The set is empty because no auto-migration needs a spec class.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list and never reads autoMigrationSpecs, so version changes get no automatic
   * migration step.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the one cached AriaDao described at _ariaDao.
   */
  public override fun ariaDao(): AriaDao = _ariaDao.value

  public override fun deletedTaskLogDao(): DeletedTaskLogDao = _deletedTaskLogDao.value
}
