package com.welviren.teelocal.ble.r10mock

import org.json.JSONObject
import java.util.ArrayList
import java.util.UUID
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * BLE wire constants and helpers for the R10 launch monitor protocol.
 */
object R10Protocol {

    const val HANDSHAKE_RESPONSE_PREFIX = "010000000000000000010000"

    val DEVICE_INFO_SERVICE_UUID: UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb")
    val MODEL_CHARACTERISTIC_UUID: UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb")
    val SERIAL_NUMBER_CHARACTERISTIC_UUID: UUID = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb")
    val FIRMWARE_CHARACTERISTIC_UUID: UUID = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb")

    val BATTERY_SERVICE_UUID: UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
    val BATTERY_CHARACTERISTIC_UUID: UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")

    val CLIENT_CHARACTERISTIC_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    val DEVICE_INTERFACE_SERVICE: UUID = UUID.fromString("6a4e2800-667b-11e3-949a-0800200c9a66")
    val DEVICE_INTERFACE_NOTIFIER: UUID = UUID.fromString("6a4e2812-667b-11e3-949a-0800200c9a66")
    val DEVICE_INTERFACE_WRITER: UUID = UUID.fromString("6a4e2822-667b-11e3-949a-0800200c9a66")

    val MEASUREMENT_SERVICE_UUID: UUID = UUID.fromString("6a4e3400-667b-11e3-949a-0800200c9a66")
    val MEASUREMENT_CHARACTERISTIC_UUID: UUID = UUID.fromString("6a4e3401-667b-11e3-949a-0800200c9a66")
    val CONTROL_POINT_CHARACTERISTIC_UUID: UUID = UUID.fromString("6a4e3402-667b-11e3-949a-0800200c9a66")
    val STATUS_CHARACTERISTIC_UUID: UUID = UUID.fromString("6a4e3403-667b-11e3-949a-0800200c9a66")

    /** The 12-byte handshake probe. */
    val HANDSHAKE_PROBE: ByteArray = hex("000000000000000000010000")

    const val MAX_CHUNK_PAYLOAD = 19 // Payload bytes per write, after the 1-byte chunk header.

    fun hex(s: String): ByteArray {
        val out = ByteArray(s.length / 2)
        var i = 0
        while (i < out.size) {
            // Each output byte comes from two hex digits. With an odd-length string the last
            // character is ignored.
            out[i] = ((Character.digit(s[2 * i], 16) shl 4) + Character.digit(s[2 * i + 1], 16)).toByte()
            i++
        }
        return out
    }

