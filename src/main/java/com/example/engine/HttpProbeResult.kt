/*
 * Carries content length, range support, a file name, the resolved URL and an error message.
 */
package com.example.engine

data class HttpProbeResult(
    val contentLength: Long,
    val supportsRanges: Boolean,
    val suggestedFileName: String?,
    val resolvedUrl: String? = null,
    val errorMessage: String? = null,
)
