/*
 * Writes DeletedTaskLogEntity rows into deleted_task_log through Room. The constructor builds one
 * insert adapter around an INSERT OR REPLACE statement, and insertTask runs that adapter on a
 * connection from the database it was given.
 */
package com.example.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(
  "UNCHECKED_CAST",
  "DEPRECATION",
  "REDUNDANT_PROJECTION",
  "REMOVAL"
)
/**
 * Room implementation of DeletedTaskLogDao over the deleted_task_log table.
 */
public class DeletedTaskLogDao_Impl(
  __db: RoomDatabase,
) : DeletedTaskLogDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfDeletedTaskLogEntity: EntityInsertAdapter<DeletedTaskLogEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfDeletedTaskLogEntity = object :
        EntityInsertAdapter<DeletedTaskLogEntity>() {
      // OR REPLACE makes a row that conflicts with an existing one replace it instead of failing
      // the insert.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `deleted_task_log` (`gid`,`file_name`,`status`,`completed_at`) VALUES (?,?,?,?)"

      // Placeholders are 1-based and follow the column order of the query, with completed_at bound
      // as a long.
      protected override fun bind(statement: SQLiteStatement, entity: DeletedTaskLogEntity) {
        statement.bindText(1, entity.gid)
        statement.bindText(2, entity.file_name)
        statement.bindText(3, entity.status)
        statement.bindLong(4, entity.completed_at)
      }
    }
  }

  /**
   * The false and true arguments run the insert as a write inside a transaction.
   */
  public override suspend fun insertTask(entry: DeletedTaskLogEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfDeletedTaskLogEntity.insert(_connection, entry)
      }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
