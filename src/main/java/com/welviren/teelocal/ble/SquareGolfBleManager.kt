/*
 * Drives one BLE session with a SquareGolf launch monitor as a chain of GATT callbacks. connect()
 * opens the link, and the connected state starts service discovery. Discovery finds the notify and
 * command characteristics and writes the notify descriptor, and that descriptor's write callback
 * arms the device. Commands go out one at a time through the write queue, which reads gatt and
 * commandChar at each write. Notifications are parsed, filtered, numbered and posted to the
 * listener on the main thread, and a heartbeat repeats from arming until the link ends.
 */
package com.welviren.teelocal.ble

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
import com.welviren.teelocal.diag.LmEventLogger
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

/**
 * Connects to a SquareGolf launch monitor over BLE, enables its shot notifications, selects the
 * club and arms ball detection, keeps the link alive with heartbeats, and reports each shot to the
 * [Listener] as GSPro JSON.
 *
 * Every command goes through a single [GattWriteQueue].
 */
class SquareGolfBleManager(
    private val context: Context,
    private val device: BluetoothDevice,
    private val listener: Listener,
    private val sessionId: String = LmEventLogger.newSessionId(),
) {
    companion object {
        private const val TAG = "SquareGolfBle"
        private const val MONITOR = "squaregolf"
        /**
         * The first heartbeat goes out 5 s after arming, and each run schedules the next one 5 s
         * later.
         */
        private const val HEARTBEAT_INTERVAL_MS = 5_000L
    }

    interface Listener {
        fun onStatus(text: String)
        fun onShot(shotJson: JSONObject)
        fun onDisconnected()
    }

    /** Listener callbacks and heartbeats run on the main thread, never on the GATT thread. */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set in connect() and cleared in disconnect(); while it is null the write queue sends
     * nothing.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Found during service discovery; until then the write queue has no target and skips writes.
     */
    private var commandChar: BluetoothGattCharacteristic? = null
    private var isOmni = false

    /** One sequence counter for every command; the command builders mask it to one byte. */
    private val sequence = AtomicInteger(0)
    private val dupShotGuard = SquareGolfProtocol.DupShotGuard()
    /**
     * Counts accepted shots only, so the first shot passed on is number 1.
     */
    private var shotNumber = 0

    /** Commands come from the main thread and GATT callbacks. */
    private val writeQueue = GattWriteQueue(TAG, { gatt }, { commandChar })

    private val heartbeat = object : Runnable {
        override fun run() {
            writeQueue.enqueue(SquareGolfProtocol.heartbeatCmd(sequence.getAndIncrement()))
            // Reposts itself, so the loop runs until removeCallbacks(heartbeat) in disconnect(),
            // on disconnection, or on re-arming.
            main.postDelayed(this, HEARTBEAT_INTERVAL_MS)
        }
    }

    private fun log(type: String, data: Map<String, Any?> = emptyMap()) {
        LmEventLogger.log(MONITOR, type, sessionId, data)
    }

    /** Omni units flag the validity of each metric; set before [connect]. */
    fun setIsOmni(isOmni: Boolean) {
        this.isOmni = isOmni
    }

    fun connect() {
        log("connecting", mapOf("deviceName" to device.name, "address" to device.address, "isOmni" to isOmni))
        listener.onStatus("Connecting…")
        // autoConnect is false, so this is a direct connection attempt; the handle is stored
        // before any write needs it.
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    fun disconnect() {
        log("disconnect_requested")
        // Stopped first so no heartbeat is enqueued while the connection is torn down.
        main.removeCallbacks(heartbeat)
        gatt?.disconnect()
        gatt?.close()
        gatt = null
    }

    /** Selects the driver, right-handed, arms ball detection and starts the heartbeat. */
    private fun armDevice() {
        // Club selection is enqueued before ball detection and the queue keeps that order, with
        // consecutive sequence numbers (0 and 1 on a fresh manager).
        writeQueue.enqueue(
            SquareGolfProtocol.clubCmd(
                sequence.getAndIncrement(),
                SquareGolfProtocol.CLUB_CODES.getValue("DR"),
                SquareGolfProtocol.RIGHT_HANDED
            )
        )
        writeQueue.enqueue(
            SquareGolfProtocol.detectBallCmd(
                sequence.getAndIncrement(),
                SquareGolfProtocol.ACTIVATE,
                SquareGolfProtocol.SPIN_STANDARD
            )
        )
        // Removing first keeps a second arming from starting a second heartbeat loop beside the
        // first.
        main.removeCallbacks(heartbeat)
        main.postDelayed(heartbeat, HEARTBEAT_INTERVAL_MS)
        log("armed")
        // armDevice() runs on the GATT callback thread, so the listener is reached through the
        // main handler.
        main.post { listener.onStatus("Ready — go hit it") }
    }

    private fun onNotify(charUuid: UUID, value: ByteArray) {
        if (charUuid != SquareGolfProtocol.NOTIFY_CHAR_UUID) return
        val metrics = SquareGolfProtocol.parseBallMetrics(value, isOmni) ?: return
        // A shot whose speed is flagged invalid, or is zero or negative, is neither reported nor
        // counted.
        if (!metrics.speedOk || metrics.speedMps <= 0) return
        // Checked only after validation, so rejected frames never reach the guard.
        if (dupShotGuard.isDuplicate(metrics)) {
            log("duplicate_shot", mapOf("speedMps" to metrics.speedMps))
            return
        }
        shotNumber++
        val shotJson = SquareGolfProtocol.toGsproShotJson(metrics, shotNumber)
        log("shot", mapOf("shotNumber" to shotNumber, "speedMps" to metrics.speedMps))
        main.post { listener.onShot(shotJson) }
    }

    // --- GATT callbacks ---

    private val gattCallback = object : BluetoothGattCallback() {

        // Only the connected and disconnected states act; any other state falls through the when.
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    log("gatt_connected", mapOf("status" to status))
                    main.post { listener.onStatus("Connected, discovering services…") }
                    g.discoverServices()
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    log("disconnected", mapOf("status" to status))
                    main.removeCallbacks(heartbeat)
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
            // Searches every discovered service and takes the first characteristic with the UUID,
            // so the service UUID itself does not matter.
            fun find(uuid: UUID) = g.services.firstNotNullOfOrNull { it.getCharacteristic(uuid) }
            val notifier = find(SquareGolfProtocol.NOTIFY_CHAR_UUID)
            // Assigned before the check, so the write queue can use it as soon as arming enqueues
            // commands.
            commandChar = find(SquareGolfProtocol.COMMAND_CHAR_UUID)
            if (notifier == null || commandChar == null) {
                log(
                    "characteristics_missing",
                    mapOf("notifyFound" to (notifier != null), "commandFound" to (commandChar != null))
                )
                main.post { listener.onStatus("SquareGolf characteristics not found") }
                return
            }
            log("characteristics_found")
            // Arming waits for this descriptor write; without the descriptor, onDescriptorWrite
            // never fires and the device stays unarmed.
            enableNotifications(g, notifier, SquareGolfProtocol.CLIENT_CHARACTERISTIC_CONFIG)
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (descriptor.characteristic?.uuid != SquareGolfProtocol.NOTIFY_CHAR_UUID) return
            // The status is only logged; arming goes ahead whatever it is.
            log("notify_write_result", mapOf("status" to status))
            armDevice()
        }

        override fun onCharacteristicWrite(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            // Frees the queue's single in-flight slot so the next queued command is sent, whatever
            // the status.
            writeQueue.onWriteComplete()
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Pre-API-33 callback path.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                // On API 33 and later this overload does nothing, so each notification reaches
                // onNotify once, through the three-argument overload below.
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
