/*
 * Runs a DNS-SD discovery for the Nova service type, resolves found services one at a time, and
 * lists the resolved devices by service name for the user to pick. Discovery and resolve callbacks
 * feed a queue guarded by its own lock. The device map, list and status text change only on the
 * main thread, through posted tasks. Refresh stops the current discovery and starts a new one only
 * once the stop is reported, tracked by restartPending. Picking a device stops discovery and
 * returns host, port and this screen's log session id as the result.
 */
package com.welviren.teelocal.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welviren.teelocal.R
import com.welviren.teelocal.diag.LmEventLogger
import com.welviren.teelocal.nova.NovaProtocol
import java.util.ArrayDeque

/**
 * Discovers Nova devices on the local network via mDNS
 * (`_openapi-nova._tcp.`) and lets the user pick one.
 *
 * The discovered host/port is returned to the caller; the actual connection is NOT
 * started here.
 */
class NovaDevicePickerActivity : AppCompatActivity() {

    private lateinit var nsdManager: NsdManager
    private lateinit var adapter: NovaDeviceListAdapter
    private lateinit var statusView: TextView
    private lateinit var refreshButton: Button

    /**
     * Keyed by service name in insertion order; a name resolved again replaces its entry in place,
     * and a lost name is removed.
     */
    private val found = LinkedHashMap<String, NovaDevice>()
    private val resolveQueue = ArrayDeque<NsdServiceInfo>()
    /**
     * True while one resolveService call is outstanding; it is read and written only under the
     * resolveQueue lock.
     */
    private var resolveInFlight = false
    private val main = Handler(Looper.getMainLooper())
    /**
     * Guards start and stop, so each discoverServices call is matched by at most one
     * stopServiceDiscovery on the same listener.
     */
    private var discoveryStarted = false
    /** Set while a restart waits for the stopped listener to be released. */
    private var restartPending = false
    /**
     * One id for the whole screen, attached to every log event here and returned with the picked
     * device under EXTRA_SESSION_ID.
     */
    private val sessionId = LmEventLogger.newSessionId()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nova_picker)

        nsdManager = getSystemService(Context.NSD_SERVICE) as NsdManager

        statusView = findViewById(R.id.status)
        refreshButton = findViewById(R.id.refreshButton)
        val list = findViewById<RecyclerView>(R.id.deviceList)
        adapter = NovaDeviceListAdapter { device -> onDevicePicked(device) }
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter

        refreshButton.setOnClickListener {
            // Clearing before the restart empties the list at once; devices come back only as they
            // are resolved again.
            found.clear()
            adapter.submit(emptyList())
            restartDiscovery()
        }
        findViewById<TextView>(R.id.closeButton).setOnClickListener {
            setResult(Activity.RESULT_CANCELED); finish()
        }

        startDiscovery()
    }

    private fun startDiscovery() {
        if (discoveryStarted) return
        discoveryStarted = true
        nsdManager.discoverServices(NovaProtocol.OPENAPI_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener)
    }

    private fun stopDiscovery() {
        if (!discoveryStarted) return
        discoveryStarted = false
        // The flag is cleared before the call, so state reads as stopped even if stop throws.
        // A listener that is not registered throws, so nothing will report it stopped.
        try { nsdManager.stopServiceDiscovery(discoveryListener) } catch (_: Exception) { restartPending = false }
    }

    // The listener stays in use until its stop is reported, so a restart starts from there.
    private fun restartDiscovery() {
        // Example: while discovery runs, restartPending becomes true, stopDiscovery clears
        // discoveryStarted, and the new start waits for onDiscoveryEnded. If the stop threw,
        // restartPending is false again and discovery starts at once. If discovery was not
        // running, it starts directly. A second tap while a restart is pending does nothing.
        if (restartPending) return
        restartPending = discoveryStarted
        stopDiscovery()
        if (!restartPending) startDiscovery()
    }

    private fun onDiscoveryEnded() {
        // Runs on the main thread, where the flags are otherwise changed; a reported stop and a
        // failed stop are both treated as ended here.
        main.post { if (restartPending) { restartPending = false; startDiscovery() } }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared first, so a stop reported after destruction does not start discovery again.
        restartPending = false
        stopDiscovery()
    }

    private val discoveryListener = object : NsdManager.DiscoveryListener {
        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
            LmEventLogger.log(MONITOR, "discovery_start_failed", sessionId, mapOf("errorCode" to errorCode))
            // Like every view change in this listener, the status text is set through a post to
            // the main thread.
            main.post { statusView.text = "Discovery failed to start (code $errorCode)" }
        }
        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) { onDiscoveryEnded() }
        override fun onDiscoveryStarted(serviceType: String) {
            LmEventLogger.log(MONITOR, "discovery_started", sessionId)
            main.post { statusView.text = "Searching for Nova on your network…" }
        }
        override fun onDiscoveryStopped(serviceType: String) { onDiscoveryEnded() }
        override fun onServiceFound(service: NsdServiceInfo) {
            LmEventLogger.log(MONITOR, "service_found", sessionId, mapOf("name" to service.serviceName))
            synchronized(resolveQueue) { resolveQueue.add(service) }
            pumpResolveQueue()
        }
        override fun onServiceLost(service: NsdServiceInfo) {
            // found is only touched on the main thread.
            main.post { found.remove(service.serviceName); adapter.submit(found.values.toList()) }
        }
    }

    // NsdManager resolves one service at a time, so queued services are resolved sequentially.
    private fun pumpResolveQueue() {
        val next: NsdServiceInfo = synchronized(resolveQueue) {
            // These returns leave pumpResolveQueue itself, so nothing is resolved while a resolve
            // is outstanding or while the queue is empty.
            if (resolveInFlight) return
            val n = resolveQueue.poll()
            if (n == null) return
            resolveInFlight = true
            n
        }
        nsdManager.resolveService(next, object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                Log.w(TAG, "resolve failed for ${serviceInfo.serviceName}: $errorCode")
                LmEventLogger.log(MONITOR, "resolve_failed", sessionId, mapOf("name" to serviceInfo.serviceName, "errorCode" to errorCode))
                // The flag is cleared before pumping again; otherwise the next call would return
                // at once and the next service would never be resolved.
                synchronized(resolveQueue) { resolveInFlight = false }
                pumpResolveQueue()
            }
            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                val ip = serviceInfo.host?.hostAddress
                // A service with no host address is left out of the list, but the queue still
                // moves on below.
                if (ip != null) {
                    val dev = NovaDevice(serviceInfo.serviceName, ip, serviceInfo.port)
                    LmEventLogger.log(MONITOR, "service_resolved", sessionId, mapOf("name" to serviceInfo.serviceName, "host" to ip, "port" to serviceInfo.port))
                    main.post {
                        found[serviceInfo.serviceName] = dev
                        adapter.submit(found.values.toList())
                        // For example, one device shows "Found 1 device" and three show "Found 3
                        // devices".
                        statusView.text = "Found ${found.size} device${if (found.size == 1) "" else "s"} — tap one to connect."
                    }
                }
                synchronized(resolveQueue) { resolveInFlight = false }
                pumpResolveQueue()
            }
        })
    }

    private fun onDevicePicked(device: NovaDevice) {
        // Discovery is stopped before finishing, without waiting for the stop to be reported.
        stopDiscovery()
        LmEventLogger.log(MONITOR, "device_picked", sessionId, mapOf("name" to device.name, "host" to device.host, "port" to device.port))
        val data = Intent()
            .putExtra(EXTRA_HOST, device.host)
            .putExtra(EXTRA_PORT, device.port)
            .putExtra(EXTRA_SESSION_ID, sessionId)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    companion object {
        const val EXTRA_HOST = "nova_host"
        const val EXTRA_PORT = "nova_port"
        const val EXTRA_SESSION_ID = "lm_session_id"
        private const val TAG = "NovaPicker"
        private const val MONITOR = "nova"
    }
}
