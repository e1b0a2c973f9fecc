/*
 * Lets the user pick a Bluetooth LE device and hands its address back to the calling screen. Every
 * scan request goes through checkPermissionsAndScan, which checks the adapter, Bluetooth state and
 * runtime permissions in turn. When a check fails, the code either shows a message or launches a
 * system request whose callback runs the chain again. startScan fills the shared found map through
 * scanCallback and posts a timed stop. isScanning keeps startScan and stopScan from running twice,
 * and it drives the refresh button. Choosing a row stops the scan, sets the activity result and
 * finishes.
 */
package com.welviren.teelocal.ui

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welviren.teelocal.R
import com.welviren.teelocal.ble.r10mock.R10Protocol
import com.welviren.teelocal.diag.LmEventLogger

/**
 * Picker for finding a Garmin R10 over BLE. Scans without a scan filter for a fixed
 * window, filters the list to likely-R10 names (unless all devices are shown), and
 * returns the chosen device's MAC address and the picker's log session ID.
 */
class R10DevicePickerActivity : AppCompatActivity() {

    /**
     * Lazy, so the system service is looked up on first use in onCreate instead of during
     * construction. It is null on hardware without Bluetooth.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        val manager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        manager.adapter
    }

    private val main = Handler(Looper.getMainLooper())
    /**
     * Putting a result for an address already in the map updates it without moving it, so the list
     * keeps the order in which devices were first seen while RSSI values refresh.
     */
    private val found = LinkedHashMap<String, ScanResult>()  // keyed on MAC to dedupe
    private lateinit var statusView: TextView
    private lateinit var refreshButton: Button
    private lateinit var adapter: DeviceListAdapter
    private var isScanning = false

    /**
     * One ID per activity instance: it tags every log event from this picker and is returned to
     * the caller on a pick.
     */
    private val sessionId = LmEventLogger.newSessionId()
    private val loggedAddresses = mutableSetOf<String>()

    // Same instance for posting and removing, so the pending stop can be cancelled.
    private val stopScanRunnable = Runnable { stopScan() }

    // Name from the parsed scan record when available, falling back to the device's name.
    private fun ScanResult.displayName(): String? = scanRecord?.deviceName ?: device.name

    // Whether every result makes it into the picker list instead of only R10 name matches;
    // set by the show-all checkbox.
    private var showAllDevices = false

    /**
     * The name may be null when neither the scan record nor the device has one; it is passed on
     * unchanged.
     */
    private fun isR10Match(result: ScanResult): Boolean =
        R10Protocol.isLikelyR10Name(result.displayName())

    // Log every scan result before any filtering, deduped via [loggedAddresses] so there is
    // one entry per device per picker run.
    private fun logDeviceSeen(result: ScanResult) {
        val address = result.device.address
        if (!loggedAddresses.add(address)) return
        LmEventLogger.log(
            MONITOR,
            "device_seen",
            sessionId,
            mapOf(
                "name" to result.displayName(),
                "address" to address,
                "matchedFilter" to isR10Match(result),
                "rssi" to result.rssi,
            ),
        )
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            logDeviceSeen(result)
            // Results are logged before this filter, so devices that get dropped still appear in
            // the log.
            if (!showAllDevices && !isR10Match(result)) return
            found[result.device.address] = result
            // A copy of the values is submitted on each callback, so the adapter does not hold the
            // live map.
            adapter.submit(found.values.toList())
            // For example, 1 entry gives "Found 1 device…" and 3 entries give "Found 3 devices…".
            statusView.text = "Found ${found.size} device${if (found.size == 1) "" else "s"}…"
        }

