/*
 * Runs MainActivity under Robolectric and checks its behaviour from the outside. The checks cover
 * the WebView it loads, the floating controls cluster the user can drag, and the scripts it
 * evaluates in the page. Scripts are read back through the page shadow in TestSupport.
 * lastArgument() cuts out the argument of the latest matching call, so a test can compare exactly
 * what the page received. Work posted to the main looper is run with idleMain() before each check,
 * and the monitor tests use real loopback sockets.
 */
package com.welviren.teelocal

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import com.welviren.teelocal.diag.LmEventLogger
import com.welviren.teelocal.ui.LaunchMonitorTypeActivity
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** The argument of the last call to [function] that the page received. */
    private fun lastArgument(main: MainActivity, function: String): String {
        val script = pageScripts(main).last { "$function(" in it }
        // Takes the text between the call's opening parenthesis and the script's last ')', so for
        // window.golfSim.reportBug("a") the result is "a", still quoted.
        return script.substring(script.indexOf("$function(") + function.length + 1, script.lastIndexOf(')'))
    }

    @Test
    fun startLoadsTheWebAppAndShowsTheButtonDisconnected() {
        val main = start().get()
        val webView = main.findViewById<WebView>(R.id.webView)
        val shadow = shadowOf(webView)
        assertEquals("https://localtee.app", shadow.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        // Only the suffix is checked, so the WebView's default user agent is kept in front of it.
        assertTrue(webView.settings.userAgentString.endsWith(" LocalTeeApp/1.0"))
        assertNotNull(shadow.getJavascriptInterface("AndroidAuthBridge"))
        assertEquals(
            main.getString(R.string.lm_button_description),
            main.findViewById<ImageView>(R.id.lmIcon).contentDescription,
        )
        val dot = main.findViewById<View>(R.id.lmStatusDot).background as GradientDrawable
        // With no monitor connected, the status dot is translucent white, alpha 102 of 255.
        assertEquals(Color.argb(102, 255, 255, 255), dot.color!!.defaultColor)
    }

    @Test
    fun dragKeepsTheClusterOnScreenAndTheNextStartPutsItBack() {
        val first = start()
        val main = first.get()
        val cluster = main.findViewById<View>(R.id.controlsCluster)
        val root = main.findViewById<View>(R.id.rootLayout)
        // The 8 dp edge margin in pixels; clamped positions are measured from it.
        val margin = 8 * main.resources.displayMetrics.density
        fun touch(action: Int, x: Float, y: Float) {
            val now = SystemClock.uptimeMillis()
            cluster.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
        }

        // A move past the slop picks the cluster up; it is dropped far outside the screen.
        touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        // A jump of thousands of pixels is past any touch slop, so the move alone starts the drag.
        touch(MotionEvent.ACTION_MOVE, -5000f, 5000f)
        touch(MotionEvent.ACTION_UP, -5000f, 5000f)
        // Clamping puts the cluster's left edge at the margin and its bottom edge one margin above
        // the root's bottom; the translation is that target minus the laid-out position.
        val x = margin - cluster.left
        val y = root.height - margin - cluster.height - cluster.top
        assertEquals(x, cluster.translationX, 0.01f)
        assertEquals(y, cluster.translationY, 0.01f)

        // A long press picks it up without moving; then a move shorter than the slop drags it.
        touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        // Held still for 400 ms, the touch counts as a long press and picks the cluster up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        // A move of (3, -2) is under the slop, but once the cluster is picked up it drags by
        // exactly that amount.
        touch(MotionEvent.ACTION_MOVE, 13f, 8f)
        touch(MotionEvent.ACTION_UP, 13f, 8f)
        assertEquals(x + 3, cluster.translationX, 0.01f)
        assertEquals(y - 2, cluster.translationY, 0.01f)
        assertEquals(null, shadowOf(main).nextStartedActivity) // neither gesture is a tap

        val prefs = main.getSharedPreferences("lm_controls", Context.MODE_PRIVATE)
        // The dropped offset is saved in preferences, and a new activity started after destroy
        // restores both axes.
        assertEquals(x + 3, prefs.getFloat("offset_x", 0f), 0.01f)
        first.pause().stop().destroy()
        val again = start().get().findViewById<View>(R.id.controlsCluster)
        assertEquals(x + 3, again.translationX, 0.01f)
        assertEquals(y - 2, again.translationY, 0.01f)
    }

    @Test
    fun bugReportSendsTheTextToThePageAndABlankOneSendsNothing() {
        val main = start().get()
        fun report(text: String) {
            tapInCluster(main.findViewById(R.id.controlsCluster), main.findViewById(R.id.reportBugButton))
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            (shadowOf(dialog).view as EditText).setText(text)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idleMain()
        }

        // Leading and trailing spaces are trimmed, while the inner quote and newline survive as
        // JSON escapes.
        report("  Ball \"flew\"\nleft  ")
        assertEquals(JSONObject.quote("Ball \"flew\"\nleft"), lastArgument(main, "window.golfSim.reportBug"))
        assertEquals("Thanks — bug report sent", ShadowToast.getTextOfLatestToast())

        val sent = pageScripts(main).size
        // A report that is blank after trimming sends no script.
        report("   \n ")
        assertEquals(sent, pageScripts(main).size)
    }

    @Test
    fun signInAnswersEachProviderAndARedirectWithoutARequestIsIgnored() {
        val controller = start()
        val main = controller.get()
        val bridge = shadowOf(main.findViewById<WebView>(R.id.webView))
            .getJavascriptInterface("AndroidAuthBridge") as AndroidAuthBridge
        fun answer(provider: String, requestId: String): JSONObject {
            // Each request is answered by a script whose JSON object echoes the requestId.
            bridge.startAuth(provider, requestId)
            idleMain()
            return JSONObject(lastArgument(main, "window.__localTeeNativeAuthResult"))
        }

        val google = answer("google", "r1")
        assertEquals("r1", google.getString("requestId"))
        assertFalse(google.getBoolean("ok"))
        assertEquals("Google sign-in isn't configured on Android yet", google.getString("error"))
        assertEquals("Apple sign-in isn't available on Android", answer("apple", "r2").getString("error"))
        // An unknown provider gets a generic error and its name echoed back.
        val unknown = answer("github", "r3")
        assertEquals("github", unknown.getString("provider"))
        assertEquals("unknown provider", unknown.getString("error"))

        val answers = pageScripts(main).size
        // An OAuth redirect that arrives after every request has been answered must not add a
        // script.
        controller.newIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse("com.welviren.teelocal:/oauth2redirect#state=s&id_token=t"))
        )
        idleMain()
        assertEquals(answers, pageScripts(main).size)
    }

    @Test
    fun launchMonitorEventsReachThePageWithTheirFields() {
        val main = start().get()
        LmEventLogger.log("nova", "connecting", "sess9", mapOf("host" to "nova.local", "port" to 2921, "x" to null))
        idleMain()
        // The argument is a JSON string literal holding the event's JSON, so JSONTokener unquotes
        // it before it is parsed as an object.
        val event = JSONObject(JSONTokener(lastArgument(main, "window.golfSim.reportLmEvent")).nextValue() as String)
        assertEquals("nova", event.getString("monitor"))
        assertEquals("connecting", event.getString("type"))
        assertEquals("sess9", event.getString("session"))
        // Data entries sit at the top level of the event, beside monitor, type and session, and a
        // null entry is still present as a key.
        assertEquals("nova.local", event.getString("host"))
        assertEquals(2921, event.getInt("port"))
        assertTrue(event.has("x"))
        // The app adds its own version and device fields to the event.
        assertEquals("1.0 (1)", event.getString("appVersion"))
        assertTrue(event.has("device"))
    }

    @Test
    fun choosingAnotherMonitorOrClosingTheAppEndsTheCurrentConnection() {
        val controller = start()
        val main = controller.get()
        val lmIcon = main.findViewById<ImageView>(R.id.lmIcon)
        pickLaunchMonitor(main, Intent().putExtra("lm_type", "gspro_listen"))
        val loopback = InetAddress.getLoopbackAddress()
        // Choosing GSPro listening starts a server on port 9210, proven here by one client
        // connecting.
        connectToGsproListener().close()

        // Port 0 lets the system pick a free port for the Nova server the app is pointed at.
        ServerSocket(0, 1, loopback).use { nova ->
            pickLaunchMonitor(
                main,
                Intent().putExtra("lm_type", "nova").putExtra("nova_host", loopback.hostAddress)
                    .putExtra("nova_port", nova.localPort),
            )
            // Accepting proves the app connected to the chosen Nova host and port.
            val client = nova.accept()
            waitUntil("the listener to stop") {
                // The check passes only when connecting to 9210 fails, meaning the old listener
                // stopped once another monitor was chosen.
                try { Socket(loopback, 9210).close(); false } catch (_: IOException) { true }
            }
            assertEquals("Nova Open Launch", lmIcon.contentDescription)

            controller.pause().stop().destroy()
            // The timeout turns a connection left open into a failure after 5 s instead of a hang.
            client.soTimeout = 5_000
            // -1 is end of stream: destroying the activity closed the app's side of the Nova
            // connection.
            assertEquals(-1, client.getInputStream().read())
        }
    }

    @Test
    fun launchMonitorButtonOpensTheChooser() {
        val main = start().get()
        tapInCluster(main.findViewById(R.id.controlsCluster), main.findViewById(R.id.connectLmButton))
        assertEquals(
            LaunchMonitorTypeActivity::class.java.name,
            shadowOf(main).nextStartedActivityForResult.intent.component?.className,
        )
    }
}
