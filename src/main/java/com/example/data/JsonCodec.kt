/*
 * Converts chunk progress entries to and from a JSON array string; decodeChunks reads what
 * encodeChunks writes, filling absent fields with defaults and returning an empty list on bad
 * input.
 */
package com.example.data

import org.json.JSONArray
import org.json.JSONObject

object JsonCodec {
    fun encodeChunks(chunks: List<ChunkThreadEntry>): String {
        val arr = JSONArray()
        chunks.forEach { c ->
            val obj = JSONObject().apply {
                put("id", c.id)
                put("startByte", c.startByte)
                put("endByte", c.endByte)
                put("currentByte", c.currentByte)
                put("speedBytes", c.speedBytes)
                put("status", c.status)
            }
            arr.put(obj)
        }
        return arr.toString()
    }

    fun decodeChunks(json: String): List<ChunkThreadEntry> {
        // Blank input gives an empty list without parsing.
        if (json.isBlank()) return listOf()
        return try {
            val arr = JSONArray(json)
            (0 until arr.length()).map { i ->
                val obj = arr.getJSONObject(i)
                // Missing fields fall back to defaults; for example, the third object without "id"
                // gets id 3.
                ChunkThreadEntry(
                    id = obj.optInt("id", i + 1),
                    startByte = obj.optLong("startByte", 0),
                    endByte = obj.optLong("endByte", 100),
                    currentByte = obj.optLong("currentByte", 0),
                    speedBytes = obj.optLong("speedBytes", 0),
                    status = obj.optString("status", "Aktif")
                )
            }
        } catch (e: Exception) {
            // Any parse error, such as a non-object element, discards the whole list rather than
            // just that entry.
            listOf()
        }
    }
}
