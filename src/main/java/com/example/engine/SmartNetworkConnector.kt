/*
 * Opens HTTP(S) connections that keep working when DNS fails or a link is dead.
 * openConnectionFollowingRedirects normalizes the URL, follows redirects by hand while carrying
 * cookies, and on failure looks for a copy of the file on archive.org, which it remembers in
 * rescuedMirrorCache. Each hop goes through openSingleHopWithFallback. It tries cached IPs, then
 * the system resolver, then each internet-capable Android network, then addresses from
 * DNS-over-HTTPS or raw UDP/TCP DNS, dialling an IP while keeping the real host for Host, SNI and
 * certificate checks. Every tier proves itself by reading the response code, so an exception moves
 * on to the next tier, but any HTTP status ends the search. Resolved addresses are shared across
 * calls and threads in dohIpCache, and the property read by localEndpoint points the fixed
 * resolver and archive.org addresses at one local host:port.
 */
package com.example.engine

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * Holds two per-instance caches, so separate instances share neither resolved IPs nor rescued
 * mirrors; appContext is used only to reach ConnectivityManager.
 */
class SmartNetworkConnector(private val appContext: Context) {

    companion object {
        /**
         * Tried in this order by resolveHostIpsResilient, which stops at the first endpoint that
         * yields any address. Each entry is dialled by IP, with its named host sent as Host, SNI
         * and certificate name, and its path gets name and type=A query parameters.
         */
        private val dohEndpoints = listOf(
            DohEndpointConfig("1.1.1.1", "cloudflare-dns.com", "/dns-query"),
            DohEndpointConfig("8.8.8.8", "dns.google", "/resolve"),
            DohEndpointConfig("1.0.0.1", "cloudflare-dns.com", "/dns-query"),
            DohEndpointConfig("8.8.4.4", "dns.google", "/resolve")
        )

        /**
         * Used only when no DoH endpoint answers, in this order, each asked over UDP and then TCP;
         * a localEndpoint setting replaces the whole list.
         */
        private val rawDnsServers = listOf(
            InetSocketAddress("1.1.1.1", 53),
            InetSocketAddress("8.8.8.8", 53),
            InetSocketAddress("208.67.222.222", 443),
            InetSocketAddress("9.9.9.9", 53)
        )

        /**
         * Indexed by rotateUserAgent with attempt modulo the pool size of four.
         */
        private val USER_AGENT_POOL = listOf(
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/121.0.0.0 Safari/537.36 Edg/121.0.0.0",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:122.0) Gecko/20100101 Firefox/122.0",
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
        )

        /**
         * Attempt 0 or below keeps the caller's agent after the weak-agent check. Attempt 1 picks
         * index 1, attempt 4 wraps to index 0 and attempt 5 back to 1, so retries cycle through
         * the pool.
         */
        fun rotateUserAgent(attempt: Int, baseUa: String = DEFAULT_BROWSER_USER_AGENT): String {
            if (attempt <= 0) return resolveEffectiveUserAgent(baseUa)
            val index = attempt % USER_AGENT_POOL.size
            return USER_AGENT_POOL[index]
        }

        fun normalizeUrl(rawInput: String): String {
            val cleaned = rawInput
                .trim()
                .replace("\r", "")
                .replace("\n", "")
                .replace("\t", "")

            val embeddedMatch = Regex("https?://[^\\s\"'<>]+", RegexOption.IGNORE_CASE)
                .find(cleaned)
                ?.value
            val candidate = embeddedMatch ?: cleaned

            return candidate.replace(" ", "%20")
        }

        /**
         * A blank agent, or one starting with Aria2/ or AriaNg in any case, is swapped for
         * DEFAULT_BROWSER_USER_AGENT; any other agent is returned trimmed.
         */
        fun resolveEffectiveUserAgent(configuredUa: String): String {
            val trimmed = configuredUa.trim()
            val isWeakAgent = trimmed.isBlank() ||
                trimmed.startsWith("Aria2/", ignoreCase = true) ||
                trimmed.startsWith("AriaNg", ignoreCase = true)
            return if (isWeakAgent) DEFAULT_BROWSER_USER_AGENT else trimmed
        }

        /**
         * Setting: the system property "aria.net.localEndpoint" ("host:port" on this machine). When it
         * is set, the fixed DoH and DNS addresses and archive.org are all dialled there instead (DoH
         * and archive.org over plain HTTP), so tests and offline runs never leave the machine.
         */
        internal fun localEndpoint(): String? = System.getProperty("aria.net.localEndpoint")?.takeIf { it.isNotBlank() }

        /**
         * Same string as the first USER_AGENT_POOL entry; also sent as the agent of every DoH
         * query.
         */
        const val DEFAULT_BROWSER_USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
    }

    /**
     * Maps a host name to public IPv4 strings from DoH or raw DNS. It is written only with
     * non-empty lists and nothing in this class removes entries, so a host's cached IPs are tried
     * first on every later hop.
     */
    private val dohIpCache = ConcurrentHashMap<String, List<String>>()
    /**
     * Maps a normalized original URL to the archive.org URL found to serve it; a hit sends later
     * opens and getEffectiveMirrorUrl straight to the mirror.
     */
    private val rescuedMirrorCache = ConcurrentHashMap<String, String>()

