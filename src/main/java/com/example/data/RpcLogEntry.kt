package com.example.data

import kotlin.random.Random

// Represents an RPC call interaction logged in the system
data class RpcLogEntry(
    val id: Long = System.currentTimeMillis() + Random.nextLong(1000),
    val timestamp: String,
    val method: String,
    val endpoint: String,
    val requestJson: String,
    val responseJson: String,
    val latencyMs: Long,
    val isSuccess: Boolean
)
