/*
 * Carries an HTTP status code and a retry delay in seconds, with a default message.
 */
package com.example.engine

class HttpRateLimitException(
    val statusCode: Int,
    val retryAfterSeconds: Long,
    override val message: String = "HTTP $statusCode: Too Many Requests",
) : Exception(message)