    /**
     * Reports the URL a download will actually hit, without any network access: the cached mirror
     * if one exists, otherwise the normalized input.
     */
    fun getEffectiveMirrorUrl(rawUrl: String): String {
        val normalized = normalizeUrl(rawUrl)
        return rescuedMirrorCache[normalized] ?: normalized
    }

    fun openConnectionFollowingRedirects(
        rawUrl: String,
        method: String,
        userAgent: String,
        referer: String = "",
        customHeader: String = "",
        rangeHeader: String? = null,
        connectTimeoutMs: Int = 15000,
        readTimeoutMs: Int = 30000,
        allowMirrorRescue: Boolean = true
    ): ConnectedHttpStream {
        // The cache is keyed by the normalized input, never by the mirror, so every later call for
        // the same link lands on the rescued URL.
        val normalizedInput = normalizeUrl(rawUrl)
        val preciseUrlToOpen = rescuedMirrorCache[normalizedInput] ?: normalizedInput

        // Only exceptions trigger a rescue. openRedirectsInternal returns HTTP error statuses such
        // as 404 as a normal ConnectedHttpStream, so those reach the caller unchanged.
        return try {
            openRedirectsInternal(
                rawUrl = preciseUrlToOpen,
                method = method,
                userAgent = userAgent,
                referer = referer,
                customHeader = customHeader,
                rangeHeader = rangeHeader,
                connectTimeoutMs = connectTimeoutMs,
                readTimeoutMs = readTimeoutMs
            )
        } catch (primaryError: Exception) {
            // With rescue disabled, any failure passes through untouched.
            if (!allowMirrorRescue) {
                throw primaryError
            }

            // resolveWorkingMirrorUrl returns a cached mirror at once. That mirror was the URL
            // just tried, so the equality test below rethrows instead of failing on it twice.
            val mirrorUrl = resolveWorkingMirrorUrl(normalizedInput, userAgent)
            // When no different mirror exists, the caller sees the original exception, not the
            // outcome of the mirror search.
            if (mirrorUrl.isNullOrBlank() || mirrorUrl == preciseUrlToOpen) {
                throw primaryError
            }

            // Stored before the retry, so the mapping stays even if the second open throws; that
            // exception then reaches the caller unwrapped.
            rescuedMirrorCache[normalizedInput] = mirrorUrl
            openRedirectsInternal(
                rawUrl = mirrorUrl,
                method = method,
                userAgent = userAgent,
                referer = referer,
                customHeader = customHeader,
                rangeHeader = rangeHeader,
                connectTimeoutMs = connectTimeoutMs,
                readTimeoutMs = readTimeoutMs
            )
        }
    }

    /** The engine's single-connection form of [openConnectionFollowingRedirects]; Range only when [useRangeHeader]. */
    fun openConnection(
        urlObj: URL,
        method: String,
        userAgent: String,
        referer: String = "",
        customHeader: String = "",
        useRangeHeader: Boolean,
        rangeHeader: String? = null,
        connectTimeoutMs: Int,
        readTimeoutMs: Int
    ): HttpURLConnection = openConnectionFollowingRedirects(
        urlObj.toString(), method, userAgent, referer, customHeader, rangeHeader.takeIf { useRangeHeader }, connectTimeoutMs, readTimeoutMs
    ).connection

