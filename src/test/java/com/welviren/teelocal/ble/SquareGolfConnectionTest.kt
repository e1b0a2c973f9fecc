/*
 * Runs one SquareGolf session end to end under Robolectric. The chooser result makes MainActivity
 * connect to a shadow device. A GATT service built in the test lets the manager discover, enable
 * notifications and arm, and a notification sent twice must reach the page as a single shot. A
 * RecordingGattCallback sits between the shadow GATT and the app's callback, so the command bytes
 * can be compared as they are written.
 */
package com.welviren.teelocal.ble

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import com.welviren.teelocal.MainActivity
import com.welviren.teelocal.R
import com.welviren.teelocal.RecordingGattCallback
import com.welviren.teelocal.idleMain
import com.welviren.teelocal.pageScripts
import com.welviren.teelocal.pageShots
import com.welviren.teelocal.pickLaunchMonitor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class SquareGolfConnectionTest {
    private val address = "AA:BB:CC:DD:EE:01"

    /** A ball-data notification: speed 40.00 m/s, VLA 12.5, HLA -1.5, total 3000 rpm, axis 0. */
    private val ballData = byteArrayOf(
        0x11, 0x01, 0x00, 0xA0.toByte(), 0x0F, 0xE2.toByte(), 0x04, 0x6A, 0xFF.toByte(),
        0xB8.toByte(), 0x0B, 0x00, 0x00, 0x00, 0x80.toByte(), 0x00, 0x80.toByte(),
    )

    @Test
    fun pickedDeviceConnectsAndItsShotsReachThePage() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        pickLaunchMonitor(
            main,
            Intent().putExtra("lm_type", "square").putExtra("device_address", address)
                .putExtra("is_omni", false).putExtra("lm_session_id", "sess1"),
        )
        val adapter = (main.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // Picking the square type must have opened exactly one GATT connection to that address.
        val gatt = shadowOf(adapter.getRemoteDevice(address)).bluetoothGatts.single()
        val device = shadowOf(gatt)
        // Swapped in before the connection is announced, so every later callback passes through
        // the recorder.
        val recorder = RecordingGattCallback(device.gattCallback).also { device.setGattCallback(it) }

        val service = BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val command = BluetoothGattCharacteristic(
            SquareGolfProtocol.COMMAND_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, 0,
        )
        val notify = BluetoothGattCharacteristic(
            SquareGolfProtocol.NOTIFY_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0,
        )
        // Without this descriptor, enableNotifications() writes nothing, onDescriptorWrite never
        // fires and the device is never armed.
        notify.addDescriptor(BluetoothGattDescriptor(SquareGolfProtocol.CLIENT_CHARACTERISTIC_CONFIG, 0))
        service.addCharacteristic(command)
        service.addCharacteristic(notify)
        device.addDiscoverableService(service)
        // Starts the callback chain: connected, services discovered, descriptor written, device
        // armed.
        device.notifyConnection(address)
        idleMain()

        // Exactly the two arming commands, with sequence numbers 0 and 1; the heartbeat is due 5 s
        // later, and idleMain() does not advance the clock to it.
        assertArrayEquals(
            listOf(SquareGolfProtocol.clubCmd(0, "0204", 0), SquareGolfProtocol.detectBallCmd(1, 1, 0)).toTypedArray(),
            recorder.writes.toTypedArray(),
        )
        val lmIcon = main.findViewById<ImageView>(R.id.lmIcon)
        assertEquals("SquareGolf", lmIcon.contentDescription)
        val dot = main.findViewById<View>(R.id.lmStatusDot).background as GradientDrawable
        assertEquals(main.getColor(R.color.lm_connected_green), dot.color!!.defaultColor)

        recorder.onCharacteristicChanged(gatt, notify, ballData)
        recorder.onCharacteristicChanged(gatt, notify, ballData) // the same shot again within 3 s
        idleMain()
        val shots = pageShots(main)
        // The second notification is caught by the duplicate guard, so only one shot reaches the
        // page.
        assertEquals(1, shots.size)
        // The 40 m/s speed arrives as 89.4776, that is 40 times 2.23694, the m/s-to-mph factor.
        assertTrue(shots[0], "\"Speed\":89.4776" in shots[0])
        // The manager's events carry the session id taken from the chooser result.
        assertTrue(pageScripts(main).any { "reportLmEvent" in it && "squaregolf" in it && "sess1" in it })

        device.notifyDisconnection(address)
        idleMain()
        // After the device drops, the button goes back to its unconnected description.
        assertEquals(main.getString(R.string.lm_button_description), lmIcon.contentDescription)
    }
}