    fun toHex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }

    /** Build a message frame: length, opcode and body, CRC, COBS-encoded and
     *  wrapped in 0 bytes (NOT chunked; caller chunks via [chunkForWrite]). */
    fun frameMessage(opcodeAndBody: ByteArray): ByteArray {
        // The length field counts itself and the CRC as well as the opcode and body, stored low
        // byte first. For example, a 10-byte opcode and body gives 14, written as 0e 00.
        val length = opcodeAndBody.size + 4 // 2 for length, 2 for CRC.
        val header = byteArrayOf((length and 0xFF).toByte(), ((length ushr 8) and 0xFF).toByte())
        val withoutCrc = header + opcodeAndBody
        // The CRC covers the length header too, matching how decodeFrame splits the frame.
        val crc = R10Crc16.compute(withoutCrc)
        val cobsInput = withoutCrc + crc
        val encoded = R10Cobs.encode(cobsInput)
        return byteArrayOf(0) + encoded + byteArrayOf(0)
    }

    /**
     * Chunk a fully-framed message into writes of at most [MAX_CHUNK_PAYLOAD]
     * bytes, each prefixed with the given 1-byte header. An empty message
     * yields a single header-only write.
     */
    fun chunkForWrite(framed: ByteArray, header: Byte): List<ByteArray> {
        val out = ArrayList<ByteArray>()
        var i = 0
        // With the 1-byte header, each write is at most 20 bytes. A 45-byte frame becomes writes
        // of 20, 20 and 8 bytes (19 + 19 + 7 payload).
        while (i < framed.size) {
            val end = minOf(i + MAX_CHUNK_PAYLOAD, framed.size)
            out.add(byteArrayOf(header) + framed.copyOfRange(i, end))
            i = end
        }
        if (out.isEmpty()) out.add(byteArrayOf(header))
        return out
    }

    /**
     * Re-assemble chunked frames received on the measurement characteristic.
     * The first byte of each notification is the chunk header; we drop it,
     * concatenate, decode COBS, and return the result.
     */
    class FrameReassembler {
        private val buffer = ArrayList<Byte>()

        /**
         * Feed one notification's bytes. Returns the decoded bytes the
         * moment a complete frame is finished, or null if more chunks needed.
         *
         * @param raw The raw notification including its 1-byte chunk header.
         * @param handshakeComplete True once the client has accepted the mock's
         *            handshake; before then we ignore everything.
         */
        fun onChunk(raw: ByteArray, handshakeComplete: Boolean): ByteArray? {
            if (raw.isEmpty()) return null
            // The header is stripped before the handshake check, so a header-only notification
            // yields an empty payload rather than failing.
            val payload = raw.copyOfRange(1, raw.size).asList()
            if (!handshakeComplete) return null

            // With the chunk header stripped, a trailing 0 ends a frame and a
            // leading 0 starts a new one. frameMessage() wraps the framed
            // payload in single \x00 bytes (COBS guarantees no \x00 inside
            // the encoded section).
            var p = payload
            // The trailing 0 is checked before the leading one so that a frame fitting in one
            // chunk (0 ... 0) is both started and finished here.
            val endOfPacket = p.isNotEmpty() && p.last() == 0.toByte()
            if (endOfPacket) p = p.dropLast(1)
            // A leading 0 discards any partial frame still buffered, so a frame cut off mid-stream
            // cannot bleed into the next one.
            if (p.isNotEmpty() && p.first() == 0.toByte()) {
                buffer.clear()
                p = p.drop(1)
            }
            buffer.addAll(p)

            // A bare delimiter with nothing buffered ends no frame and returns null.
            if (!endOfPacket || buffer.isEmpty()) return null
            val cobsBytes = buffer.toByteArray()
            buffer.clear()
            return R10Cobs.decode(cobsBytes)
        }
    }

    // ---------- High-level command builders ----------

    /** Message opcodes as hex strings. */
    const val OP_PROTO_REQUEST = "b313"
    const val OP_PROTO_RESPONSE = "b413"
    private const val OP_ACK = "8813"

    fun buildWakeUpRequest(): ByteArray {
        return R10Protobuf.build {
            message(38) { message(3) { /* empty */ } }
        }
    }

    fun buildStatusRequest(): ByteArray {
        return R10Protobuf.build {
            message(38) { message(1) { /* empty */ } }
        }
    }

    /**
     * Subscribe to launch-monitor shot events: field 30 / 1 / 1 carrying
     * uint32 field 1 = 8.
     */
    fun buildSubscribeLaunchMonitorRequest(): ByteArray {
        return R10Protobuf.build {
            message(30) {
                message(1) {
                    message(1) {
                        uint32(1, 8)
                    }
                }
            }
        }
    }

    /**
     * Send the environmental calibration values (field 38 / 11): temperature,
     * humidity, altitude, air density and tee range as float fields 1 to 5.
     */
    fun buildShotConfigRequest(
        temperatureF: Float,
        humidity: Float,
        altitudeM: Float,
        airDensity: Float,
        teeRangeM: Float,
    ): ByteArray {
        return R10Protobuf.build {
            message(38) {
                message(11) {
                    float(1, temperatureF)
                    float(2, humidity)
                    float(3, altitudeM)
                    float(4, airDensity)
                    float(5, teeRangeM)
                }
            }
        }
    }

    /**
     * Decoded ball-flight metrics from an incoming shot frame. Numeric fields
     * missing from the proto message decode as 0.
     */
    data class BallMetrics(
        val shotId: Int,
        val ballSpeedMs: Float,
        val launchAngle: Float,
        val launchDirection: Float,
        val spinAxis: Float,
        val totalSpin: Float,
    )

    /**
     * Pull the ball-flight metrics out of an incoming shot's proto payload.
     * Returns null if the structure isn't what we expect (so the caller can
     * log/skip rather than crash).
     *
     * Path: payload[30][3][1001][2] -> shot with id (field 1) and metrics (field 3):
     *   field 1 = launch_angle_degrees
     *   field 2 = launch_direction_degrees
     *   field 3 = ball_speed_m_s
     *   field 4 = spin_axis_degrees
     *   field 5 = total_spin_revs_per_min
     */
    fun parseIncomingShot(protoBytes: ByteArray): BallMetrics? {
        val root = R10Protobuf.fields(protoBytes)
        val obj30 = (root[30]?.lastOrNull() as? R10Protobuf.Field.LenDelim)?.bytes ?: return null
        val obj3 = (R10Protobuf.fields(obj30)[3]?.lastOrNull() as? R10Protobuf.Field.LenDelim)?.bytes ?: return null
        val obj1001 = (R10Protobuf.fields(obj3)[1001]?.lastOrNull() as? R10Protobuf.Field.LenDelim)?.bytes ?: return null
        val obj2 = (R10Protobuf.fields(obj1001)[2]?.lastOrNull() as? R10Protobuf.Field.LenDelim)?.bytes ?: return null

        val shotWithId = R10Protobuf.fields(obj2)
        /**
         * A repeated field takes its last occurrence. The varint is narrowed to Int, so values
         * above Int range wrap.
         */
        val shotId = (shotWithId[1]?.lastOrNull() as? R10Protobuf.Field.Varint)?.value?.toInt() ?: return null
        val metricsBytes = (shotWithId[3]?.lastOrNull() as? R10Protobuf.Field.LenDelim)?.bytes ?: return null
        val metrics = R10Protobuf.fields(metricsBytes)

        /**
         * A metric is read only when it is encoded as fixed32. An absent field, or one with
         * another wire type, gives 0 instead of failing the whole shot.
         */
        fun num(field: Int): Float =
            (metrics[field]?.lastOrNull() as? R10Protobuf.Field.Fixed32)?.let { with(R10Protobuf) { it.asFloat() } } ?: 0f

        return BallMetrics(
            shotId = shotId,
            ballSpeedMs = num(3),
            launchAngle = num(1),
            launchDirection = num(2),
            spinAxis = num(4),
            totalSpin = num(5),
        )
    }

    /**
     * Build the GSPro-style shot JSON. Ball speed is converted from m/s to
     * mph, the spin axis sign is flipped, and total spin is split into
     * backspin and sidespin.
     */
    fun toGsproShotJson(m: BallMetrics, shotNumber: Int): JSONObject {
        // 1 m/s is 2.23694 mph, so 70 m/s gives about 156.6 mph.
        val speedMph = m.ballSpeedMs * 2.23694
        val spinAxisRad = -m.spinAxis * PI / 180.0
        // Both signs flip, so side spin equals totalSpin * sin(spinAxis). For 3000 rpm at a 10
        // degree axis, side spin is 521 and back spin is 2954.
        val sideSpin = -m.totalSpin * sin(spinAxisRad)
        val backSpin = m.totalSpin * cos(spinAxisRad)
        val ballData = JSONObject()
            .put("Speed", speedMph)
            .put("SpinAxis", -m.spinAxis)
            .put("TotalSpin", m.totalSpin.roundToInt())
            .put("BackSpin", backSpin.roundToInt())
            .put("SideSpin", sideSpin.roundToInt())
            .put("HLA", m.launchDirection)
            .put("VLA", m.launchAngle)
        val shotOpts = JSONObject()
            .put("ContainsBallData", true)
            .put("ContainsClubData", false)
        return JSONObject()
            .put("DeviceID", "CustomLaunchMonitor")
            .put("Units", "Yards")
            .put("APIversion", "1")
            .put("ShotNumber", shotNumber)
            .put("ShotDataOptions", shotOpts)
            .put("BallData", ballData)
    }

    /**
     * Build an ACK: the ACK opcode, the first two bytes of the acknowledged
     * message, then the response body.
     */
    fun buildAck(msg: ByteArray, respBody: ByteArray): ByteArray =
        hex(OP_ACK) + msg.copyOfRange(0, 2) + respBody

    fun isLikelyR10Name(name: String?): Boolean {
        if (name.isNullOrBlank()) return false
        // The match ignores case and only needs a substring, so any name containing "approach" or
        // "r10" passes.
        val n = name.lowercase()
        return "approach" in n || "r10" in n
    }

    /**
     * Carrier for the parts of a decoded frame that the responder needs.
     */
    data class DecodedFrame(
        val opcodeHex: String,
        val body: ByteArray,
        val crcOk: Boolean,
    )

    fun decodeFrame(frame: ByteArray): DecodedFrame? {
        /**
         * Six bytes is the smallest frame: a 2-byte length, a 2-byte opcode and a 2-byte CRC.
         */
        if (frame.size < 6) return null
        val withoutCrc = frame.copyOfRange(0, frame.size - 2)
        val crcIn = frame.copyOfRange(frame.size - 2, frame.size)
        /**
         * A CRC mismatch is reported through crcOk rather than by returning null, so the caller
         * decides what to do with it.
         */
        val crcOk = R10Crc16.compute(withoutCrc).contentEquals(crcIn)
        /**
         * The body keeps the opcode bytes at its front, and the length field is not checked
         * against the real size.
         */
        val payload = frame.copyOfRange(2, frame.size - 2)
        if (payload.size < 2) return null
        return DecodedFrame(toHex(payload.copyOfRange(0, 2)), payload, crcOk)
    }
}
