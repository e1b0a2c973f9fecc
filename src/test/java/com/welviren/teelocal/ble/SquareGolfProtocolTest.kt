/*
 * Checks SquareGolfProtocol without a device: command framing, scaling and derivation of ball
 * metrics, Omni validity flags, the GSPro shot JSON, the duplicate guard and name matching.
 * frame() builds ball-data frames from plain integers. Each case gives its fields in the parser's
 * order: speed, VLA, HLA, total spin, spin axis, back spin, side spin.
 */
package com.welviren.teelocal.ble

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SquareGolfProtocolTest {
    private fun hex(s: String) = SquareGolfProtocol.hexToBytes(s)

    /** A ball-data frame with the given flag byte and signed 16-bit fields from offset 3 on. */
    private fun frame(flags: Int, vararg fields: Int): ByteArray {
        val out = ByteArray(17)
        out[0] = 0x11
        out[2] = flags.toByte()
        // Each field is stored low byte first at offset 3 + 2i, so the seventh field ends at
        // offset 16, the last of the 17 bytes.
        fields.forEachIndexed { i, v -> out[3 + 2 * i] = v.toByte(); out[4 + 2 * i] = (v shr 8).toByte() }
        return out
    }

    /**
     * A field holding 0x8000 marks that value as not reported.
     */
    private val missing = 0x8000

    @Test
    fun commandsAreFramedWithTheSequenceByte() {
        assertArrayEquals(hex("1183050000000000"), SquareGolfProtocol.heartbeatCmd(5))
        // 256 frames as sequence 00, and 511 below as ff: only the low byte of the sequence is
        // sent.
        assertArrayEquals(hex("1183000000000000"), SquareGolfProtocol.heartbeatCmd(256))
        assertArrayEquals(hex("118107011100000000"), SquareGolfProtocol.detectBallCmd(7, 1, 1))
        assertArrayEquals(hex("1182ff0c0601000000"), SquareGolfProtocol.clubCmd(511, "0c06", 1))
        assertArrayEquals(hex("118702000000000000"), SquareGolfProtocol.requestClubMetricsCmd(2))
        // Hex parsing accepts either case and drops a trailing odd digit.
        assertArrayEquals(byteArrayOf(0xAB.toByte()), hex("aBc"))
    }

    @Test
    fun metricsAreScaledAndMissingValuesAreFlagged() {
        // A 16-byte buffer, one byte short of what frame() builds, parses to null.
        assertNull(SquareGolfProtocol.parseBallMetrics(ByteArray(16), false))
        val m = SquareGolfProtocol.parseBallMetrics(frame(0, 4660, -150, 250, missing, 0, 2500, -300), false)!!
        // Speed and both angles are in hundredths: 4660 is 46.60, -150 is -1.5 and 250 is 2.5.
        assertEquals(46.60, m.speedMps, 1e-9)
        assertEquals(-1.5, m.vla, 1e-9)
        assertEquals(2.5, m.hla, 1e-9)
        assertFalse(m.totalOk)
        // Spin values are taken as they are, without scaling.
        assertEquals(2500.0, m.backSpin, 0.0)
        assertEquals(-300.0, m.sideSpin, 0.0)
        assertTrue(m.speedOk && m.axisOk && m.backOk && m.sideOk)
    }

    @Test
    fun unreportedBackAndSideSpinAreDerivedAndANegativeBackSpinFlipsTheTotal() {
        val derived = SquareGolfProtocol.parseBallMetrics(frame(0, 4000, 0, 0, 3000, 3000, missing, missing), false)!!
        // Total 3000 with axis 30.00 gives back = 3000·cos 30° ≈ 2598.08 and side = 3000·sin 30° =
        // 1500.
        assertEquals(2598.08, derived.backSpin, 0.01)
        assertEquals(1500.0, derived.sideSpin, 0.01)

        val negative = SquareGolfProtocol.parseBallMetrics(frame(0, 4000, 0, 0, 3000, 0, -2000, 0), false)!!
        // A back spin of -2000 makes the reported total -3000.
        assertEquals(-3000.0, negative.totalSpin, 0.0)
    }

    @Test
    fun omniFlagsOnlyClearValidity() {
        val fields = intArrayOf(4000, 0, 0, 3000, 1000, missing, 200)
        val plain = SquareGolfProtocol.parseBallMetrics(frame(0, *fields), false)!!
        assertTrue(plain.speedOk && plain.totalOk && plain.axisOk && plain.sideOk)
        // The same fields, parsed as Omni with three flag bits set, keep speed and axis valid but
        // clear total, back and side.
        val omni = SquareGolfProtocol.parseBallMetrics(frame(0x01 or 0x04 or 0x10, *fields), true)!!
        assertTrue(omni.speedOk && omni.axisOk)
        assertFalse(omni.totalOk || omni.backOk || omni.sideOk)
        // Back spin from total 3000 and axis 10.00 is 3000·cos 10° ≈ 2954.4.
        assertEquals(2954.4, omni.backSpin, 0.1) // derived before the flags applied
    }

    @Test
    fun shotJsonFlipsTheAxisAndSideSpinSigns() {
        val m = SquareGolfProtocol.parseBallMetrics(frame(0, 5000, 1250, -320, 2800, 515, 2700, 740), false)!!
        val ball = SquareGolfProtocol.toGsproShotJson(m, 9).getJSONObject("BallData")
        // 50.00 m/s becomes 111.847, that is 50 times 2.23694.
        assertEquals(111.847, ball.getDouble("Speed"), 1e-3)
        // Axis 515 (5.15) and side spin 740 are both sent negated, while back spin and HLA keep
        // their signs.
        assertEquals(-5.15, ball.getDouble("SpinAxis"), 1e-9)
        assertEquals(-740, ball.getInt("SideSpin"))
        assertEquals(2700, ball.getInt("BackSpin"))
        assertEquals(-3.2, ball.getDouble("HLA"), 1e-9)
    }

    @Test
    fun dupShotGuardFlagsTheSameShotOnlyWithinItsWindow() {
        val a = SquareGolfProtocol.parseBallMetrics(frame(0, 4000, 100, 0, 3000, 0, 3000, 0), false)!!
        val b = a.copy(speedMps = 40.5)
        val guard = SquareGolfProtocol.DupShotGuard()
        assertFalse(guard.isDuplicate(a))
        assertTrue(guard.isDuplicate(a.copy()))
        // A shot that differs only in speed, 40.5 against 40, is not a duplicate.
        assertFalse(guard.isDuplicate(b))
        val expired = SquareGolfProtocol.DupShotGuard(windowMs = 0)
        // With a zero-length window, even the same shot twice in a row is accepted.
        assertFalse(expired.isDuplicate(a))
        assertFalse(expired.isDuplicate(a))
    }

    @Test
    fun squareGolfNamesMatch() {
        assertTrue(SquareGolfProtocol.isLikelySquareGolfName("SquareGolf Omni"))
        assertTrue(SquareGolfProtocol.isLikelySquareGolfName("SGO-1234"))
        // A lowercase sgo inside other text does not match.
        assertFalse(SquareGolfProtocol.isLikelySquareGolfName("my sgo"))
        assertFalse(SquareGolfProtocol.isLikelySquareGolfName(" "))
    }
}
