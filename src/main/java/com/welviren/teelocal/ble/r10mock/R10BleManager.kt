/*
 * Drives one R10 connection from link-up to shot delivery. connect() opens the GATT link,
 * discovery finds the notifier and writer characteristics, and the notifier's descriptor-write
 * result starts the handshake. Every notification then passes through onNotify: before the
 * handshake completes it is checked as a handshake reply, and afterwards it is reassembled,
 * decoded, CRC-checked and dispatched by opcode. Outgoing data always goes through writeQueue,
 * which reads gatt and writerChar lazily. Listener calls made from GATT callbacks are posted to
 * the main looper.
 */
package com.welviren.teelocal.ble.r10mock

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.welviren.teelocal.ble.GattWriteQueue
import com.welviren.teelocal.ble.enableNotifications
import com.welviren.teelocal.diag.LmEventLogger
import org.json.JSONObject
import java.util.UUID

/**
 * Connects to an R10 over its device-interface GATT characteristics, runs the handshake and
 * setup sequence, and reports shots to the [Listener].
 *
 * Every outgoing chunk goes through a single write queue, with at most one write in flight;
 * the next chunk is sent from onCharacteristicWrite().
 */
class R10BleManager(
    private val context: Context,
    private val device: BluetoothDevice,
    private val listener: Listener,
    private val sessionId: String = LmEventLogger.newSessionId()
) {
    companion object {
        private const val TAG = "R10Ble"
        private const val MONITOR = "r10"
        /**
         * Spacing of the setup steps: wake-up is sent at once, then status at 400 ms, subscribe at
         * 800 ms and shot config at 1200 ms after the handshake.
         */
        private const val SETUP_STEP_DELAY_MS = 400L
    }

    interface Listener {
        fun onStatus(text: String)
        fun onShot(shotJson: JSONObject)
        fun onDisconnected()
    }

    /** Shot configuration sent to the device at the end of the setup sequence. */
    var temperatureF: Float = 60f
    var humidity: Float = 1.0f
    var altitudeM: Float = 0f
    var airDensity: Float = 1.0f
    var teeRangeM: Float = 2.133496f

    /**
     * Used both to deliver listener calls and to time setup steps, so disconnect() clearing it
     * also cancels pending setup.
     */
    private val main = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    /**
     * Stays null until onServicesDiscovered assigns it; the write queue reads it through a lambda
     * on each write.
     */
    private var writerChar: BluetoothGattCharacteristic? = null

    private val reassembler = R10Protocol.FrameReassembler()
    /**
     * Routes notifications in onNotify; startHandshake resets it to false.
     */
    private var handshakeComplete = false
    /**
     * Zero until the handshake reply arrives, then byte 12 of that reply, which chunkForWrite
     * receives for every framed message.
     */
    private var handshakeHeader: Byte = 0
    /**
     * Incremented only for shots with a positive ball speed, so the first reported shot is number
     * 1.
     */
    private var shotNumber = 0

    /** Chunks are enqueued from both the main thread (delayed setup steps) and GATT callbacks. */
    private val writeQueue = GattWriteQueue(TAG, { gatt }, { writerChar })

    private fun log(type: String, data: Map<String, Any?> = emptyMap()) {
        LmEventLogger.log(MONITOR, type, sessionId, data)
    }

    fun connect() {
        log("connecting", mapOf("deviceName" to device.name, "address" to device.address))
        listener.onStatus("Connecting…")
        // The handle is kept so disconnect() can close it; callbacks from gattCallback arrive off
        // the main thread.
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    fun disconnect() {
        log("disconnect_requested")
        // Setup steps still waiting to run are dropped with the connection.
        main.removeCallbacksAndMessages(null)
        gatt?.disconnect()
        // Clearing gatt makes any later queued write return before writing.
        gatt?.close()
        gatt = null
    }

    /** Frame an opcode+body message, split it into write chunks and enqueue them. */
    private fun enqueueMessage(opcodeAndBody: ByteArray) {
        val wrapped = R10Protocol.frameMessage(opcodeAndBody)
        // Framing happens once over the whole message, and the resulting chunks are enqueued in
        // order so they go out back to back.
        R10Protocol.chunkForWrite(wrapped, handshakeHeader).forEach(writeQueue::enqueue)
    }

    // --- handshake, wake-up, and command sending ---

    private fun startHandshake() {
        handshakeComplete = false
        handshakeHeader = 0
        // The probe is sent raw, not framed, with 0x00 in place of the header byte because none is
        // known yet.
        writeQueue.enqueue(byteArrayOf(0x00) + R10Protocol.HANDSHAKE_PROBE)
    }

    private fun onHandshakeChunk(raw: ByteArray) {
        // The reply is compared as a hex-string prefix rather than byte by byte.
        val hex = R10Protocol.toHex(raw)
        // Accepted response has a fixed 12-byte prefix; byte 12 is the header byte for later chunks.
        if (hex.startsWith(R10Protocol.HANDSHAKE_RESPONSE_PREFIX)) {
            handshakeHeader = raw[12]
            handshakeComplete = true
            // This reply chunk is enqueued before any setup message, so it is written first.
            writeQueue.enqueue(byteArrayOf(handshakeHeader, 0x00))
            log("handshake_complete")
            main.post { listener.onStatus("Handshake complete — configuring device…") }
            // The wake-up request is enqueued right away, behind the reply chunk.
            runSetupSequence()
        }
    }

    /** Wake-up, status, subscribe and shot config, sent one setup step delay apart. */
    private fun runSetupSequence() {
        // Every setup message is the OP_PROTO_REQUEST opcode followed by a request body, and the
        // delays are measured from this call.
        enqueueMessage(R10Protocol.hex(R10Protocol.OP_PROTO_REQUEST) + R10Protocol.buildWakeUpRequest())
        main.postDelayed({
            enqueueMessage(R10Protocol.hex(R10Protocol.OP_PROTO_REQUEST) + R10Protocol.buildStatusRequest())
        }, SETUP_STEP_DELAY_MS)
        main.postDelayed({
            enqueueMessage(R10Protocol.hex(R10Protocol.OP_PROTO_REQUEST) + R10Protocol.buildSubscribeLaunchMonitorRequest())
        }, SETUP_STEP_DELAY_MS * 2)
        main.postDelayed({
            // The config fields are read when this step runs, so values changed up to 1200 ms
            // after the handshake are still sent.
            enqueueMessage(
                R10Protocol.hex(R10Protocol.OP_PROTO_REQUEST) + R10Protocol.buildShotConfigRequest(
                    temperatureF,
                    humidity,
                    altitudeM,
                    airDensity,
                    teeRangeM
                )
            )
            // Logged once the last setup step is enqueued, not once it has been written.
            log("armed")
            main.post { listener.onStatus("Ready — go hit it") }
        }, SETUP_STEP_DELAY_MS * 3)
    }

    // --- GATT callbacks ---

    private fun onNotify(charUuid: UUID, value: ByteArray) {
        // Notifications from any other characteristic are ignored.
        if (charUuid != R10Protocol.DEVICE_INTERFACE_NOTIFIER) return
        if (!handshakeComplete) {
            onHandshakeChunk(value)
            return
        }
        // Returns null until a full frame has been collected; handshakeComplete is always true at
        // this point.
        val frame = reassembler.onChunk(value, handshakeComplete) ?: return
        val decoded = R10Protocol.decodeFrame(frame) ?: return
        if (!decoded.crcOk) {
            Log.w(TAG, "CRC mismatch, dropping frame")
            log("crc_mismatch")
            return
        }
        when (decoded.opcodeHex) {
            R10Protocol.OP_PROTO_REQUEST -> {
                // The task key is body bytes 2 and 3 followed by seven zero bytes, nine bytes in
                // total; this branch needs a body of at least 16 bytes for the slice below.
                val taskKey = decoded.body.copyOfRange(2, 4) +
                    R10Protocol.hex("00000000000000")
                // The ACK is queued before the shot payload is parsed.
                enqueueMessage(R10Protocol.buildAck(decoded.body, taskKey))
                // The shot payload starts at body offset 16.
                val shot = R10Protocol.parseIncomingShot(decoded.body.copyOfRange(16, decoded.body.size))
                // A request that yields no shot, or one with zero ball speed, is still
                // acknowledged but is not counted.
                if (shot != null && shot.ballSpeedMs > 0f) {
                    shotNumber++
                    val shotJson = R10Protocol.toGsproShotJson(shot, shotNumber)
                    log(
                        "shot",
                        mapOf("shotNumber" to shotNumber, "speedMps" to shot.ballSpeedMs)
                    )
                    // The JSON is built on the callback thread, and only the listener call moves
                    // to the main thread.
                    main.post { listener.onShot(shotJson) }
                }
            }
            R10Protocol.OP_PROTO_RESPONSE -> {
                // No action needed.
            }
            else -> { /* unknown/extra opcode — ignore */ }
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    log("gatt_connected", mapOf("status" to status))
                    main.post { listener.onStatus("Connected, discovering services…") }
                    // Discovery runs on every connect, and its result arrives in
                    // onServicesDiscovered.
                    g.discoverServices()
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    log("disconnected", mapOf("status" to status))
                    main.post {
                        listener.onStatus("Disconnected")
                        listener.onDisconnected()
                    }
                }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                log("service_discovery_failed", mapOf("status" to status))
                main.post { listener.onStatus("Service discovery failed ($status)") }
                return
            }
            val service = g.getService(R10Protocol.DEVICE_INTERFACE_SERVICE)
            val notifier = service?.getCharacteristic(R10Protocol.DEVICE_INTERFACE_NOTIFIER)
            // Assigned before the null check, so the write queue can use it as soon as it is
            // found.
            writerChar = service?.getCharacteristic(R10Protocol.DEVICE_INTERFACE_WRITER)
            if (notifier == null || writerChar == null) {
                log(
                    "characteristics_missing",
                    mapOf("notifyFound" to (notifier != null), "writerFound" to (writerChar != null))
                )
                main.post { listener.onStatus("R10 device-interface characteristics not found") }
                return
            }
            log("characteristics_found")
            // Completion of this CCC descriptor write is reported through onDescriptorWrite, which
            // starts the handshake.
            enableNotifications(g, notifier, R10Protocol.CLIENT_CHARACTERISTIC_CONFIG)
        }

        override fun onDescriptorWrite(
            g: BluetoothGatt,
            descriptor: BluetoothGattDescriptor,
            status: Int
        ) {
            // Only the notifier's descriptor write starts the handshake.
            if (descriptor.characteristic?.uuid != R10Protocol.DEVICE_INTERFACE_NOTIFIER) return
            log("notify_write_result", mapOf("status" to status))
            startHandshake()
        }

        override fun onCharacteristicWrite(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            // Releases the next queued chunk, which keeps at most one write in flight.
            writeQueue.onWriteComplete()
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Pre-API-33 callback path.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                // The SDK check lets only the value-carrying overload deliver notifications on API
                // 33+, so none is handled twice.
                @Suppress("DEPRECATION")
                characteristic.value?.let { onNotify(characteristic.uuid, it) }
            }
        }

        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            // API 33+ callback path.
            onNotify(characteristic.uuid, value)
        }
    }
}
