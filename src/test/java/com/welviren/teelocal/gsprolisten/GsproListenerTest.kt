/*
 * Tests the listener mode, where the app runs a TCP server that accepts GSPro-style JSON from
 * other programs. The screen test reads the address shown and presses Start, whose outcome depends
 * on whether the host has a Wi-Fi address. The MainActivity test picks the listener type, sends
 * JSON over fresh socket connections from connectToGsproListener, and waits for the shots on the
 * page. It ends by destroying the activity to check that a client left open is disconnected.
 */
package com.welviren.teelocal.gsprolisten

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.welviren.teelocal.MainActivity
import com.welviren.teelocal.R
import com.welviren.teelocal.connectToGsproListener
import com.welviren.teelocal.pageShots
import com.welviren.teelocal.pickLaunchMonitor
import com.welviren.teelocal.ui.GsproListenerActivity
import com.welviren.teelocal.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.Inet4Address
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class GsproListenerTest {
    @Test
    fun screenShowsThisDevicesAddressWithThePortAndStartReturns() {
        val screen = Robolectric.buildActivity(GsproListenerActivity::class.java).setup().get()
        val shown = screen.findViewById<TextView>(R.id.addressValue).text.toString()
        screen.findViewById<View>(R.id.startButton).performClick()
        // Without an address, Start leaves the screen open. With one, the text is the IPv4 address
        // plus port 9210, and Start finishes the screen with OK.
        if (shown.startsWith("No WiFi address found")) {
            assertTrue(!screen.isFinishing) // Start waits for an address
        } else {
            assertTrue(shown, shown.endsWith(":9210"))
            assertTrue(InetAddress.getByName(shown.removeSuffix(":9210")) is Inet4Address)
            assertTrue(screen.isFinishing)
            assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        }
    }

    @Test
    fun eachClientsBallDataReachesThePageAndOtherMessagesDoNot() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        pickLaunchMonitor(main, Intent().putExtra("lm_type", "gspro_listen"))
        assertEquals("Open Listener", main.findViewById<ImageView>(R.id.lmIcon).contentDescription)
        // Each send opens its own connection and closes it once the text is written.
        fun send(text: String) = connectToGsproListener().use { it.getOutputStream().write(text.toByteArray()) }
        fun shots() = pageShots(main)

        send("{\"DeviceID\":\"A\",\"BallData\":{\"Speed\":120.5}}")
        waitUntil("the first shot") { shots().size == 1 }
        // This write carries two objects. The heartbeat has no BallData and is dropped, while the
        // second object becomes a shot.
        send("{\"Heartbeat\":true} {\"DeviceID\":\"B\",\"BallData\":{\"Speed\":99}}")
        waitUntil("the second shot") { shots().size == 2 }
        assertTrue(shots()[0], "\"Speed\":120.5" in shots()[0])
        assertTrue(shots()[1], "\"DeviceID\":\"B\"" in shots()[1])

        // This client stays connected after its shot is delivered.
        connectToGsproListener().use { idle ->
            idle.getOutputStream().write("{\"BallData\":{\"Speed\":80}}".toByteArray())
            waitUntil("the third shot") { shots().size == 3 }
            // The timeout makes the read below fail within five seconds, instead of hanging, if
            // the server never closes the socket.
            idle.soTimeout = 5_000
            controller.pause().stop().destroy()
            assertEquals(-1, idle.getInputStream().read()) // closing the app ends a client left open
        }
    }
}
