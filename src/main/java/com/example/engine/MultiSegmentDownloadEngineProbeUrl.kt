/*
 * Probes a URL for its size, range support and file name before a segmented download. Up to four
 * GET attempts ask for only the first byte with a Range header, follow redirects, and back off
 * after 429/503 replies or thrown errors. If no positive length results, one plain GET without a
 * Range header follows. Values from the ranged probe win over the fallback's, and the last
 * redirect target becomes the resolved URL.
 */
package com.example.engine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun MultiSegmentDownloadEngine.probeUrlByRangeRequest(
    url: String,
    userAgent: String,
    referer: String?,
    customHeader: String?
): HttpProbeResult = withContext(Dispatchers.IO) {
    // -1 means the size is unknown; any value not above zero triggers the fallback GET and blocks
    // range reporting.
    var contentLength = -1L
    var isAcceptRanges = false
    var contentDisposition: String? = null
    var returnedErrorMessage: String? = null
    
    val normalizedUrl = SmartNetworkConnector.normalizeUrl(url)
    var finalResolvedUrl = normalizedUrl

    // Holds the latest failure, either thrown or an unexpected status, so it can become the error
    // message.
    var lastEx: Exception? = null
    for (attempt in 0..3) {
        try {
            val userAgentToUse = SmartNetworkConnector.rotateUserAgent(attempt, userAgent)

            val conResult = networkConnector.openConnectionFollowingRedirects(
                rawUrl = normalizedUrl,
                method = "GET",
                userAgent = userAgentToUse,
                referer = referer.orEmpty(),
                customHeader = customHeader.orEmpty(),
                rangeHeader = "bytes=0-0",
                connectTimeoutMs = 15_000,
                readTimeoutMs = 20_000
            )
            val con = conResult.connection
            finalResolvedUrl = conResult.finalUrl
            var isRateLimited = false
            var wait429 = 1L

            try {
                when (conResult.responseCode) {
                    429, 503 -> {
                        isRateLimited = true
                        // Retry-After is clamped to 1..15 s, so 60 waits 15 s; without it the wait
                        // doubles per attempt, e.g. 4 s on attempt 2.
                        wait429 = if (conResult.retryAfterSeconds > 0L) {
                            conResult.retryAfterSeconds.coerceIn(1L, 15L)
                        } else {
                            (1L shl attempt)
                        }
                    }
                    206 -> {
                        isAcceptRanges = true
                        val contentRange = con.getHeaderField("Content-Range") ?: ""
                        // For "bytes 0-0/12345" this yields 12345; a total of "*" fails to parse,
                        // leaving -1 so the fallback GET runs.
                        val sizePart = contentRange.substringAfter("/", "").trim()
                        val parsed = sizePart.toLongOrNull() ?: -1L
                        if (parsed > 0) contentLength = parsed
                    }
                    in 200..299 -> {
                        contentLength = parseContentLengthHeader(con)
                        isAcceptRanges = con.getHeaderField("Accept-Ranges")?.contains("bytes", ignoreCase = true) == true
                    }
                    // Any other status (404, 500…) is the probe's error unless the plain GET below succeeds.
                    else -> lastEx = IllegalStateException("HTTP ${conResult.responseCode}")
                }
                contentDisposition = parseContentDisposition(con.getHeaderField("Content-Disposition"))
                if (!isRateLimited) break
            } finally {
                con.disconnect()
            }

            // Rate limiting on the last attempt reaches the break without waiting.
            if (isRateLimited && attempt < 3) {
                delay(wait429 * 1000L)
                continue
            }
            break
        } catch (e: Exception) {
            lastEx = e
            // The fourth thrown failure ends the loop with no delay.
            if (attempt < 3) {
                delay((1L shl attempt) * 1000L) // 1s, 2s, 4s
            }
        }
    }

    if (contentLength <= 0L) {
        try {
            val conResult = networkConnector.openConnectionFollowingRedirects(
                rawUrl = normalizedUrl,
                method = "GET",
                userAgent = userAgent,
                referer = referer.orEmpty(),
                customHeader = customHeader.orEmpty(),
                rangeHeader = null,
                connectTimeoutMs = 15_000,
                readTimeoutMs = 20_000
            )
            val con = conResult.connection
            finalResolvedUrl = conResult.finalUrl
            
            try {
                // A non-2xx reply here changes nothing and keeps the earlier probe error.
                if (conResult.responseCode in 200..299) {
                    contentLength = parseContentLengthHeader(con)
                    if (!isAcceptRanges) {
                        isAcceptRanges = con.getHeaderField("Accept-Ranges")?.contains("bytes", ignoreCase = true) == true
                    }
                    if (contentDisposition == null) {
                        contentDisposition = parseContentDisposition(con.getHeaderField("Content-Disposition"))
                    }
                    // Fallback GET succeeded, so we can clear old probe error
                    lastEx = null
                }
            } finally {
                con.disconnect()
            }
        } catch (e: Exception) {
            // A thrown fallback error is kept only when the ranged probe left none.
            if (lastEx == null) lastEx = e
        }
    }

    val realName = if (contentDisposition.isNullOrBlank()) {
        // The requested URL's path is tried before the redirect target's.
        extractFileNameFromUrl(normalizedUrl) ?: extractFileNameFromUrl(finalResolvedUrl)
    } else {
        contentDisposition
    }
    
    // Ranges are only reported for files larger than 64 KiB
    val finalRanges = isAcceptRanges && contentLength > 65536L

    // A found length hides earlier failures, so a probe that succeeded on retry returns no error
    // message.
    if (contentLength <= 0L && lastEx != null) {
        returnedErrorMessage = lastEx.message
    }

    HttpProbeResult(contentLength, finalRanges, realName, finalResolvedUrl, returnedErrorMessage)
}
