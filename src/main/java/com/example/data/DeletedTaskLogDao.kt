package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy

@Dao
interface DeletedTaskLogDao {
    /**
     * A gid logged again replaces its earlier row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTask(entry: DeletedTaskLogEntity)
}
