/*
 * Builds the byte frames written to a Square Golf launch monitor over BLE, decodes its ball-metric
 * notifications into BallMetrics, and turns those metrics into a GSPro shot JSON object. Every
 * command builder formats a hex string, masks the sequence number to one byte, and converts the
 * string with hexToBytes. A parsed BallMetrics is the input to both DupShotGuard and
 * toGsproShotJson.
 */
package com.welviren.teelocal.ble

import java.util.Locale
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

object SquareGolfProtocol {
    // ---------------------------------------------------------------------
    // Square Golf BLE UUIDs
    // ---------------------------------------------------------------------
    val COMMAND_CHAR_UUID: UUID = UUID.fromString("86602101-6b7e-439a-bdd1-489a3213e9bb")
    val NOTIFY_CHAR_UUID: UUID = UUID.fromString("86602102-6b7e-439a-bdd1-489a3213e9bb")
    /**
     * Standard Bluetooth Battery Level characteristic (0x2A19).
     */
    val BATTERY_CHAR_UUID: UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")
    /**
     * Standard Client Characteristic Configuration descriptor (0x2902), written to turn on
     * notifications.
     */
    val CLIENT_CHARACTERISTIC_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    // ---------------------------------------------------------------------
    // BLE command packets
    // Frame layout: [0x11][CMD][SEQ][payload...]
    // ---------------------------------------------------------------------
    const val DEACTIVATE = 0
    /**
     * These three values fill the mode nibble of detectBallCmd.
     */
    const val ACTIVATE = 1
    const val ACTIVATE_ALIGNMENT = 2

    /**
     * These fill the spin nibble of detectBallCmd.
     */
    const val SPIN_STANDARD = 0
    const val SPIN_ADVANCED = 1

    /**
     * These fill the handedness nibble of clubCmd.
     */
    const val RIGHT_HANDED = 0
    const val LEFT_HANDED = 1

    /**
     * The frame is 16 hex digits, so 8 bytes. With seq 300, masking gives 0x2c, so the frame is 11
     * 83 2c 00 00 00 00 00.
     */
    fun heartbeatCmd(seq: Int): ByteArray =
        hexToBytes(String.format("1183%02x0000000000", seq and 0xFF))

    /**
     * Mode and spinMode are each written with %d as one hex nibble, so they must be 0 to 9. For
     * example, seq 5 with ACTIVATE and SPIN_ADVANCED gives 11 81 05 01 11 00 00 00 00.
     */
    fun detectBallCmd(seq: Int, mode: Int, spinMode: Int): ByteArray =
        hexToBytes(String.format("1181%02x0%d1%d00000000", seq and 0xFF, mode, spinMode))

    /**
     * clubHex must be exactly four hex digits, as in CLUB_CODES, to keep the frame at 9 bytes.
     */
    fun clubCmd(seq: Int, clubHex: String, handedness: Int): ByteArray =
        hexToBytes(String.format("1182%02x%s0%d000000", seq and 0xFF, clubHex, handedness))

    /**
     * Command 0x87: club metrics request.
     */
    fun requestClubMetricsCmd(seq: Int): ByteArray =
        hexToBytes(String.format("1187%02x000000000000", seq and 0xFF))

    /**
     * Reads two characters per byte, high nibble first, so "1183" gives [0x11, 0x83]. The output
     * length is s.length / 2, so a trailing odd character is dropped.
     */
    fun hexToBytes(s: String): ByteArray {
        val out = ByteArray(s.length / 2)
        var i = 0
        while (i < out.size) {
            out[i] = ((Character.digit(s[i * 2], 16) shl 4) +
                Character.digit(s[i * 2 + 1], 16)).toByte()
            i++
        }
        return out
    }

    /**
     * The fields are var because parseBallMetrics corrects the sign, derives values and clears
     * flags after construction. Each *Ok flag marks whether the value beside it was reported.
     */
    data class BallMetrics(
        var speedMps: Double,
        var speedOk: Boolean,
        var vla: Double,
        var hla: Double,
        var totalSpin: Double,
        var totalOk: Boolean,
        var spinAxis: Double,
        var axisOk: Boolean,
        var backSpin: Double,
        var backOk: Boolean,
        var sideSpin: Double,
        var sideOk: Boolean,
    )

