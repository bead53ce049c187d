package com.example.engine

import java.net.HttpURLConnection

/**
 * An answered connection after redirects: the URL it ended on, its status and Retry-After in
 * seconds (-1 when absent).
 */
data class ConnectedHttpStream(
    val connection: HttpURLConnection,
    val finalUrl: String,
    val responseCode: Int,
    val retryAfterSeconds: Long
)