    /**
     * Opens one openSingleHopWithFallback per hop and returns the first non-redirect response with
     * its final URL and Retry-After seconds. Method, Range and the accumulated cookie header are
     * resent on every hop.
     */
    private fun openRedirectsInternal(
        rawUrl: String,
        method: String,
        userAgent: String,
        referer: String,
        customHeader: String,
        rangeHeader: String?,
        connectTimeoutMs: Int,
        readTimeoutMs: Int
    ): ConnectedHttpStream {
        // With the local endpoint set, archive.org is dialled on this machine.
        var currentUrl = localEndpoint()?.let { rawUrl.replace("https://archive.org/", "http://$it/") } ?: rawUrl
        var currentMethod = method
        var redirectCount = 0
        // Resolved once, so every hop sends the same agent.
        val effectiveUa = resolveEffectiveUserAgent(userAgent)

        // Starts as the caller's extra header lines and grows with cookies from each redirect, so
        // a cookie set before a redirect is sent on the next hop.
        var customCookiesAcc = customHeader

        // At most ten hops are opened; if the tenth is still a redirect, the loop ends and throws.
        while (redirectCount < 10) {
            val conn = openSingleHopWithFallback(
                targetUrl = currentUrl,
                method = currentMethod,
                userAgent = effectiveUa,
                referer = referer,
                customHeader = customCookiesAcc,
                rangeHeader = rangeHeader,
                connectTimeoutMs = connectTimeoutMs,
                readTimeoutMs = readTimeoutMs
            )

            // The hop was already probed, so this reads the stored code; the catch only releases
            // the connection before rethrowing.
            val code = try {
                conn.responseCode
            } catch (e: Exception) {
                conn.disconnect()
                throw e
            }

            // 301, 302, 307 and 308 keep the method and 303 switches to GET; other 3xx codes such
            // as 304 are returned as final responses.
            if (code in listOf(301, 302, 303, 307, 308)) {
                val location = conn.getHeaderField("Location")
                
                // Extract incoming cookies to carry over across redirect bounds
                val incomingCookies = conn.headerFields["Set-Cookie"] ?: conn.headerFields["set-cookie"]
                if (!incomingCookies.isNullOrEmpty()) {
                    // Only the name=value part before the first semicolon is kept: 'sid=abc;
                    // Path=/' and 'lang=en' join into 'sid=abc; lang=en'.
                    val parsedCookies = incomingCookies
                        .mapNotNull { cookieStr -> cookieStr?.substringBefore(";")?.trim() }
                        .filter { it.isNotBlank() }
                        .joinToString("; ")
                    
                    if (parsedCookies.isNotBlank()) {
                        // An existing Cookie line gets the new pairs appended ('Cookie: a=1'
                        // becomes 'Cookie: a=1; sid=abc'). An empty header becomes a lone Cookie
                        // line, and other header text gets a Cookie line added below it.
                        customCookiesAcc = when {
                            customCookiesAcc.contains("Cookie:", ignoreCase = true) -> {
                                // Joined to the Cookie line itself, whatever header lines follow it.
                                customCookiesAcc.lines().joinToString("\n") { if (it.trim().startsWith("Cookie:", ignoreCase = true)) "$it; $parsedCookies" else it }
                            }
                            customCookiesAcc.isBlank() -> "Cookie: $parsedCookies"
                            else -> "$customCookiesAcc\nCookie: $parsedCookies"
                        }
                    }
                }

                // Released before any throw, so a redirect without Location does not leave the
                // connection open; its headers were already read above.
                conn.disconnect()

                if (location.isNullOrBlank()) {
                    throw IllegalStateException("Redirect HTTP $code tanpa header Location")
                }

                val target = URL(URL(currentUrl), location.trim())
                currentUrl = target.toString().replace(" ", "%20")

                // HEAD is kept as HEAD even on 303.
                if (code == 303 && currentMethod != "HEAD") {
                    currentMethod = "GET"
                }

                redirectCount++
                continue
            }

            // Only the delay-seconds form parses; an HTTP-date or a missing header gives -1.
            val retryAfterVal = conn.getHeaderField("Retry-After")?.trim()?.toLongOrNull() ?: -1L

            return ConnectedHttpStream(conn, currentUrl, code, retryAfterVal)
        }

        throw IllegalStateException("Terlalu banyak pengalihan (redirect > 10)")
    }

    /**
     * Guesses archive.org copies from the broken URL's file name: fixed item paths first, then
     * items found by search, each checked with isMirrorCandidateAlive. The first live URL is
     * cached under brokenUrl and returned, and null means nothing answered. Every check is a
     * network request, so a miss can take many of them.
     */
    fun resolveWorkingMirrorUrl(brokenUrl: String, userAgent: String): String? {
        val cachedUrl = rescuedMirrorCache[brokenUrl]
        if (cachedUrl != null) return cachedUrl

        val rawFileName = brokenUrl
            .substringBefore("?")
            .substringBefore("#")
            .substringAfterLast("/")

        // A bad percent escape makes decode throw; the raw segment is then used as it is.
        val fileName = try {
            URLDecoder.decode(rawFileName, "UTF-8")
        } catch (e: Throwable) {
            rawFileName
        }.trim()

        // Without a dot there is no base name to search for, so the rescue gives up with null.
        if (fileName.isBlank() || !fileName.contains(".")) return null

        val baseName = fileName.substringBeforeLast(".")
        // URLEncoder writes spaces as '+', which is a literal plus inside a path, so they are
        // switched to %20.
        val encodedFileName = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20")

        // distinct drops the second entry when baseName is already lower case; the last three
        // entries are fixed item names tried for every file name.
        val directCandidates = listOf(
            "https://archive.org/download/$baseName/$encodedFileName",
            "https://archive.org/download/${baseName.lowercase(Locale.US)}/$encodedFileName",
            "https://archive.org/download/win-10-enterprise-ltsc-2021/$encodedFileName",
            "https://archive.org/download/windows-10-enterprise-ltsc-2021/$encodedFileName",
            "https://archive.org/download/en-us_windows_10_enterprise_ltsc_2021_x64_dvd_d289cf96/$encodedFileName"
        ).distinct()

        for (candidateUrl in directCandidates) {
            if (isMirrorCandidateAlive(candidateUrl, userAgent)) {
                rescuedMirrorCache[brokenUrl] = candidateUrl
                return candidateUrl
            }
        }

        // These are the exact phrase of the full name, the exact phrase of the base name, and the
        // base name with underscores as spaces; for 'win_10.iso' the last is 'win 10'.
        val searchQueries = listOf(
            "\"$fileName\"",
            "\"$baseName\"",
            baseName.replace("_", " ")
        ).distinct()

        // For each identifier, the file is tried under its own name first, then through a metadata
        // lookup that can find it in a subfolder or under a spaced name.
        for (query in searchQueries) {
            val identifiers = queryArchiveOrgIdentifiers(query, userAgent)
            for (identifier in identifiers) {
                val directItemUrl = "https://archive.org/download/$identifier/$encodedFileName"
                if (isMirrorCandidateAlive(directItemUrl, userAgent)) {
                    rescuedMirrorCache[brokenUrl] = directItemUrl
                    return directItemUrl
                }

                val matchedFilePath = findMatchingFileInArchiveMetadata(identifier, fileName, userAgent)
                if (!matchedFilePath.isNullOrBlank()) {
                    // Each path segment is encoded on its own so folder slashes survive: 'iso
                    // dir/My File.iso' becomes 'iso%20dir/My%20File.iso'.
                    val encodedPath = matchedFilePath.split("/").joinToString("/") {
                        URLEncoder.encode(it, "UTF-8").replace("+", "%20")
                    }
                    val metaUrl = "https://archive.org/download/$identifier/$encodedPath"
                    if (isMirrorCandidateAlive(metaUrl, userAgent)) {
                        rescuedMirrorCache[brokenUrl] = metaUrl
                        return metaUrl
                    }
                }
            }
        }

        return null
    }

