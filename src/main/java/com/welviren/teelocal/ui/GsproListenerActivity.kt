package com.welviren.teelocal.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.welviren.teelocal.R
import com.welviren.teelocal.gsprolisten.GsproListenerManager

import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * Shows this device's WiFi IPv4 address and port for GSPro to connect to,
 * and returns RESULT_OK when Start is tapped.
 */
class GsproListenerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gspro_listener)

        val address = findWifiIpv4Address()
        val addressView = findViewById<TextView>(R.id.addressValue)
        // Port 9210 is shown next to the address for GSPro to use.
        addressView.text = if (address != null) "$address:${GsproListenerManager.PORT}" else "No WiFi address found \u2014 connect to a WiFi network first"

        findViewById<TextView>(R.id.closeButton).setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }
        findViewById<Button>(R.id.startButton).setOnClickListener {
            // Without an address, Start does nothing and the screen stays open.
            if (address == null) return@setOnClickListener
            setResult(RESULT_OK, Intent())
            finish()
        }
    }

    private fun findWifiIpv4Address(): String? {
        try {
            // This returns the first IPv4 address found on any interface that is up and not
            // loopback, looking at WiFi (wlan) interfaces first so a mobile data address is not
            // shown while WiFi is connected. IPv6 addresses are skipped.
            for (intf in NetworkInterface.getNetworkInterfaces().toList().sortedBy { !it.name.startsWith("wlan") }) {
                if (intf.isLoopback || !intf.isUp) continue
                for (addr in intf.inetAddresses) {
                    if (addr is Inet4Address) return addr.hostAddress
                }
            }
        } catch (_: Exception) { }
        return null
    }
}
