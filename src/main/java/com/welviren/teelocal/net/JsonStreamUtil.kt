package com.welviren.teelocal.net

import org.json.JSONObject

/**
 * Minimal utility for extracting one or more top-level JSON objects from a stream
 * buffer that may contain partial or concatenated JSON.
 */
object JsonStreamUtil {

    /**
     * Tries to extract as many complete JSON objects as possible from [buffer].
     * Returns the parsed objects and any leftover partial text that should be kept
     * for the next call.
     */
    fun extractJsonObjects(buffer: String): Pair<List<JSONObject>, String> {
        val results = mutableListOf<JSONObject>()
        var index = 0
        val len = buffer.length

        while (true) {
            // Skip whitespace
            while (index < len && buffer[index].isWhitespace()) index++
            if (index >= len) break

            // Must start with {
            if (buffer[index] != '{') {
                // Text that does not start an object is skipped, so later objects are still parsed.
                index++
                continue
            }

            var depth = 0
            var inString = false
            var escape = false
            val start = index

            while (index < len) {
                val ch = buffer[index]

                if (inString) {
                    // The character right after a backslash is taken as is, so an escaped quote
                    // does not end the string.
                    if (escape) {
                        escape = false
                    } else if (ch == '\\') {
                        escape = true
                    } else if (ch == '"') {
                        inString = false
                    }
                } else {
                    // Braces are counted only outside strings, so a '{' or '}' inside a value does
                    // not change the depth.
                    when (ch) {
                        '"' -> inString = true
                        '{' -> depth++
                        '}' -> {
                            depth--
                            if (depth == 0) {
                                index++
                                val jsonStr = buffer.substring(start, index)
                                // A malformed object is dropped. The index has already moved past
                                // it, so it is not returned as leftover either.
                                try {
                                    results.add(JSONObject(jsonStr))
                                } catch (_: Exception) {
                                    // Malformed; skip but continue
                                }
                                break
                            }
                        }
                    }
                }
                index++
            }

            // Depth is nonzero only when the input ran out mid-object. Rewinding returns the
            // partial object whole. For example, {"a":1}{"b" yields one object and the leftover
            // {"b".
            if (depth != 0) {
                // Incomplete object; keep it for when more data arrives
                index = start
                break
            }
        }

        val remaining = buffer.substring(index)
        return Pair(results, remaining)
    }
}
