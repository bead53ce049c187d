/*
 * Turns byte counts, speeds and ETAs into short display strings, makes random 16-character
 * lowercase hex ids, hashes bytes with SHA-256, and converts a progress fraction to and from a
 * 256-bit hex bitfield. The builder and the parser share one layout: 64 hex characters, with the
 * high bit of each nibble first. The object holds no state.
 */
package com.example.data

import java.security.MessageDigest
import java.util.Locale
import kotlin.random.Random

object FormatUtils {

    fun formatBytes(bytes: Long): String {
        if (bytes <= 0) return "0 B"
        // Units are binary, and KB uses no decimals, so 1536 bytes gives "2 KB".
        val kb = 1024.0; val mb = kb * 1024.0; val gb = mb * 1024.0
        return when {
            bytes >= gb -> String.format(Locale.US, "%.2f GB", bytes / gb)
            bytes >= mb -> String.format(Locale.US, "%.1f MB", bytes / mb)
            bytes >= kb -> String.format(Locale.US, "%.0f KB", bytes / kb)
            else -> "$bytes B"
        }
    }

    fun formatSpeed(bytesPerSec: Long): String {
        if (bytesPerSec <= 0) return "0 B/s"
        return formatBytes(bytesPerSec) + "/s"
    }

    fun formatEta(seconds: Long): String {
        if (seconds < 0) return "—"
        if (seconds == 0L) return "Selesai"
        // For example, 3725 s splits into 1 h, 2 m and 5 s and shows as "1j 2m", because seconds
        // are dropped once the hours are nonzero.
        val hrs = seconds / 3600L; val mins = (seconds % 3600L) / 60L; val secs = seconds % 60L
        return when {
            hrs > 0 -> "${hrs}j ${mins}m"
            mins > 0 -> "${mins}m ${secs}d"
            else -> "${secs}d"
        }
    }

    /** GID aria2: 16-karakter hex acak */
    fun generateAriaGid(): String {
        val chars = "0123456789abcdef"
        return (1..16).map { chars[Random.nextInt(chars.length)] }.joinToString("")
    }

    fun sha256Hex(input: ByteArray): String {
        val d = MessageDigest.getInstance("SHA-256").digest(input)
        return d.joinToString("") { "%02x".format(it) }
    }

    /**
     * Menghasilkan bitfield aria2 256-piece dalam format hex (64 karakter = 256 bit).
     * Progress menentukan berapa banyak piece bertandai 1.
     */
    fun buildBitfieldHex(progress: Float): String {
        val totalBits = 256
        // The count is truncated, so progress 0.5 gives 128 bits. Values outside 0..1 are clamped
        // to 0 or 256.
        val activeBits = (totalBits * progress).toInt().coerceIn(0, totalBits)
        val bits = BooleanArray(totalBits)
        var marked = 0
        // Sebarkan piece aktif secara merata
        val step: Float = if (activeBits > 0) (totalBits.toFloat() / activeBits).coerceAtLeast(1f) else 999f
        var idx = 0f
        while (marked < activeBits && idx < totalBits) {
            val pos = idx.toInt().coerceIn(0, totalBits - 1)
            bits[pos] = true; marked++
            idx += step
        }
        // Jika belum cukup, isi sisanya
        for (k in 0 until totalBits) {
            if (marked >= activeBits) break
            if (!bits[k]) { bits[k] = true; marked++ }
        }
        // Konversi ke hex: setiap 4 bit jadi 1 nibble = 64 hex char untuk 256 bit
        val sb = StringBuilder(64)
        for (i in 0 until 64) {
            // Bit i*4 becomes the nibble's value 8, so the flags true, false, false, true give
            // "9".
            val nibble = (0 until 4).fold(0) { acc, bitPos ->
                if (bits[i * 4 + bitPos]) acc or (1 shl (3 - bitPos)) else acc
            }
            sb.append(nibble.toString(16))
        }
        return sb.toString()
    }

    /** Parse hex bitfield aria2 jadi daftar Boolean 256 piece */
    fun parseBitfieldToBooleans(hex: String): List<Boolean> {
        // Short input is padded with unset pieces and long input is cut to 64 characters. Any
        // non-hex character reads as 0.
        val cleaned = hex.padEnd(64, '0').take(64)
        val result = ArrayList<Boolean>(256)
        for (c in cleaned) {
            val nibble = c.digitToIntOrNull(16) ?: 0
            for (b in 3 downTo 0) {
                result.add(((nibble shr b) and 1) == 1)
            }
        }
        return result
    }
}
