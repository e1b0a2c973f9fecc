/*
 * Covers the Nova launch monitor: a picker that finds devices through NSD discovery, and a
 * MainActivity connection that reads a stream of JSON over TCP. The picker test drives the shadow
 * NsdManager directly, resolving each found service in turn, and checks that only resolved
 * services become rows. The stream test plays the device with a loopback ServerSocket and splits
 * one JSON object across two writes. It checks that only BallData objects become shots and that
 * the monitor button resets once the server closes.
 */
package com.welviren.teelocal.nova

import android.content.Context
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welviren.teelocal.MainActivity
import com.welviren.teelocal.R
import com.welviren.teelocal.idleMain
import com.welviren.teelocal.pageShots
import com.welviren.teelocal.pickLaunchMonitor
import com.welviren.teelocal.tapRow
import com.welviren.teelocal.ui.NovaDevicePickerActivity
import com.welviren.teelocal.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class NovaConnectionTest {
    private val loopback = InetAddress.getLoopbackAddress()

    @Test
    fun pickerResolvesFoundServicesOneAtATimeAndReturnsThePickedOne() {
        val picker = Robolectric.buildActivity(NovaDevicePickerActivity::class.java).setup().get()
        val nsd = shadowOf(picker.getSystemService(Context.NSD_SERVICE) as NsdManager)
        // At start the picker registers exactly one discovery listener for the service type.
        val discovery = nsd.getDiscoveryListeners(NovaProtocol.OPENAPI_SERVICE_TYPE)!!.single()
        val services = listOf("Nova Bay 1", "Nova Bay 2", "Nova Bay 3").map { name ->
            NsdServiceInfo().apply { serviceName = name; serviceType = NovaProtocol.OPENAPI_SERVICE_TYPE }
        }
        services.forEach { discovery.onServiceFound(it) }
        // Resolves run one at a time: the second service has no resolve listener until the first
        // one finishes.
        assertTrue(nsd.getResolveListeners(services[1]).isNullOrEmpty()) // one resolve at a time

        fun resolved(service: NsdServiceInfo, port: Int) = NsdServiceInfo().apply {
            serviceName = service.serviceName; host = loopback; this.port = port
        }
        // Each outcome starts the next pending resolve. That is why listeners for services 1 and 2
        // exist by the time the test uses them.
        nsd.getResolveListeners(services[0])!!.single().onServiceResolved(resolved(services[0], 2921))
        // A failed resolve adds no row, and the queue moves on.
        nsd.getResolveListeners(services[1])!!.single().onResolveFailed(services[1], NsdManager.FAILURE_INTERNAL_ERROR)
        nsd.getResolveListeners(services[2])!!.single().onServiceResolved(resolved(services[2], 2922))
        idleMain()
        assertEquals(2, picker.findViewById<RecyclerView>(R.id.deviceList).adapter!!.itemCount)
        // There are two rows because Nova Bay 2 failed to resolve.
        assertEquals("Found 2 devices — tap one to connect.", picker.findViewById<TextView>(R.id.status).text.toString())

        // Row 1 is Nova Bay 3, so its host and port 2922 come back.
        tapRow(picker, 1)
        val result = shadowOf(picker).resultIntent
        assertEquals(loopback.hostAddress, result.getStringExtra("nova_host"))
        assertEquals(2922, result.getIntExtra("nova_port", 0))
        assertEquals(8, result.getStringExtra("lm_session_id")!!.length)
    }

    @Test
    fun eachBallDataObjectOfTheStreamReachesThePageUntilTheServerCloses() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val lmIcon = main.findViewById<ImageView>(R.id.lmIcon)
        // Port 0 lets the system choose a free port, which is passed to the app in the intent. A
        // backlog of 1 suffices for the single connection.
        ServerSocket(0, 1, loopback).use { server ->
            pickLaunchMonitor(
                main,
                Intent().putExtra("lm_type", "nova").putExtra("nova_host", loopback.hostAddress)
                    .putExtra("nova_port", server.localPort).putExtra("lm_session_id", "nova1"),
            )
            assertEquals("Nova Open Launch", lmIcon.contentDescription)
            server.accept().use { client ->
                val out = client.getOutputStream()
                // The first write stops halfway through an object, and the short sleep makes the
                // rest arrive in a later read, so the app must keep the tail between reads. The
                // Status object has no BallData and yields no shot.
                out.write("{\"BallData\":{\"Speed\":150.1}}\n{\"Status\":\"ready\"}{\"BallData\":".toByteArray())
                out.flush()
                Thread.sleep(50)
                out.write("{\"Speed\":140.2}}".toByteArray())
                out.flush()
                waitUntil("two shots") { pageShots(main).size == 2 }
            }
        }
        // Leaving the use blocks closes both sockets, after which the icon reverts to its default
        // description.
        waitUntil("the button to show disconnected") {
            lmIcon.contentDescription == main.getString(R.string.lm_button_description)
        }
        // Each page entry is an ingestGSProNative(...) call, and the text inside the parentheses
        // is the shot JSON.
        val shots = pageShots(main).map {
            JSONObject(it.substringAfter("ingestGSProNative(").removeSuffix(")"))
        }
        assertEquals(listOf(150.1, 140.2), shots.map { it.getJSONObject("BallData").getDouble("Speed") })
    }
}