    /**
     * A one-byte ranged GET proves the file is served without downloading it. Redirects are
     * followed, and any exception or any status outside 200..299 counts as dead.
     */
    private fun isMirrorCandidateAlive(candidateUrl: String, userAgent: String): Boolean {
        return try {
            val stream = openRedirectsInternal(
                rawUrl = candidateUrl,
                method = "GET",
                userAgent = userAgent,
                referer = "https://archive.org/",
                customHeader = "",
                rangeHeader = "bytes=0-0",
                connectTimeoutMs = 10_000,
                readTimeoutMs = 12_000
            )
            try {
                val code = stream.responseCode
                code == HttpURLConnection.HTTP_PARTIAL || code in 200..299
            } finally {
                // Always disconnected, since only the verdict is needed.
                stream.connection.disconnect()
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Asks archive.org's advanced search for at most five identifiers matching query. A non-2xx
     * status, bad JSON or any network error yields an empty list, not an exception.
     */
    private fun queryArchiveOrgIdentifiers(query: String, userAgent: String): List<String> {
        return try {
            val encodedQ = URLEncoder.encode(query, "UTF-8")
            val searchApi = "https://archive.org/advancedsearch.php?q=$encodedQ&fl[]=identifier&rows=5&output=json"
            val stream = openRedirectsInternal(
                rawUrl = searchApi,
                method = "GET",
                userAgent = userAgent,
                referer = "https://archive.org/",
                customHeader = "",
                rangeHeader = null,
                connectTimeoutMs = 10_000,
                readTimeoutMs = 10_000
            )

            try {
                if (stream.responseCode !in 200..299) return emptyList()
                val responseBody = stream.connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val rootJson = JSONObject(responseBody)
                val docs = rootJson.optJSONObject("response")?.optJSONArray("docs")
                if (docs != null) {
                    val result = mutableListOf<String>()
                    for (i in 0 until docs.length()) {
                        // Entries with no identifier or a blank one are skipped.
                        val identifier = docs.optJSONObject(i)?.optString("identifier")?.trim().orEmpty()
                        if (identifier.isNotBlank()) {
                            result.add(identifier)
                        }
                    }
                    result
                } else {
                    emptyList()
                }
            } finally {
                stream.connection.disconnect()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Returns the file's path inside the item as the item stores it, matched without regard to
     * case. Returns null on no match, a bad status or any error.
     */
    private fun findMatchingFileInArchiveMetadata(
        identifier: String,
        targetFileName: String,
        userAgent: String
    ): String? {
        return try {
            val metaApi = "https://archive.org/metadata/$identifier/files"
            val stream = openRedirectsInternal(
                rawUrl = metaApi,
                method = "GET",
                userAgent = userAgent,
                referer = "https://archive.org/",
                customHeader = "",
                rangeHeader = null,
                connectTimeoutMs = 10_000,
                readTimeoutMs = 10_000
            )

            try {
                if (stream.responseCode !in 200..299) return null
                val responseBody = stream.connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val rootJson = JSONObject(responseBody)
                val resultArr = rootJson.optJSONArray("result") ?: return null

                val targetLower = targetFileName.lowercase(Locale.US)
                // 'Win.ISO' gives targetLower 'win.iso' and targetExt '.iso'.
                val targetExt = "." + targetFileName.substringAfterLast(".").lowercase(Locale.US)

                var bestAlternative: String? = null

                for (i in 0 until resultArr.length()) {
                    val fObj = resultArr.optJSONObject(i) ?: continue
                    val name = fObj.optString("name").trim()
                    if (name.isBlank()) continue

                    val nameLower = name.lowercase(Locale.US)
                    // An exact or subfolder match ends the scan at once and beats any alternative
                    // seen earlier.
                    if (nameLower == targetLower) {
                        return name
                    }
                    if (nameLower.endsWith("/$targetLower")) {
                        return name
                    }
                    // Another name stands in only as the requested one with spaces for underscores (as the
                    // search's last query has it); any other file of the item is a different file.
                    if (nameLower.substringAfterLast('/').replace(' ', '_') != targetLower.replace(' ', '_')) continue
                    // Only the first qualifying name is kept, and a .torrent entry is never
                    // chosen.
                    if (bestAlternative == null && nameLower.endsWith(targetExt) && !nameLower.endsWith(".torrent")) {
                        bestAlternative = name
                    }
                }
                // Reached only when no exact match exists; can still be null.
                bestAlternative
            } finally {
                stream.connection.disconnect()
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Tries tiers in order until one returns a response: cached IPs, system DNS, each Android
     * network, then fresh DoH or raw DNS results. Each tier reads responseCode, which sends the
     * request, so only exceptions move on and any HTTP status is accepted. The returned connection
     * has already been answered.
     */
    private fun openSingleHopWithFallback(
        targetUrl: String,
        method: String,
        userAgent: String,
        referer: String,
        customHeader: String,
        rangeHeader: String?,
        connectTimeoutMs: Int,
        readTimeoutMs: Int
    ): HttpURLConnection {
        // A malformed URL throws here, before any tier.
        val urlObj = URL(targetUrl)
        val hostName = urlObj.host

        // 1. Try previously resolved IPs for this host first.
        val cachedIps = dohIpCache[hostName]
        // This tier swallows any Throwable, while the later tiers catch only Exception.
        if (!cachedIps.isNullOrEmpty()) {
            for (ip in cachedIps) {
                try {
                    val fallbackConn = createDirectIpConnection(
                        originalUrl = urlObj,
                        ipAddress = ip,
                        method = method,
                        userAgent = userAgent,
                        referer = referer,
                        customHeader = customHeader,
                        rangeHeader = rangeHeader,
                        connectTimeoutMs = connectTimeoutMs,
                        readTimeoutMs = readTimeoutMs
                    )
                    fallbackConn.responseCode // Probe handshake
                    return fallbackConn
                } catch (e: Throwable) {
                    // Try next cached IP
                }
            }
        }

        // 2. Tier 1: Try default system DNS connection if domain is resolvable
        if (isSystemDnsResolvable(hostName)) {
            try {
                // Uses the system resolver and the default route.
                val conn = urlObj.openConnection() as HttpURLConnection
                configureStandardConnection(conn, urlObj, method, userAgent, referer, customHeader, rangeHeader, connectTimeoutMs, readTimeoutMs)
                
                // Force the connection inside the try block so failures fall through to the next tier
                conn.responseCode 
                return conn
            } catch (e: Exception) {
                // Fallback layer engaged
            }
        }

        // 3. Tier 2: Try each network with internet capability, resolving the host through it
        val candidateNetworks = getCandidateNetworks()
        // The resolved address only decides whether to try; Network.openConnection resolves and
        // routes through that network itself.
        for (net in candidateNetworks) {
            try {
                val addresses = net.getAllByName(hostName)
                // A network whose DNS returns only loopback or wildcard addresses is skipped.
                val validAddress = addresses.firstOrNull { !it.isLoopbackAddress && !it.isAnyLocalAddress }
                if (validAddress != null) {
                    val conn = net.openConnection(urlObj) as HttpURLConnection
                    configureStandardConnection(conn, urlObj, method, userAgent, referer, customHeader, rangeHeader, connectTimeoutMs, readTimeoutMs)
                    
                    // Probe handshake to throw catchable error if dead
                    conn.responseCode 
                    return conn
                }
            } catch (e: Exception) {
                // Try next system network or attempt DoH
            }
        }

        // 4. Tier 3: Resolve via DoH / raw DNS and connect to the IPs directly
        val resolvedIps = resolveHostIpsResilient(hostName)
        if (resolvedIps.isNotEmpty()) {
            // Stored even though resolveHostIpsResilient already cached the list; the first tier
            // of the next hop will try these IPs.
            dohIpCache[hostName] = resolvedIps
            var lastError: Exception? = null
            for (ip in resolvedIps) {
                try {
                    val fallbackConn = createDirectIpConnection(
                        originalUrl = urlObj,
                        ipAddress = ip,
                        method = method,
                        userAgent = userAgent,
                        referer = referer,
                        customHeader = customHeader,
                        rangeHeader = rangeHeader,
                        connectTimeoutMs = connectTimeoutMs,
                        readTimeoutMs = readTimeoutMs
                    )
                    fallbackConn.responseCode // Probe handshake
                    return fallbackConn
                } catch (e: Exception) {
                    lastError = e
                }
            }
            // Every resolved IP failed. The last failure is thrown and earlier ones are lost.
            if (lastError != null) throw lastError
        }

        // Reached when no resolver produced any address.
        throw IllegalStateException("Server \"$hostName\" tidak aktif atau domain telah ditutup (NXDOMAIN).")
    }

    /**
     * Returns false when the name fails to resolve or resolves only to loopback or wildcard
     * addresses, which makes the caller skip the system-DNS tier.
     */
    private fun isSystemDnsResolvable(host: String): Boolean {
        // An IPv4 literal needs no lookup: the sinkhole test below is for names.
        if (host.matches(Regex("^\\d{1,3}(\\.\\d{1,3}){3}$"))) return true
        return try {
            val addresses = InetAddress.getAllByName(host)
            addresses.any { addr -> !addr.isLoopbackAddress && !addr.isAnyLocalAddress && addr.hostAddress != "0.0.0.0" && addr.hostAddress != "127.0.0.1" }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Lists every network whose capabilities include INTERNET. A missing ConnectivityManager or an
     * exception while listing gives an empty list, so the per-network steps are skipped.
     */
    private fun getCandidateNetworks(): List<Network> {
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return emptyList()
        return try {
            cm.allNetworks.filter { net ->
                val caps = cm.getNetworkCapabilities(net)
                caps?.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
            }
        } catch (e: Throwable) {
            emptyList()
        }
    }

    /**
     * Public, so callers can resolve a host ahead of time, and a non-empty cached list is returned
     * without any query. Each DoH endpoint is tried over the default route and then over every
     * internet network, and the first endpoint that gives any address ends the DoH stage.
     */
    fun resolveHostIpsResilient(host: String): List<String> {
        val existing = dohIpCache[host]
        if (!existing.isNullOrEmpty()) return existing

        // Encoded once, since it goes into the query string of every endpoint.
        val encodedHost = URLEncoder.encode(host, "UTF-8")
        val resolvedIps = mutableListOf<String>()

        val candidateNetworks = getCandidateNetworks()

        // 1. Query DoH providers
        for (endpoint in dohEndpoints) {
            // Strategy A: Attempt connection using default system routing
            val defaultDohIps = querySingleDohEndpoint(endpoint, encodedHost, null)
            if (defaultDohIps.isNotEmpty()) {
                resolvedIps.addAll(defaultDohIps)
                break
            }

            // Strategy B: Retry through each candidate network
            var succeeded = false
            for (net in candidateNetworks) {
                val netDohIps = querySingleDohEndpoint(endpoint, encodedHost, net)
                if (netDohIps.isNotEmpty()) {
                    resolvedIps.addAll(netDohIps)
                    succeeded = true
                    break
                }
            }
            if (succeeded) break
        }

        // 2. Fallback: raw DNS lookup over UDP, then TCP, if no DoH provider answered
        if (resolvedIps.isEmpty()) {
            // With localEndpoint 'localhost:5353' the only server is localhost, port 5353. The
            // text after the last colon must parse as an Int, or toInt throws out of this method.
            val dnsServers = localEndpoint()?.let { listOf(InetSocketAddress(it.substringBeforeLast(':'), it.substringAfterLast(':').toInt())) } ?: rawDnsServers
            // UDP then TCP on the same server before moving to the next; the first non-empty
            // answer stops the search.
            for (dnsServer in dnsServers) {
                // Try raw UDP
                val udpIps = queryRawDnsUdp(host, dnsServer)
                if (udpIps.isNotEmpty()) {
                    resolvedIps.addAll(udpIps)
                    break
                }
                // Try raw TCP
                val tcpIps = queryRawDnsTcp(host, dnsServer)
                if (tcpIps.isNotEmpty()) {
                    resolvedIps.addAll(tcpIps)
                    break
                }
            }
        }

        // Duplicates are dropped with order kept. An empty result is not cached, so the next call
        // queries again.
        val distinct = resolvedIps.distinct()
        if (distinct.isNotEmpty()) {
            dohIpCache[host] = distinct
        }
        return distinct
    }

    /**
     * Asks one DoH endpoint for A records, over network when one is given and over the default
     * route otherwise; every failure becomes an empty list.
     */
    private fun querySingleDohEndpoint(
        endpoint: DohEndpointConfig,
        encodedHost: String,
        network: Network?
    ): List<String> {
        return try {
            val urlStr = "${localEndpoint()?.let { "http://$it" } ?: "https://${endpoint.ip}"}${endpoint.path}?name=$encodedHost&type=A"
            val urlObj = URL(urlStr)
            val conn = (network?.openConnection(urlObj) ?: urlObj.openConnection()) as HttpURLConnection

            conn.requestMethod = "GET"
            conn.connectTimeout = 6000
            conn.readTimeout = 6000
            // A redirect gives a non-2xx code, which this method treats as no answer.
            conn.instanceFollowRedirects = false
            // The URL names an IP, so the provider's host name is sent in Host and also drives SNI
            // and the certificate check below.
            conn.setRequestProperty("Host", endpoint.sniHost)
            conn.setRequestProperty("Accept", "application/dns-json")
            conn.setRequestProperty("User-Agent", DEFAULT_BROWSER_USER_AGENT)
            
            if (conn is HttpsURLConnection) {
                conn.sslSocketFactory = HandshakeCompletingSniSocketFactory(
                    HttpsURLConnection.getDefaultSSLSocketFactory(),
                    endpoint.sniHost
                )
                // Checks the certificate against sniHost, not against the IP the URL names.
                conn.hostnameVerifier = HostnameVerifier { _, session ->
                    HttpsURLConnection.getDefaultHostnameVerifier().verify(endpoint.sniHost, session)
                }
            }

            try {
                if (conn.responseCode !in 200..299) return emptyList()
                val jsonResponse = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val jsonObj = JSONObject(jsonResponse)
                val answerArray = jsonObj.optJSONArray("Answer") ?: return emptyList()

                val list = mutableListOf<String>()
                for (i in 0 until answerArray.length()) {
                    val item = answerArray.optJSONObject(i)
                    // Only type 1 (A) answers are taken; CNAME and other records in Answer are
                    // skipped.
                    if (item?.optInt("type") == 1) {
                        val ipData = item.optString("data").trim()
                        if (isValidPublicIpv4(ipData)) {
                            list.add(ipData)
                        }
                    }
                }
                list
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Sends one query and reads one datagram within four seconds; a timeout or any error gives an
     * empty list.
     */
    private fun queryRawDnsUdp(host: String, server: InetSocketAddress): List<String> {
        return try {
            val queryBytes = buildDnsQueryPacket(host)
            DatagramSocket().use { socket ->
                socket.soTimeout = 4000
                val reqPacket = DatagramPacket(queryBytes, queryBytes.size, server)
                socket.send(reqPacket)

                // A reply longer than 512 bytes is cut to fit and parsed only as far as it goes.
                val resBuffer = ByteArray(512)
                val resPacket = DatagramPacket(resBuffer, resBuffer.size)
                socket.receive(resPacket)

                // A reply without this query's transaction ID is not the answer to it.
                if (resPacket.length < 2 || resBuffer[0] != queryBytes[0] || resBuffer[1] != queryBytes[1]) return emptyList()
                parseDnsResponseIps(resBuffer, resPacket.length)
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * DNS over TCP frames each message with a two-byte length, written before the query and read
     * before the reply, with five-second connect and read timeouts.
     */
    private fun queryRawDnsTcp(host: String, server: InetSocketAddress): List<String> {
        return try {
            val queryBytes = buildDnsQueryPacket(host)
            Socket().use { socket ->
                socket.connect(server, 5000)
                socket.soTimeout = 5000

                val output = DataOutputStream(socket.getOutputStream())
                output.writeShort(queryBytes.size)
                output.write(queryBytes)
                output.flush()

                val input = DataInputStream(socket.getInputStream())
                val respLen = input.readUnsignedShort()
                // The size comes from the server's length prefix, so it is at most 65535 bytes.
                val respBuffer = ByteArray(respLen)
                input.readFully(respBuffer)

                parseDnsResponseIps(respBuffer, respLen)
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Builds a 12-byte header followed by one question for domain's A record. 'a.bc.' becomes
     * labels a and bc, written as 1 'a' 2 'bc' 0, then type 1 and class 1.
     */
    private fun buildDnsQueryPacket(domain: String): ByteArray {
        val baos = ByteArrayOutputStream()
        val dos = java.io.DataOutputStream(baos)

        dos.writeShort(java.security.SecureRandom().nextInt(0x10000)) // Transaction ID, random so a reply can be matched to this query
        dos.writeShort(0x0100) // Flags: Standard query, recursion desired
        dos.writeShort(1)      // Questions count
        dos.writeShort(0)      // Answer count
        dos.writeShort(0)      // Authority count
        dos.writeShort(0)      // Additional count

        // Outer dots are trimmed so a trailing root dot does not add an empty label.
        val labels = domain.trim('.').split(".")
        for (label in labels) {
            val labelBytes = label.toByteArray(Charsets.UTF_8)
            dos.writeByte(labelBytes.size)
            dos.write(labelBytes)
        }
        dos.writeByte(0) // Null root label

        dos.writeShort(1) // Type A
        dos.writeShort(1) // Class IN

        return baos.toByteArray()
    }

    /**
     * Reads the header counts, skips each question, then reads each answer's fixed 10 bytes of
     * type, class, TTL and data length. Truncated data stops the scan and keeps the addresses
     * already found.
     */
    private fun parseDnsResponseIps(buf: ByteArray, length: Int): List<String> {
        if (length < 12) return emptyList()

        // RCODE is the low four bits of byte 3; any non-zero code means no addresses.
        val rcode = buf[3].toInt() and 0x0F
        if (rcode != 0) return emptyList() // DNS error response

        // Big-endian 16-bit counts from bytes 4-5 and 6-7.
        val qdCount = ((buf[4].toInt() and 0xFF) shl 8) or (buf[5].toInt() and 0xFF)
        val anCount = ((buf[6].toInt() and 0xFF) shl 8) or (buf[7].toInt() and 0xFF)

        if (anCount <= 0) return emptyList()

        var offset = 12

        // Skip queries
        for (i in 0 until qdCount) {
            offset = skipDnsName(buf, offset, length)
            // Each question name is followed by a two-byte type and a two-byte class.
            offset += 4 // type (2) + class (2)
        }

        val ips = mutableListOf<String>()

        // Read answers
        for (i in 0 until anCount) {
            if (offset >= length) break
            offset = skipDnsName(buf, offset, length)

            if (offset + 10 > length) break

            // Type is at offset, class at +2, TTL at +4 and the data length at +8.
            val type = ((buf[offset].toInt() and 0xFF) shl 8) or (buf[offset + 1].toInt() and 0xFF)
            val rdLength = ((buf[offset + 8].toInt() and 0xFF) shl 8) or (buf[offset + 9].toInt() and 0xFF)

            offset += 10

            if (offset + rdLength > length) break

            if (type == 1 && rdLength == 4) { // Type A and 4 bytes
                val ip = "${buf[offset].toInt() and 0xFF}.${buf[offset + 1].toInt() and 0xFF}.${buf[offset + 2].toInt() and 0xFF}.${buf[offset + 3].toInt() and 0xFF}"
                if (isValidPublicIpv4(ip)) {
                    ips.add(ip)
                }
            }

            // Records that are not A records are skipped by their data length.
            offset += rdLength
        }

        return ips
    }

    /**
     * Returns the offset just past a name. A zero byte ends it, and a byte with its top two bits
     * set starts a two-byte pointer that also ends it, so bytes C0 0C at start give start+2.
     * Running past maxLen returns maxLen.
     */
    private fun skipDnsName(buf: ByteArray, start: Int, maxLen: Int): Int {
        var offset = start
        while (offset < maxLen) {
            val len = buf[offset].toInt() and 0xFF
            if (len == 0) return offset + 1
            if ((len and 0xC0) == 0xC0) {
                // pointer compression: skip 2 bytes
                return offset + 2
            }
            offset += len + 1
        }
        return maxLen
    }

    private fun isValidPublicIpv4(ip: String): Boolean {
        val ipv4Regex = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")
        if (!ip.matches(ipv4Regex)) return false
        if (ip == "0.0.0.0" || ip.startsWith("127.") || ip.startsWith("10.")) return false
        return true
    }

    private fun createDirectIpConnection(
        originalUrl: URL,
        ipAddress: String,
        method: String,
        userAgent: String,
        referer: String,
        customHeader: String,
        rangeHeader: String?,
        connectTimeoutMs: Int,
        readTimeoutMs: Int
    ): HttpURLConnection {
        val originalHost = originalUrl.host
        val portStr = if (originalUrl.port != -1) ":${originalUrl.port}" else ""
        val ipUrlStr = "${originalUrl.protocol}://$ipAddress$portStr${originalUrl.file}"

        val ipUrl = URL(ipUrlStr)
        val conn = ipUrl.openConnection() as HttpURLConnection

        // Given originalUrl so that a blank referer defaults to the host name, not the IP.
        configureStandardConnection(conn, originalUrl, method, userAgent, referer, customHeader, rangeHeader, connectTimeoutMs, readTimeoutMs)

        // Keep the original host for the Host header, SNI and certificate check
        conn.setRequestProperty("Host", if (originalUrl.port != -1) "$originalHost:${originalUrl.port}" else originalHost)

        // The Host line is set after configureStandardConnection, so it replaces any Host line
        // from customHeader.
        if (conn is HttpsURLConnection) {
            conn.sslSocketFactory = HandshakeCompletingSniSocketFactory(
                HttpsURLConnection.getDefaultSSLSocketFactory(),
                originalHost
            )
            // Checks the certificate against the original host, not the IP that was dialled.
            conn.hostnameVerifier = javax.net.ssl.HostnameVerifier { _, session ->
                val defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
                defaultVerifier.verify(originalHost, session)
            }
        }

        return conn
    }

    /**
     * Sets the request shape for every tier: method, timeouts, no automatic redirects or caching,
     * browser-like headers, Referer and an optional Range. Custom header lines go last, so they
     * can replace any header set earlier.
     */
    private fun configureStandardConnection(
        conn: HttpURLConnection,
        originalUrl: URL,
        method: String,
        userAgent: String,
        referer: String,
        customHeader: String,
        rangeHeader: String?,
        connectTimeoutMs: Int,
        readTimeoutMs: Int
    ) {
        conn.requestMethod = method
        conn.connectTimeout = connectTimeoutMs
        conn.readTimeout = readTimeoutMs
        // openRedirectsInternal follows redirects instead, so cookies are carried and every hop
        // gets the same DNS fallbacks.
        conn.instanceFollowRedirects = false
        conn.useCaches = false

        conn.setRequestProperty("User-Agent", userAgent)
        conn.setRequestProperty("Accept", "*/*")
        conn.setRequestProperty("Accept-Language", "en-US,en;q=0.9")
        // Uncompressed bodies keep Content-Length and Range offsets in the file's own bytes.
        conn.setRequestProperty("Accept-Encoding", "identity") // Request uncompressed content
        conn.setRequestProperty("Connection", "keep-alive")

        val cleanRef = if (referer.isBlank()) {
            "${originalUrl.protocol}://${originalUrl.host}/"
        } else {
            referer
        }
        conn.setRequestProperty("Referer", cleanRef)

        if (!rangeHeader.isNullOrBlank()) {
            conn.setRequestProperty("Range", rangeHeader)
        }

        applyCustomHeader(conn, customHeader)
    }

    /**
     * Each 'Name: value' line becomes a request header, split at the first colon so values may
     * contain colons. Lines with no colon, no name or no value are ignored, and a header the
     * connection refuses is skipped without stopping the rest.
     */
    private fun applyCustomHeader(conn: HttpURLConnection, rawHeader: String) {
        if (rawHeader.isBlank()) return
        rawHeader.lines().forEach { line ->
            val colonIndex = line.indexOf(':')
            if (colonIndex > 0) {
                val key = line.substring(0, colonIndex).trim()
                val value = line.substring(colonIndex + 1).trim()
                if (key.isNotBlank() && value.isNotBlank()) {
                    try {
                        conn.setRequestProperty(key, value)
                    } catch (_: Throwable) {
                    }
                }
            }
        }
    }
}
