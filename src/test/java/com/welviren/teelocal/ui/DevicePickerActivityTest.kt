/*
 * Tests the SquareGolf BLE device picker under Robolectric with a shadow adapter and scanner. The
 * first test feeds advertisements through advertise and checks filtering, de-duplication, the
 * show-all option, the scan timeout, refresh, and the result returned for a tapped row. The second
 * test creates a fresh picker for each reason a scan cannot run (permission refused, scan failure,
 * Bluetooth off, Bluetooth unsupported) and checks the status text each one shows. bluetoothOn
 * runs before every test, so pickers start with the adapter enabled unless a test turns it off.
 */
package com.welviren.teelocal.ui

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welviren.teelocal.R
import com.welviren.teelocal.advertise
import com.welviren.teelocal.onlyScanCallback
import com.welviren.teelocal.scanResult
import com.welviren.teelocal.tapRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DevicePickerActivityTest {
    private val permissions = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    private fun grant() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

    @Before
    fun bluetoothOn() = shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)

    private fun picker() = Robolectric.buildActivity(DevicePickerActivity::class.java).setup().get()

    private fun status(activity: Activity) = activity.findViewById<TextView>(R.id.status).text.toString()

    private fun rows(activity: Activity) = activity.findViewById<RecyclerView>(R.id.deviceList).adapter!!.itemCount

    @Test
    fun listsSquareGolfDevicesAndReturnsThePickedOne() {
        grant()
        val picker = picker()
        advertise(scanResult("AA:00:00:00:00:01", "SquareGolf 12"))
        advertise(scanResult("AA:00:00:00:00:02", "Phone"))
        val omniMarker = byteArrayOf(0x30, 0x33, 0x30, 0x30, 0x41)
        // An advertisement with no name but this marker in its data is still listed, and is later
        // returned as an Omni.
        advertise(scanResult("AA:00:00:00:00:03", null, omniMarker))
        // The same address with a new RSSI updates its row rather than adding one.
        advertise(scanResult("AA:00:00:00:00:01", "SquareGolf 12", rssi = -40))
        // There are two rows, SquareGolf 12 and the unnamed marked device. Phone is filtered out.
        assertEquals(2, rows(picker))
        assertEquals("Found 2 devices…", status(picker))
        val refresh = picker.findViewById<Button>(R.id.refreshButton)
        // Refresh stays disabled while a scan runs.
        assertFalse(refresh.isEnabled)

        picker.findViewById<CheckBox>(R.id.showAllCheckbox).isChecked = true
        advertise(scanResult("AA:00:00:00:00:02", "Phone"))
        // Checking show-all clears the list, so the re-advertised Phone becomes the only row.
        assertEquals(1, rows(picker))

        // Twelve seconds of virtual time outlasts the scan's time limit. The scan callback is then
        // removed and refresh becomes enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
        assertTrue(onlyScanCallbackGone())
        assertTrue(refresh.isEnabled)
        // A single device gets the singular wording.
        assertEquals("Found 1 device — tap one to connect.", status(picker))
        refresh.performClick()
        // Refresh clears the list and starts a new scan.
        assertEquals(0, rows(picker))
        assertEquals("Scanning for SquareGolf devices…", status(picker))

        advertise(scanResult("AA:00:00:00:00:01", "SquareGolf 12"))
        advertise(scanResult("AA:00:00:00:00:03", null, omniMarker))
        // Rows follow discovery order, so row 1 is the marked device.
        tapRow(picker, 1)
        assertTrue(picker.isFinishing)
        val result = shadowOf(picker).resultIntent
        assertEquals("AA:00:00:00:00:03", result.getStringExtra("device_address"))
        assertTrue(result.getBooleanExtra("is_omni", false))
        assertEquals(8, result.getStringExtra("lm_session_id")!!.length)
    }

    private fun onlyScanCallbackGone() =
        shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks.isEmpty()

    @Test
    fun eachReasonAScanCannotRunIsShown() {
        val refused = picker()
        val request = shadowOf(refused).lastRequestedPermission
        // Denying every requested permission leaves the permission message as the status.
        refused.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED },
        )
        assertEquals("Bluetooth permission is required to find a launch monitor.", status(refused))

        grant()
        val failed = picker()
        // Code 3 is SCAN_FAILED_INTERNAL_ERROR, shown in the status. Refresh is enabled so the
        // user can try again.
        onlyScanCallback().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR)
        assertEquals("Scan failed (code 3)", status(failed))
        assertTrue(failed.findViewById<Button>(R.id.refreshButton).isEnabled)
        failed.finish()

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val off = picker()
        // With the adapter off, the picker asks the system to enable Bluetooth. Cancelling that
        // request leaves the message checked below.
        val enable = shadowOf(off).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.action)
        shadowOf(off).receiveResult(enable.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Bluetooth must be turned on to scan.", status(off))

        // Once Bluetooth is marked unsupported, a new picker shows this message straight away.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        assertEquals("This device does not support Bluetooth.", status(picker()))
    }
}
