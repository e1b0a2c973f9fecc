/*
 * Drives the R10 path end to end under Robolectric: first the picker filtering BLE scan results by
 * name, then MainActivity connecting over a shadow GATT. In the connection test,
 * RecordingGattCallback records every characteristic write the app makes and lets the test feed
 * notifications back in, playing the device side. The order is fixed: service discovery on
 * connect, a handshake probe, the device's handshake reply, a delay, the setup requests, and only
 * then the shot notifications, each of which must be acknowledged. Writes are reassembled and
 * CRC-checked with the same R10Protocol helpers the app uses, so the test compares decoded
 * messages rather than raw chunks.
 */
package com.welviren.teelocal.ble.r10mock

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.content.Intent
import android.os.Looper
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.welviren.teelocal.MainActivity
import com.welviren.teelocal.R
import com.welviren.teelocal.RecordingGattCallback
import com.welviren.teelocal.advertise
import com.welviren.teelocal.idleMain
import com.welviren.teelocal.pageShots
import com.welviren.teelocal.pickLaunchMonitor
import com.welviren.teelocal.scanResult
import com.welviren.teelocal.tapRow
import com.welviren.teelocal.ui.R10DevicePickerActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class R10ConnectionTest {
    private val address = "AA:BB:CC:DD:EE:10"

    @Test
    fun pickerListsR10sAndReturnsThePickedOne() {
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val picker = Robolectric.buildActivity(R10DevicePickerActivity::class.java).setup().get()
        // Only names that pass the R10 name check are listed, so the SquareGolf advertisement adds
        // no row.
        advertise(scanResult("AA:00:00:00:00:01", "Approach R10"))
        advertise(scanResult("AA:00:00:00:00:02", "SquareGolf 12"))
        advertise(scanResult(address, "R10-5521"))
        assertEquals(2, picker.findViewById<RecyclerView>(R.id.deviceList).adapter!!.itemCount)
        // Rows keep discovery order, so row 1 is the second matching device, R10-5521.
        tapRow(picker, 1)
        assertEquals(address, shadowOf(picker).resultIntent.getStringExtra("device_address"))
        // The picker also creates a session id eight characters long.
        assertEquals(8, shadowOf(picker).resultIntent.getStringExtra("lm_session_id")!!.length)
    }

    /** A launch-monitor shot message as the device frames it: opcode, 14 header bytes, proto. */
    private fun shotFrame(shotId: Int, speedMs: Float): ByteArray {
        // The nesting follows the path the parser reads: fields 30, 3, 1001, 2, with the shot id
        // at field 1 and the metrics as fixed32 floats inside field 3. Field 3 of the metrics is
        // the ball speed in m/s.
        val proto = R10Protobuf.build {
            message(30) {
                message(3) {
                    message(1001) {
                        message(2) {
                            uint32(1, shotId)
                            message(3) {
                                float(1, 12.5f)
                                float(2, -1.5f)
                                float(3, speedMs)
                                float(4, 10f)
                                float(5, 3000f)
                            }
                        }
                    }
                }
            }
        }
        // The hex string has four digits only while shotId is a single digit. For shot 1 it gives
        // 01 00, and 12 zero bytes complete the 14 header bytes.
        val header = R10Protocol.hex("0" + shotId + "00") + ByteArray(12)
        // The b313 opcode goes first, and frameMessage adds the length, the CRC and the COBS
        // framing.
        return R10Protocol.frameMessage(R10Protocol.hex("b313") + header + proto)
    }

    @Test
    fun handshakeSetupAcknowledgedShotsReachThePage() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        pickLaunchMonitor(main, Intent().putExtra("lm_type", "r10").putExtra("device_address", address))
        // Picking the monitor makes the app open exactly one GATT connection to the chosen
        // address.
        val gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).bluetoothGatts.single()
        val device = shadowOf(gatt)
        // Wrapping the app's callback in the recorder captures its writes while still passing
        // every event on to it.
        val recorder = RecordingGattCallback(device.gattCallback).also { device.setGattCallback(it) }
        // The service must expose the notifier with its client configuration descriptor, and the
        // writer. Without them, discovery would find nothing to subscribe to or write through.
        val service = BluetoothGattService(R10Protocol.DEVICE_INTERFACE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val notifier = BluetoothGattCharacteristic(
            R10Protocol.DEVICE_INTERFACE_NOTIFIER, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0,
        )
        notifier.addDescriptor(BluetoothGattDescriptor(R10Protocol.CLIENT_CHARACTERISTIC_CONFIG, 0))
        service.addCharacteristic(notifier)
        service.addCharacteristic(
            BluetoothGattCharacteristic(R10Protocol.DEVICE_INTERFACE_WRITER, BluetoothGattCharacteristic.PROPERTY_WRITE, 0)
        )
        device.addDiscoverableService(service)
        device.notifyConnection(address)
        // The first write is the handshake probe, preceded by a zero byte.
        assertArrayEquals(byteArrayOf(0) + R10Protocol.HANDSHAKE_PROBE, recorder.writes.single())

        val chunkHeader: Byte = 0x2A
        // The handshake reply ends with the chunk header byte the app must use from then on.
        recorder.onCharacteristicChanged(gatt, notifier, R10Protocol.hex(R10Protocol.HANDSHAKE_RESPONSE_PREFIX) + chunkHeader)
        // 1.3 seconds of virtual time lets any delayed setup writes run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_300))
        // The app answers with the header it was given, followed by a zero.
        assertArrayEquals(byteArrayOf(chunkHeader, 0), recorder.writes[1])
        // Everything after the first two writes is framed traffic, decoded back into opcode plus
        // body.
        val setup = decodeWrites(recorder.writes.drop(2))
        assertEquals(
            listOf(
                R10Protocol.buildWakeUpRequest(), R10Protocol.buildStatusRequest(),
                R10Protocol.buildSubscribeLaunchMonitorRequest(),
                R10Protocol.buildShotConfigRequest(60f, 1.0f, 0f, 1.0f, 2.133496f),
            ).map { R10Protocol.toHex(R10Protocol.hex("b313") + it) },
            setup.map { R10Protocol.toHex(it) },
        )

        // Speeds are 70, 0 and 50 m/s. Each frame is cut into chunks under header 0x11 and fed in
        // as notifications.
        for ((shotId, speed) in listOf(1 to 70f, 2 to 0f, 3 to 50f)) {
            val before = recorder.writes.size
            R10Protocol.chunkForWrite(shotFrame(shotId, speed), 0x11).forEach {
                recorder.onCharacteristicChanged(gatt, notifier, it)
            }
            // Every shot, whatever its speed, draws exactly one acknowledgement carrying its shot
            // id.
            val ack = decodeWrites(recorder.writes.drop(before)).single()
            assertEquals("8813b3130${shotId}0000000000000000", R10Protocol.toHex(ack))
        }
        idleMain()
        val shots = pageShots(main)
        // Three shots are acknowledged, yet only two reach the page.
        assertEquals(2, shots.size)
        // 70 m/s × 2.23694 ≈ 156.5858, so the page receives the speed in mph.
        assertTrue(shots[0], "\"Speed\":156.5858" in shots[0] && "\"ShotNumber\":1" in shots[0])
        assertTrue(shots[1], "\"ShotNumber\":2" in shots[1])
        assertEquals("Garmin R10", main.findViewById<ImageView>(R.id.lmIcon).contentDescription)
    }

    /** The messages (opcode and body) that the app's writes carry, each checked against its CRC. */
    private fun decodeWrites(writes: List<ByteArray>): List<ByteArray> {
        // One reassembler spans all the writes, since a message may be split across several
        // chunks.
        val reassembler = R10Protocol.FrameReassembler()
        // onChunk returns null until a frame is complete. Passing true treats the handshake as
        // done.
        return writes.mapNotNull { reassembler.onChunk(it, true) }.map { frame ->
            R10Protocol.decodeFrame(frame)!!.also { assertTrue(it.crcOk) }.body
        }
    }
}
