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
import com.welviren.teelocal.ble.SquareGolfProtocol
import com.welviren.teelocal.diag.LmEventLogger

/**
 * Simple scan-and-pick screen.
 *
 * Runs a time-limited BLE scan and lists nearby devices for the user to pick
 * from. By default only devices that look like a SquareGolf launch monitor are
 * listed; a "Show all nearby devices" toggle lifts that filtering for
 * troubleshooting. The picked device's address is returned in the result Intent.
 */
class DevicePickerActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_DEVICE_ADDRESS = "device_address"
        const val EXTRA_IS_OMNI = "is_omni"
        const val EXTRA_SESSION_ID = "lm_session_id"

        private const val SCAN_WINDOW_MS = 12_000L

        private const val MONITOR = "squaregolf"
    }

    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
    }

    private lateinit var statusView: TextView
    private lateinit var refreshButton: Button
    private lateinit var adapter: DeviceListAdapter

    private var isScanning = false
    private var showAllDevices: Boolean = false
    private val main = Handler(Looper.getMainLooper())
    private val found = LinkedHashMap<String, ScanResult>()

    // Generated once per picker activation and returned with the result
    // Intent so later events can be logged under the same session.
    private val sessionId: String = LmEventLogger.newSessionId()

    // Tracks which devices have already been logged as "device_seen" this
    // session, so the event log isn't flooded with a new entry every time the
    // radio re-advertises the same nearby device.
    private val loggedAddresses = mutableSetOf<String>()

    private val stopScanRunnable = Runnable { stopScan() }

    /**
     * True if `result` looks like a SquareGolf device — either by advertised
     * device name or by the "3033303041" marker in its manufacturer-specific
     * data. Used for the default filtered list and logged with each seen device.
     */
    private fun isSquareGolfMatch(result: ScanResult): Boolean {
        // The name from the scan record is preferred, with the device's cached name as a fallback.
        // Either one may be null.
        val deviceName = result.scanRecord?.deviceName ?: result.device.name
        if (SquareGolfProtocol.isLikelySquareGolfName(deviceName)) return true
        return manufacturerHex(result).contains(SquareGolfProtocol.OMNI_MANUFACTURER_DATA_HEX, ignoreCase = true)
    }

    /**
     * Records a "device_seen" event the first time a given device is observed
     * during this scan session (by address), regardless of whether it passes
     * the current show-all-devices filter. `matchedFilter` is included so the
     * event log itself can show why a nearby device was or wasn't surfaced in
     * the list.
     */
    private fun logDeviceSeen(result: ScanResult) {
        val address = result.device.address
        // Set.add returns false for an address that was already logged. The set is never cleared,
        // so each address logs once for the life of this activity, even across rescans.
        if (!loggedAddresses.add(address)) return
        val deviceName = result.scanRecord?.deviceName ?: result.device.name
        LmEventLogger.log(
            MONITOR, "device_seen", sessionId, mapOf(
            "name" to deviceName,
            "address" to address,
            "matchedFilter" to isSquareGolfMatch(result),
            "rssi" to result.rssi,
        ))
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            logDeviceSeen(result)
            // Logging runs before the filter check, so devices that are hidden from the list still
            // reach the event log with matchedFilter=false.
            if (!showAllDevices && !isSquareGolfMatch(result)) return
            // Keyed by address, so repeated advertisements replace the stored result instead of
            // adding rows. LinkedHashMap keeps the first-seen order, so rows don't jump while
            // their RSSI updates.
            found[result.device.address] = result
            // toList() hands the adapter a snapshot, so later writes to the map don't change a
            // list it already holds.
            adapter.submit(found.values.toList())
            // The status text counts only the devices that passed the filter, not every
            // advertisement received.
            statusView.text = "Found ${found.size} device${if (found.size == 1) "" else "s"}\u2026"
        }

        override fun onScanFailed(errorCode: Int) {
            // Clearing the flag re-enables Refresh and lets startScan run again. The pending
            // timeout is removed, so it cannot end a scan started before it was due.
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
        if (grants.values.all { it }) {
            startScan()
        } else {
            statusView.text = "Bluetooth permission is required to find a launch monitor."
        }
    }

    private val requestEnableBt = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            checkPermissionsAndScan()
        } else {
            statusView.text = "Bluetooth must be turned on to scan."
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_picker)

        statusView = findViewById(R.id.status)
        refreshButton = findViewById(R.id.refreshButton)

        val recycler = findViewById<RecyclerView>(R.id.deviceList)
        adapter = DeviceListAdapter(::onDevicePicked)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter

        refreshButton.setOnClickListener {
            // The list is cleared immediately, even if the scan is then blocked by the Bluetooth
            // or permission steps.
            found.clear()
            adapter.submit(emptyList())
            checkPermissionsAndScan()
        }
        findViewById<TextView>(R.id.closeButton).setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }
        findViewById<CheckBox>(R.id.showAllCheckbox).setOnCheckedChangeListener { _, checked ->
            showAllDevices = checked
            // Clear the list so it only shows devices matching the new rule.
            found.clear()
            adapter.submit(emptyList())
            checkPermissionsAndScan()
        }

        checkPermissionsAndScan()
    }

    override fun onDestroy() {
        super.onDestroy()
        // This stops the radio scan and the pending timeout so neither calls back into a destroyed
        // activity.
        stopScan()
    }

    /**
     * Android 12 and later require BLUETOOTH_SCAN and BLUETOOTH_CONNECT. Earlier versions require
     * fine location to receive BLE scan results.
     */
    private fun requiredPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    private fun hasPermissions(): Boolean =
        requiredPermissions().all {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }

    private fun checkPermissionsAndScan() {
        val adapter = bluetoothAdapter
        if (adapter == null) {
            LmEventLogger.log(MONITOR, "no_bluetooth_adapter", sessionId)
            statusView.text = "This device does not support Bluetooth."
            return
        }
        if (!adapter.isEnabled) {
            LmEventLogger.log(MONITOR, "bluetooth_disabled", sessionId)
            // If the user enables Bluetooth, the callback re-enters checkPermissionsAndScan so
            // permissions are still checked before scanning.
            requestEnableBt.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            return
        }
        if (hasPermissions()) {
            startScan()
        } else {
            requestPermissions.launch(requiredPermissions())
        }
    }

    private fun startScan() {
        // A second call during an active scan is ignored. If the filter checkbox changes mid-scan,
        // the same scan keeps running and the new rule applies only to results that arrive
        // afterwards.
        if (isScanning) return
        val scanner = bluetoothAdapter?.bluetoothLeScanner ?: run {
            LmEventLogger.log(MONITOR, "scanner_unavailable", sessionId)
            statusView.text = "Bluetooth LE scanner unavailable."
            return
        }
        LmEventLogger.log(MONITOR, "scan_started", sessionId, mapOf("showAllDevices" to showAllDevices))

        found.clear()
        adapter.submit(emptyList())
        isScanning = true
        updateRefreshButton()
        statusView.text = "Scanning for SquareGolf devices\u2026"

        // No scan filters are set, so every nearby device is reported. Filtering happens in the
        // callback, which is why the show-all toggle needs no scanner change.
        scanner.startScan(null, ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback)
        // The scan stops automatically after 12 000 ms.
        main.postDelayed(stopScanRunnable, SCAN_WINDOW_MS)
    }

    private fun stopScan() {
        // The timeout is removed before the flag check, so a pending stop is cancelled even when
        // the scan has already ended through onScanFailed.
        main.removeCallbacks(stopScanRunnable)
        if (!isScanning) return
        isScanning = false
        updateRefreshButton()
        bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)

        if (found.isEmpty()) {
            LmEventLogger.log(MONITOR, "scan_ended_no_matches", sessionId, mapOf("showAllDevices" to showAllDevices))
            statusView.text = if (showAllDevices) {
                "No Bluetooth LE devices found nearby."
            } else {
                "No SquareGolf devices found nearby. " +
                    "Make sure it's powered on, or try \"Show all nearby devices\" below."
            }
        } else {
            statusView.text =
                "Found ${found.size} device${if (found.size == 1) "" else "s"} " +
                "\u2014 tap one to connect."
        }
    }

    private fun updateRefreshButton() {
        refreshButton.isEnabled = !isScanning
        refreshButton.text = if (isScanning) "Scanning\u2026" else "Refresh"
    }

    /**
     * Returns the raw manufacturer-specific data section of the scan record
     * as hex, or blank if none was present.
     */
    private fun manufacturerHex(result: ScanResult): String {
        // Data for all manufacturer IDs is concatenated, but the ID keys themselves are left out.
        // For example, bytes 0x0A, 0xFF become "0aff", and negative bytes still yield two digits.
        val data = result.scanRecord?.manufacturerSpecificData ?: return ""
        val sb = StringBuilder()
        for (i in 0 until data.size()) {
            data.valueAt(i)?.forEach { sb.append("%02x".format(it)) }
        }
        return sb.toString()
    }

    private fun onDevicePicked(result: ScanResult) {
        // Scanning stops before the result is set, so no callbacks arrive after finish().
        stopScan()
        // This uses the same manufacturer-data marker as isSquareGolfMatch but ignores the name
        // check.
        val isOmni = manufacturerHex(result).contains(SquareGolfProtocol.OMNI_MANUFACTURER_DATA_HEX, ignoreCase = true)
        val deviceName = result.scanRecord?.deviceName ?: result.device.name
        LmEventLogger.log(MONITOR, "device_picked", sessionId, mapOf(
            "name" to deviceName,
            "address" to result.device.address,
            "isOmni" to isOmni,
        ))
        setResult(RESULT_OK, Intent()
            .putExtra(EXTRA_DEVICE_ADDRESS, result.device.address)
            .putExtra(EXTRA_IS_OMNI, isOmni)
            .putExtra(EXTRA_SESSION_ID, sessionId)
        )
        finish()
    }
}