    fun parseBallMetrics(data: ByteArray, isOmni: Boolean): BallMetrics? {
        /**
         * The highest field read is the side spin pair at offsets 15 and 16.
         */
        if (data.size < 17) return null

        // Signed 16-bit little-endian value; 0x8000 marks a missing value.
        fun i16le(offset: Int): Pair<Int, Boolean> {
            // Each byte is masked with 0xFF before shifting so sign extension cannot corrupt the
            // result. For example, bytes 2C 01 give 300, so speedMps is 3.00.
            val v = (
                (data[offset + 1].toInt() and 0xFF shl 8) or
                    (data[offset].toInt() and 0xFF)
            ).toShort()
            return if (v == Short.MIN_VALUE) Pair(0, false) else Pair(v.toInt(), true)
        }

        val (speedRaw, speedOk) = i16le(3)
        /**
         * VLA and HLA have no presence flag, so a missing value becomes 0.
         */
        val (vlaRaw, _) = i16le(5)
        val (hlaRaw, _) = i16le(7)
        val (totalSpinRaw, totalOk) = i16le(9)
        val (spinAxisRaw, axisOk) = i16le(11)
        val (backSpinRaw, backOk) = i16le(13)
        val (sideSpinRaw, sideOk) = i16le(15)

        val m = BallMetrics(
            speedMps = speedRaw / 100.0,
            speedOk = speedOk,
            vla = vlaRaw / 100.0,
            hla = hlaRaw / 100.0,
            totalSpin = totalSpinRaw.toDouble(),
            totalOk = totalOk,
            spinAxis = spinAxisRaw / 100.0,
            axisOk = axisOk,
            backSpin = backSpinRaw.toDouble(),
            backOk = backOk,
            sideSpin = sideSpinRaw.toDouble(),
            sideOk = sideOk,
        )

        /**
         * Runs before derivation, so a negative reported back spin also makes any derived side
         * spin use the negated total.
         */
        if (m.backSpin < 0) m.totalSpin = -m.totalSpin

        // Derive back/side spin from total spin and spin axis when they
        // are not reported.
        if (m.totalOk && m.axisOk) {
            val axisRad = m.spinAxis * PI / 180.0
            if (!m.backOk) m.backSpin = m.totalSpin * cos(axisRad)
            if (!m.sideOk) m.sideSpin = m.totalSpin * sin(axisRad)
        }

        /**
         * Omni flag bits can only clear presence flags, never set them. The metric values
         * themselves are left unchanged.
         */
        if (isOmni) {
            val flags = data[2].toInt() and 0xFF
            m.speedOk = m.speedOk && (flags and 0x01) != 0
            m.totalOk = m.totalOk && (flags and 0x02) != 0
            m.axisOk = m.axisOk && (flags and 0x04) != 0
            m.backOk = m.backOk && (flags and 0x10) != 0
            m.sideOk = m.sideOk && (flags and 0x20) != 0
        }

        return m
    }

    // ---------------------------------------------------------------------
    // GSPro shot JSON
    // ---------------------------------------------------------------------
    @Throws(JSONException::class)
    fun toGsproShotJson(m: BallMetrics, shotNumber: Int): JSONObject {
        // Converts m/s to mph, so 50 m/s gives about 111.85 mph. The *Ok flags are not consulted
        // here, so missing values are sent as 0 or as derived values.
        val mphFactor = 2.23694
        return JSONObject()
            .put("DeviceID", "CustomLaunchMonitor")
            .put("Units", "Yards")
            .put("APIversion", "1")
            .put("ShotNumber", shotNumber)
            .put(
                "ShotDataOptions",
                JSONObject()
                    .put("ContainsBallData", true)
                    .put("ContainsClubData", false),
            )
            .put(
                "BallData",
                JSONObject()
                    .put("Speed", m.speedMps * mphFactor)
                    .put("SpinAxis", -m.spinAxis)
                    .put("TotalSpin", m.totalSpin.roundToInt())
                    .put("BackSpin", m.backSpin.roundToInt())
                    .put("SideSpin", -m.sideSpin.roundToInt())
                    .put("HLA", m.hla)
                    .put("VLA", m.vla),
            )
    }

    // ---------------------------------------------------------------------
    // Device helpers
    // ---------------------------------------------------------------------
    fun isLikelySquareGolfName(name: String?): Boolean {
        // Null, empty or whitespace-only names are rejected.
        if (name.isNullOrBlank()) return false
        val n = name.lowercase(Locale.ROOT)
        return n.contains("square") || n.startsWith("sgo")
    }

    /**
     * Treats a shot as a duplicate if it matches the previous one within
     * [windowMs].
     */
    class DupShotGuard(private val windowMs: Long = 3_000L) {
        /**
         * Holds the last signature and time between calls, so one instance has to see every shot
         * in order.
         */
        private var lastSig: String? = null
        private var lastAtMs: Long = 0

        fun isDuplicate(m: BallMetrics): Boolean {
            // Uses two-decimal rounding, so values that differ by less than about 0.005 produce
            // the same signature.
            fun q(v: Double) = String.format("%.2f", v)
            val sig = listOf(m.speedMps, m.vla, m.hla, m.backSpin, m.sideSpin)
                .joinToString("|") { q(it) }
            val now = System.currentTimeMillis()
            val dup = sig == lastSig && (now - lastAtMs) < windowMs
            // Updated even when a shot is a duplicate, so identical shots arriving every 2 s are
            // all treated as duplicates after the first.
            lastSig = sig
            lastAtMs = now
            return dup
        }
    }

    const val OMNI_MANUFACTURER_DATA_HEX = "3033303041"

    // Club codes
    val CLUB_CODES: Map<String, String> = mapOf(
        "DR" to "0204",
        "W2" to "0305", "W3" to "0305",
        "W4" to "0505", "W5" to "0505",
        "W6" to "0705", "W7" to "0705",
        "H2" to "0305", "H3" to "0305",
        "H4" to "0305", "H5" to "0305",
        "H6" to "0505", "H7" to "0406",
        "I1" to "0305", "I2" to "0305",
        "I3" to "0505", "I4" to "0406",
        "I5" to "0506", "I6" to "0606",
        "I7" to "0706", "I8" to "0806",
        "I9" to "0906", "PW" to "0a06",
        "AW" to "0b06", "GW" to "0b06",
        "SW" to "0c06", "LW" to "0c06",
        "PT" to "0107",
    )
}
