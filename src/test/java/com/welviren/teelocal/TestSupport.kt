package com.welviren.teelocal

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import androidx.recyclerview.widget.RecyclerView
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import org.junit.Assert.fail
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** The page: keeps every script the app evaluates in the WebView, in order. */
@Implements(WebView::class)
class PageShadow : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

fun pageScripts(activity: Activity): List<String> =
    Shadow.extract<PageShadow>(activity.findViewById<WebView>(R.id.webView)).scripts

/** The shots the app pushed into the page, as the scripts that carry them. */
fun pageShots(activity: Activity): List<String> = pageScripts(activity).filter { "ingestGSProNative" in it }

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until [condition] holds, for work that background threads post. */
fun waitUntil(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5_000
    while (true) {
        idleMain()
        if (condition()) return
        if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
        Thread.sleep(10)
    }
}

/** A client of the GSPro listener, once it accepts connections on 9210. */
fun connectToGsproListener(): Socket {
    lateinit var client: Socket
    waitUntil("the listener on 9210") {
        try { client = Socket(InetAddress.getLoopbackAddress(), 9210); true } catch (_: IOException) { false }
    }
    return client
}

/** A tap on [child] of the floating cluster, in the cluster's own coordinates. */
fun tapInCluster(cluster: View, child: View) {
    val x = (child.left + child.right) / 2f
    val y = (child.top + child.bottom) / 2f
    val now = SystemClock.uptimeMillis()
    cluster.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
    cluster.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0))
}

/** Taps the launch monitor button and answers the chooser it opens with [data]. */
fun pickLaunchMonitor(main: MainActivity, data: Intent, resultCode: Int = Activity.RESULT_OK) {
    tapInCluster(main.findViewById(R.id.controlsCluster), main.findViewById(R.id.connectLmButton))
    val started = shadowOf(main).nextStartedActivityForResult
    shadowOf(main).receiveResult(started.intent, resultCode, data)
    idleMain()
}

/** Passes the app's GATT callback through, keeping a copy of every characteristic it wrote. */
class RecordingGattCallback(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
    val writes = mutableListOf<ByteArray>()

    override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) =
        app.onConnectionStateChange(g, status, newState)

    override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)

    override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
        app.onDescriptorWrite(g, d, status)

    override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
        @Suppress("DEPRECATION")
        writes += c.value.copyOf()
        app.onCharacteristicWrite(g, c, status)
    }

    override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) =
        app.onCharacteristicChanged(g, c, value)
}

/** An advertisement as the LE scanner reports it: a device, its advertised name and manufacturer data. */
fun scanResult(address: String, name: String?, manufacturerData: ByteArray? = null, rssi: Int = -60): ScanResult {
    val record = java.io.ByteArrayOutputStream()
    name?.toByteArray()?.let { record.write(it.size + 1); record.write(0x09); record.write(it) }
    manufacturerData?.let { record.write(it.size + 3); record.write(0xFF); record.write(0x4C); record.write(0); record.write(it) }
    val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    return ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), rssi, 0L)
}

fun onlyScanCallback(): ScanCallback =
    shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks.single()

/** Taps row [position] of the device list. */
fun tapRow(activity: Activity, position: Int) {
    idleMain()
    activity.findViewById<RecyclerView>(R.id.deviceList)
        .findViewHolderForAdapterPosition(position)!!.itemView.performClick()
}

fun advertise(result: ScanResult) =
    onlyScanCallback().onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
