/*
 * Checks JsonStreamUtil.extractJsonObjects, which pulls complete JSON objects out of a text buffer
 * and returns them with the unconsumed tail. A stream reader keeps that tail and appends the next
 * read to it.
 */
package com.welviren.teelocal.net

import org.junit.Assert.assertEquals
import org.junit.Test

class JsonStreamUtilTest {
    /**
     * Converts each object to its string form so the results compare as plain values.
     */
    private fun split(buffer: String): Pair<List<String>, String> =
        JsonStreamUtil.extractJsonObjects(buffer).let { (objects, rest) -> objects.map { it.toString() } to rest }

    @Test
    fun splitsConcatenatedObjectsAndKeepsAnIncompleteTail() {
        assertEquals(
            listOf("{\"a\":1}", "{\"b\":{\"c\":2}}") to "{\"d\":",
            split(" {\"a\":1}\n{\"b\":{\"c\":2}}  {\"d\":"),
        )
        // Whitespace alone is consumed, leaving an empty tail.
        assertEquals(emptyList<String>() to "", split(" \r\n"))
    }

    @Test
    fun bracesAndEscapedQuotesInsideStringsDoNotCount() {
        // The first string holds }{ and an escaped quote, and the second holds an escaped
        // backslash. Neither ends an object early.
        val (objects, rest) = JsonStreamUtil.extractJsonObjects("{\"t\":\"}{\\\"\"}{\"t\":\"\\\\\"}")
        assertEquals(listOf("}{\"", "\\"), objects.map { it.getString("t") })
        assertEquals("", rest)
    }

    @Test
    fun aMalformedObjectIsDroppedAndTextThatIsNoObjectIsSkipped() {
        // The bad object is dropped and scanning resumes at the next brace. Stray text such as x
        // between objects is skipped.
        assertEquals(listOf("{\"ok\":1}") to "", split("{bad json}{\"ok\":1}"))
        assertEquals(listOf("{\"a\":1}", "{\"b\":2}") to "", split("{\"a\":1}x{\"b\":2}"))
    }
}
