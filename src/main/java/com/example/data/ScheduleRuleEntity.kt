package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

// Schedule Download Rule Entity
@Entity(tableName = "schedule_rules")
data class ScheduleRuleEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val name: String,
    val enabled: Boolean,
    val startHour: Int,
    val startMinute: Int,
    val endHour: Int,
    val endMinute: Int,
    val daysCsv: String,
    val actionType: String,
    val targetQueue: String,
    val speedLimitKb: Int,
    val wifiOnly: Boolean, // Download only when connected to Wi-Fi
    val chargingOnly: Boolean, // Download only when device is charging
    val minBatteryPercent: Int // Minimum battery percentage limit
)