        override fun onScanFailed(errorCode: Int) {
            // The queued stop is removed, so it cannot end a scan started before it was due.
            main.removeCallbacks(stopScanRunnable)
            isScanning = false
            updateRefreshButton()
            LmEventLogger.log(MONITOR, "scan_failed", sessionId, mapOf("errorCode" to errorCode))
            statusView.text = "Scan failed (code $errorCode)"
        }
    }

    private val requestPermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        if (grants.values.all { it }) startScan()
        else statusView.text = "Bluetooth permission is required to find a launch monitor."
    }

    private val requestEnableBt = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) checkPermissionsAndScan()
        else statusView.text = "Bluetooth must be turned on to scan."
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_picker)

        statusView = findViewById(R.id.status)
        refreshButton = findViewById(R.id.refreshButton)
        val deviceList = findViewById<RecyclerView>(R.id.deviceList)
        adapter = DeviceListAdapter(::onDevicePicked)
        deviceList.layoutManager = LinearLayoutManager(this)
        deviceList.adapter = adapter

        statusView.text = "Scanning for Garmin R10 devices…"
        refreshButton.setOnClickListener {
            found.clear()
            adapter.submit(emptyList())
            checkPermissionsAndScan()
        }
        findViewById<TextView>(R.id.closeButton).setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }
        // If a scan is already running, startScan returns at once, so that scan continues and only
        // its later results are filtered by the new setting.
        findViewById<CheckBox>(R.id.showAllCheckbox).setOnCheckedChangeListener { _, isChecked ->
            showAllDevices = isChecked
            found.clear()
            adapter.submit(emptyList())
            checkPermissionsAndScan()
        }

        checkPermissionsAndScan()
    }

    /**
     * Stops the scan and removes the pending timed stop, so neither reaches a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopScan()
    }

    /**
     * From API 31 BLE scanning needs the Bluetooth runtime permissions; on older versions it needs
     * fine location.
     */
    private fun requiredPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        else
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

    private fun hasPermissions(): Boolean = requiredPermissions().all {
        ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
    }

    private fun checkPermissionsAndScan() {
        if (bluetoothAdapter == null) {
            LmEventLogger.log(MONITOR, "no_bluetooth_adapter", sessionId)
            statusView.text = "This device does not support Bluetooth."
            return
        }
        if (!bluetoothAdapter!!.isEnabled) {
            LmEventLogger.log(MONITOR, "bluetooth_disabled", sessionId)
            requestEnableBt.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            return
        }
        if (!hasPermissions()) {
            requestPermissions.launch(requiredPermissions())
            return
        }
        startScan()
    }

    private fun startScan() {
        // This guard keeps a second startScan call from registering the same callback again or
        // posting a second timed stop.
        if (isScanning) return
        val scanner = bluetoothAdapter?.bluetoothLeScanner
        if (scanner == null) {
            LmEventLogger.log(MONITOR, "scanner_unavailable", sessionId)
            statusView.text = "Bluetooth LE scanner unavailable."
            return
        }
        LmEventLogger.log(MONITOR, "scan_started", sessionId, mapOf("showAllDevices" to showAllDevices))
        // Each scan starts from an empty list, even when the caller did not clear it first.
        found.clear()
        adapter.submit(emptyList())
        isScanning = true
        updateRefreshButton()
        statusView.text = "Scanning for Garmin R10 devices…"
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        // No scan filter; results are matched by name in the callback.
        scanner.startScan(null, settings, scanCallback)
        // After SCAN_WINDOW_MS (12 s) the main looper runs stopScan, which also sets the final
        // status text.
        main.postDelayed(stopScanRunnable, SCAN_WINDOW_MS)
    }

    private fun stopScan() {
        // The pending stop is removed before the isScanning check, so it is cleared even when no
        // scan is running.
        main.removeCallbacks(stopScanRunnable)
        if (!isScanning) return
        isScanning = false
        updateRefreshButton()
        bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
        // The empty-result message depends on whether filtering was on, and with filtering on it
        // points the user to the show-all option.
        if (found.isEmpty()) {
            LmEventLogger.log(MONITOR, "scan_ended_no_matches", sessionId, mapOf("showAllDevices" to showAllDevices))
            statusView.text = if (showAllDevices)
                "No Bluetooth LE devices found nearby."
            else
                "No R10 devices found nearby. Make sure it's in pairing mode " +
                    "(hold power until the light blinks blue), or try " +
                    "\"Show all nearby devices\" below."
        } else {
            statusView.text = "Found ${found.size} device${if (found.size == 1) "" else "s"} — tap one to connect."
        }
    }

    private fun updateRefreshButton() {
        refreshButton.isEnabled = !isScanning
        refreshButton.text = if (isScanning) "Scanning…" else "Refresh"
    }

    /**
     * The scan is stopped first, so scanning ends before the result is set and the activity
     * finishes.
     */
    private fun onDevicePicked(result: ScanResult) {
        stopScan()
        LmEventLogger.log(MONITOR, "device_picked", sessionId,
            mapOf("name" to result.displayName(), "address" to result.device.address))
        setResult(RESULT_OK, Intent()
            .putExtra(EXTRA_DEVICE_ADDRESS, result.device.address)
            // Pass the session ID back to the caller.
            .putExtra(EXTRA_SESSION_ID, sessionId))
        finish()
    }

    companion object {
        const val EXTRA_DEVICE_ADDRESS = "device_address"
        const val EXTRA_SESSION_ID = "lm_session_id"
        /**
         * Monitor tag passed with every log event from this picker.
         */
        private const val MONITOR = "r10"

        // How long a scan runs before it is stopped.
        private const val SCAN_WINDOW_MS = 12_000L
    }
}
