/*
 * Checks R10Protocol's message layer: framing a message with length and CRC inside COBS, cutting
 * frames into header-prefixed chunks, and reassembling notifications into frames. It also covers
 * parsing a shot out of the nested protobuf, turning metrics into the shot JSON the page takes,
 * and matching device names. The tests use only the public helpers, so the framing and chunking
 * rules asserted here are the ones the connection test relies on.
 */
package com.welviren.teelocal.ble.r10mock

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class R10ProtocolTest {
    private fun hex(s: String) = R10Protocol.hex(s)

    @Test
    fun frameCarriesLengthAndCrcAndDecodesBack() {
        // This is a 10-byte message: opcode b313 plus eight ones.
        val framed = R10Protocol.frameMessage(hex("b313") + ByteArray(8) { 1 })
        // A zero byte marks each end of a framed message, since COBS leaves none inside.
        assertEquals(0, framed.first().toInt())
        assertEquals(0, framed.last().toInt())
        val frame = R10Cobs.decode(framed.copyOfRange(1, framed.size - 1))
        // The length is little-endian and counts itself, the message and the CRC: 2 + 10 + 2 = 14,
        // written 0e00.
        assertArrayEquals(hex("0e00"), frame.copyOfRange(0, 2))
        val decoded = R10Protocol.decodeFrame(frame)!!
        assertEquals("b313", decoded.opcodeHex)
        assertTrue(decoded.crcOk)

        // Index 4 is a body byte after the length and the opcode. Changing it breaks the CRC while
        // leaving the frame decodable.
        frame[4] = 9
        assertFalse(R10Protocol.decodeFrame(frame)!!.crcOk)
        // Five bytes are too short for length, opcode and CRC, so decoding returns null.
        assertNull(R10Protocol.decodeFrame(frame.copyOfRange(0, 5)))
    }

    @Test
    fun chunksAreAtMostTwentyBytesEachWithTheHeader() {
        val chunks = R10Protocol.chunkForWrite(ByteArray(45) { 5 }, 0x33)
        // Each chunk spends one byte on the header, leaving 19 for data. The 45 bytes split as 19
        // + 19 + 7, giving chunk sizes 20, 20 and 8.
        assertEquals(listOf(20, 20, 8), chunks.map { it.size })
        assertTrue(chunks.all { it[0] == 0x33.toByte() })
        // An empty frame still produces one chunk holding just the header.
        assertArrayEquals(byteArrayOf(0x33), R10Protocol.chunkForWrite(ByteArray(0), 0x33).single())
    }

    @Test
    fun reassemblerWaitsForTheHandshakeAndALeadingZeroDropsAPartialFrame() {
        val framed = R10Protocol.frameMessage(hex("b4130102"))
        val chunks = R10Protocol.chunkForWrite(framed, 1)
        val reassembler = R10Protocol.FrameReassembler()
        // Chunks that arrive before the handshake completes are dropped, and so are empty chunks.
        assertNull(reassembler.onChunk(chunks.single(), handshakeComplete = false))
        assertNull(reassembler.onChunk(ByteArray(0), handshakeComplete = true))
        // A frame cut off mid-stream, then a whole one in two chunks.
        assertNull(reassembler.onChunk(byteArrayOf(1) + framed.copyOfRange(0, 4), true))
        // A new leading zero discards the partial frame and starts over, so the next chunk
        // completes a clean frame.
        assertNull(reassembler.onChunk(byteArrayOf(1) + framed.copyOfRange(0, 3), true))
        val frame = reassembler.onChunk(byteArrayOf(1) + framed.copyOfRange(3, framed.size), true)!!
        assertEquals("b413", R10Protocol.decodeFrame(frame)!!.opcodeHex)
    }

    @Test
    fun shotParsingReadsFixed32MetricsAndRejectsOtherShapes() {
        // Wraps the metrics in the same 30, 3, 1001, 2 nesting as a device shot, with shot id 4.
        fun shot(metrics: R10Protobuf.Writer.() -> Unit) = R10Protobuf.build {
            message(30) { message(3) { message(1001) { message(2) { uint32(1, 4); message(3, metrics) } } } }
        }
        // Speed is field 3 as fixed32. The spin in field 5 is written as a varint, is ignored, and
        // reads as zero.
        val parsed = R10Protocol.parseIncomingShot(shot { float(3, 60f); uint32(5, 3000) })!!
        assertEquals(4, parsed.shotId)
        assertEquals(60f, parsed.ballSpeedMs)
        assertEquals(0f, parsed.totalSpin) // not fixed32
        assertEquals(0f, parsed.launchAngle) // absent
        // A field 30 without the inner path, or a field 30 written as a varint, gives null rather
        // than a shot.
        assertNull(R10Protocol.parseIncomingShot(R10Protobuf.build { message(30) { message(4) {} } }))
        assertNull(R10Protocol.parseIncomingShot(R10Protobuf.build { uint32(30, 1) }))
    }

    @Test
    fun shotJsonSplitsTotalSpinByTheAxisInMph() {
        // The metrics are shot 1, 70 m/s, 12° launch, -2° horizontal, 10° axis and 3000 rpm. The
        // last argument, 3, is the shot number placed in the JSON.
        val json = R10Protocol.toGsproShotJson(R10Protocol.BallMetrics(1, 70f, 12f, -2f, 10f, 3000f), 3)
        val ball = json.getJSONObject("BallData")
        // 70 m/s × 2.23694 gives 156.5858 mph.
        assertEquals(156.5858, ball.getDouble("Speed"), 1e-3)
        // The axis comes out with its sign flipped, as -10.
        assertEquals(-10.0, ball.getDouble("SpinAxis"), 0.0)
        assertEquals(3000, ball.getInt("TotalSpin"))
        // Back spin is 3000 × cos 10° ≈ 2954.4 and side spin is 3000 × sin 10° ≈ 520.9, rounded to
        // 2954 and 521.
        assertEquals(2954, ball.getInt("BackSpin"))
        assertEquals(521, ball.getInt("SideSpin"))
        assertEquals(-2.0, ball.getDouble("HLA"), 0.0)
        assertEquals(12.0, ball.getDouble("VLA"), 0.0)
        assertEquals(3, json.getInt("ShotNumber"))
    }

    @Test
    fun r10NamesMatchWithoutCase() {
        assertTrue(R10Protocol.isLikelyR10Name("Approach R10"))
        // Matching ignores case and finds r10 anywhere in the name. A null name never matches.
        assertTrue(R10Protocol.isLikelyR10Name("xr10y"))
        assertFalse(R10Protocol.isLikelyR10Name("SquareGolf"))
        assertFalse(R10Protocol.isLikelyR10Name(null))
    }
}
