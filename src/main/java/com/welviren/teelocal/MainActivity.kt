/*
 * Hosts a fullscreen web page that runs the simulator and feeds it shots from one launch-monitor
 * source at a time. A floating button cluster opens a type picker through pickDevice, and the
 * result selects one of four connect methods. Each connect method first calls disconnectAny, then
 * stores a new manager in its own field and forwards every shot to the page through
 * pushShotIntoWebView. updateLmButtonState mirrors the connection state in the status dot. The
 * cluster can be long-pressed and dragged, with its clamped offset saved in shared preferences,
 * and VIEW intents carrying auth redirects are handed to the JavaScript bridge.
 */
package com.welviren.teelocal

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.welviren.teelocal.ble.SquareGolfBleManager
import com.welviren.teelocal.ble.r10mock.R10BleManager
import com.welviren.teelocal.diag.LmEventLogger
import com.welviren.teelocal.gsprolisten.GsproListenerManager
import com.welviren.teelocal.nova.NovaConnectionManager
import com.welviren.teelocal.ui.DevicePickerActivity
import com.welviren.teelocal.ui.LaunchMonitorTypeActivity
import com.welviren.teelocal.ui.NovaDevicePickerActivity
import com.welviren.teelocal.ui.R10DevicePickerActivity
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.max

class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    private lateinit var rootLayout: View
    private lateinit var controlsCluster: View
    private lateinit var connectLmButton: View
    private lateinit var reportBugButton: View
    private lateinit var lmStatusDot: View
    private lateinit var lmIcon: ImageView

    /**
     * At most one of these four manager fields is set at a time: every connect path calls
     * disconnectAny first, and each listener's onDisconnected clears its field only while that
     * field still holds the same instance.
     */
    private var squareBleManager: SquareGolfBleManager? = null
    private var r10BleManager: R10BleManager? = null
    private var novaManager: NovaConnectionManager? = null
    private var gsproListenerManager: GsproListenerManager? = null
    /**
     * Created in onCreate after the web view is configured; handleAuthRedirect does nothing while
     * this is still null.
     */
    private var androidAuthBridge: AndroidAuthBridge? = null

    /**
     * Registered as a property initializer so it exists before the activity starts, which the
     * activity result API requires. The returned lm type selects the connect path; a missing or
     * unrecognised type falls to the else branch and its device picker extras.
     */
    private val pickDevice = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        val data = result.data ?: return@registerForActivityResult
        when (data.getStringExtra(LaunchMonitorTypeActivity.EXTRA_LM_TYPE)) {
            LaunchMonitorTypeActivity.LM_TYPE_GSPRO_LISTEN -> startGsproListener()
            LaunchMonitorTypeActivity.LM_TYPE_NOVA -> {
                val host = data.getStringExtra(NovaDevicePickerActivity.EXTRA_HOST) ?: return@registerForActivityResult
                // A missing port reads as -1, and takeIf drops it, as it does 0, so no connection
                // is attempted without a positive port.
                val port = data.getIntExtra(NovaDevicePickerActivity.EXTRA_PORT, -1).takeIf { it > 0 } ?: return@registerForActivityResult
                connectToNovaDevice(host, port, data.getStringExtra(NovaDevicePickerActivity.EXTRA_SESSION_ID))
            }
            LaunchMonitorTypeActivity.LM_TYPE_R10 -> {
                val address = data.getStringExtra(R10DevicePickerActivity.EXTRA_DEVICE_ADDRESS) ?: return@registerForActivityResult
                connectToR10Device(address, data.getStringExtra(R10DevicePickerActivity.EXTRA_SESSION_ID))
            }
            else -> {
                val address = data.getStringExtra(DevicePickerActivity.EXTRA_DEVICE_ADDRESS) ?: return@registerForActivityResult
                connectToDevice(
                    address,
                    data.getBooleanExtra(DevicePickerActivity.EXTRA_IS_OMNI, false),
                    data.getStringExtra(DevicePickerActivity.EXTRA_SESSION_ID),
                )
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Keeps the display awake for the whole activity and requests a 60 Hz refresh rate for
        // this window.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.attributes = window.attributes.apply { preferredRefreshRate = 60f }

        webView = findViewById(R.id.webView)
        rootLayout = findViewById(R.id.rootLayout)
        controlsCluster = findViewById(R.id.controlsCluster)
        connectLmButton = findViewById(R.id.connectLmButton)
        reportBugButton = findViewById(R.id.reportBugButton)
        lmStatusDot = findViewById(R.id.lmStatusDot)
        lmIcon = findViewById(R.id.lmIcon)

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = WebViewClient()
        // Appends a fixed app marker to the existing user agent instead of replacing it.
        webView.settings.userAgentString = webView.settings.userAgentString + " LocalTeeApp/1.0"
        webView.loadUrl(LOCALTEE_URL)
        LmEventLogger.attach(webView)
        // The bridge is exposed to page scripts under the name AndroidAuthBridge; it must be
        // assigned before handleAuthRedirect runs on the launching intent, because that method
        // returns early while the field is null.
        androidAuthBridge = AndroidAuthBridge(this, webView).also {
            webView.addJavascriptInterface(it, "AndroidAuthBridge")
        }
        handleAuthRedirect(intent)

        // The button cluster floats over the fullscreen web view, so keep it
        // clear of the status bar at the top.
        ViewCompat.setOnApplyWindowInsetsListener(controlsCluster) { view, insets ->
            val statusTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            (view.layoutParams as ViewGroup.MarginLayoutParams).apply {
                // Places the cluster 8 raw pixels below the status bar inset; the insets are
                // returned unchanged for any other listeners.
                topMargin = statusTop + 8
            }.also { view.layoutParams = it }
            insets
        }

        setupClusterDrag()
        updateLmButtonState(connected = false)
        hideNavigationBar()
    }

    /**
     * Lazy, so the preferences file is first opened when setupClusterDrag reads the saved offset.
     */
    private val clusterPrefs: SharedPreferences by lazy {
        getSharedPreferences("lm_controls", MODE_PRIVATE)
    }

    /**
     * Converts dp to pixels with the display density; for example, 8 at density 3.0 gives 24f.
     */
    private fun dp(value: Int): Float = value * resources.displayMetrics.density

    /**
     * Last clamped translation of the cluster, restored from preferences at startup and re-applied
     * on every layout pass.
     */
    private var clusterOffsetX = 0f
    private var clusterOffsetY = 0f
    /**
     * Translation and raw pointer position captured at touch-down; each move is applied as a delta
     * from these.
     */
    private var dragBaseX = 0f
    private var dragBaseY = 0f
    private var dragStartRawX = 0f
    private var dragStartRawY = 0f
    /**
     * True from pickup (long press or slop exceeded) until the finger lifts; while true, the tap
     * is suppressed and the layout-driven re-clamp is skipped.
     */
    private var dragHeld = false

    /**
     * Posted on touch-down and removed on up, cancel or an early slop pickup, so it fires only for
     * a press held past holdDelayMs.
     */
    private val pickupRunnable = Runnable { beginHold() }
    private val pickupHandler = Handler(Looper.getMainLooper())

    private fun beginHold() {
        // Both the delayed runnable and the slop check can reach here; the guard limits the haptic
        // and the scale-up animation to one per gesture.
        if (dragHeld) return
        dragHeld = true
        controlsCluster.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        controlsCluster.animate().scaleX(1.05f).scaleY(1.05f).setDuration(140).start()
    }

    private fun setupClusterDrag() {
        clusterOffsetX = clusterPrefs.getFloat(PREF_OFFSET_X, 0f)
        clusterOffsetY = clusterPrefs.getFloat(PREF_OFFSET_Y, 0f)
        controlsCluster.translationX = clusterOffsetX
        controlsCluster.translationY = clusterOffsetY

        // Keep the saved position inside the screen whenever the layout changes,
        // but never while the cluster is being dragged.
        rootLayout.viewTreeObserver.addOnGlobalLayoutListener {
            if (!dragHeld) {
                // persist is false here, so layout passes never write preferences; only a
                // completed drag saves.
                applyClampedOffset(clusterOffsetX, clusterOffsetY, persist = false)
            }
        }

        val touchSlop = dp(8)
        val holdDelayMs = 320L

        // The cluster takes all touches: a long press (or a move past the slop)
        // picks it up for dragging, a plain tap is passed to the button under it.
        controlsCluster.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Raw screen coordinates are used because translating the view shifts the
                    // event's own x and y during the drag.
                    dragBaseX = controlsCluster.translationX
                    dragBaseY = controlsCluster.translationY
                    dragStartRawX = event.rawX
                    dragStartRawY = event.rawY
                    dragHeld = false
                    pickupHandler.postDelayed(pickupRunnable, holdDelayMs)
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - dragStartRawX
                    val dy = event.rawY - dragStartRawY
                    // Example: with touchSlop at 24px, a move of dx=30, dy=5 exceeds it, cancels
                    // the pending long-press timer and picks the cluster up at once.
                    if (!dragHeld && max(abs(dx), abs(dy)) > touchSlop) {
                        pickupHandler.removeCallbacks(pickupRunnable)
                        beginHold()
                    }
                    if (dragHeld) {
                        // Follows the finger from the base: base 100 plus dx 30 puts translationX
                        // at 130; clamping waits for the drop.
                        controlsCluster.translationX = dragBaseX + dx
                        controlsCluster.translationY = dragBaseY + dy
                    }
                    true
                }

                // Both end events cancel the pending pickup and shrink the cluster back. Only a
                // held drag is clamped and saved, and only a real ACTION_UP without a hold counts
                // as a tap, so a cancelled gesture triggers nothing.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    pickupHandler.removeCallbacks(pickupRunnable)
                    val wasHeld = dragHeld
                    dragHeld = false
                    controlsCluster.animate().scaleX(1f).scaleY(1f).setDuration(140).start()
                    if (wasHeld) {
                        applyClampedOffset(
                            controlsCluster.translationX,
                            controlsCluster.translationY,
                            persist = true,
                        )
                    } else if (event.actionMasked == MotionEvent.ACTION_UP) {
                        // event.x and event.y are relative to the cluster, the same space as the
                        // children's bounds used by hitTest; a tap outside both buttons is
                        // ignored.
                        val tapX = event.x
                        val tapY = event.y
                        if (hitTest(connectLmButton, tapX, tapY)) {
                            onTapConnectLm()
                        } else if (hitTest(reportBugButton, tapX, tapY)) {
                            showReportBugDialog()
                        }
                    }
                    true
                }

                else -> false
            }
        }
    }

    private fun onTapConnectLm() {
        // Opens the type picker; its result is handled by pickDevice.
        pickDevice.launch(Intent(this, LaunchMonitorTypeActivity::class.java))
    }

    // Coordinates are in the cluster's own space, where its children are laid out.
    private fun hitTest(child: View, x: Float, y: Float): Boolean =
        x >= child.left && x <= child.right && y >= child.top && y <= child.bottom

    // Clamps the cluster translation so it stays at least 8dp inside the root layout.
    private fun applyClampedOffset(rawX: Float, rawY: Float, persist: Boolean) {
        // Before the first layout the sizes are zero; returning here leaves clusterOffsetX and Y
        // untouched, so the global layout listener can apply them once sizes exist.
        if (rootLayout.width == 0 || rootLayout.height == 0) return
        if (controlsCluster.width == 0) return
        val margin = dp(8)
        val minX = margin - controlsCluster.left
        // Bounds are translations relative to the cluster's laid-out position. Example: root width
        // 1080, margin 24, cluster left 900 and width 150 give minX -876 and maxX 6, so a raw 50
        // becomes 6.
        val maxX = rootLayout.width - margin - controlsCluster.width - controlsCluster.left
        val minY = margin - controlsCluster.top
        val maxY = rootLayout.height - margin - controlsCluster.height - controlsCluster.top
        // max(minX, maxX) keeps the range non-empty when the cluster is larger than the root minus
        // margins, because coerceIn throws on an inverted range; in that case the cluster pins to
        // the min edge.
        val x = rawX.coerceIn(minX, max(minX, maxX))
        val y = rawY.coerceIn(minY, max(minY, maxY))
        controlsCluster.translationX = x
        controlsCluster.translationY = y
        clusterOffsetX = x
        clusterOffsetY = y
        if (persist) {
            // apply() writes in the background; the in-memory offsets above are already updated.
            clusterPrefs.edit()
                .putFloat(PREF_OFFSET_X, x)
                .putFloat(PREF_OFFSET_Y, y)
                .apply()
        }
    }

    private fun showReportBugDialog() {
        val input = EditText(this).apply {
            hint = "What happened?"
            minLines = 4
            setPadding(48, 32, 48, 32)
        }
        AlertDialog.Builder(this)
            .setTitle("Report Bug")
            .setView(input)
            .setPositiveButton("Send") { _, _ ->
                val description = input.text?.toString()?.trim().orEmpty()
                // A blank or whitespace-only description closes the dialog without sending
                // anything.
                if (description.isEmpty()) return@setPositiveButton
                // JSONObject.quote turns the text into a quoted, escaped string literal, so it
                // reaches reportBug as one argument; the golfSim guard makes the call do nothing
                // when the page has not defined it.
                webView.evaluateJavascript(
                    "window.golfSim && window.golfSim.reportBug(${JSONObject.quote(description)})",
                    null,
                )
                Toast.makeText(this, "Thanks — bug report sent", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun updateLmButtonState(connected: Boolean, deviceName: String? = null) {
        // Precedence: the device name when connected, a generic label when connected without a
        // name, otherwise the string resource.
        lmIcon.contentDescription = when {
            connected && deviceName != null -> deviceName
            connected -> "Connected"
            else -> getString(R.string.lm_button_description)
        }
        (lmStatusDot.background as? GradientDrawable)?.setColor(
            if (connected) ContextCompat.getColor(this, R.color.lm_connected_green)
            else Color.argb(102, 255, 255, 255)
        )
    }

    // Immersive sticky: hide the navigation bar; a swipe shows it transiently.
    private fun hideNavigationBar() {
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.navigationBars())
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Hides the navigation bar again whenever the window regains focus, for example after a
        // dialog or another activity closes.
        if (hasFocus) hideNavigationBar()
    }

    /**
     * Stops whichever manager is set and clears its field before a new one is created; the button
     * returns to its idle look even when nothing was connected.
     */
    private fun disconnectAny() {
        squareBleManager?.disconnect()
        squareBleManager = null
        r10BleManager?.disconnect()
        r10BleManager = null
        novaManager?.disconnect()
        novaManager = null
        gsproListenerManager?.stop()
        gsproListenerManager = null
        updateLmButtonState(connected = false)
    }

    private fun connectToDevice(address: String, isOmni: Boolean, lmSessionId: String?) {
        disconnectAny()
        val bluetoothManager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        // A null adapter shows a toast and returns before any manager is created; disconnectAny
        // has already run, so the previous connection stays closed.
        val device = bluetoothManager.adapter?.getRemoteDevice(address) ?: run {
            Toast.makeText(this, "Could not find that Bluetooth device", Toast.LENGTH_SHORT).show()
            return
        }

        // lateinit lets the listener object, built inside the constructor call, compare against
        // the manager it belongs to once the assignment completes.
        lateinit var manager: SquareGolfBleManager
        manager = SquareGolfBleManager(
            this,
            device,
            object : SquareGolfBleManager.Listener {
                override fun onStatus(text: String) {
                    Log.i(TAG, "[ble] $text")
                    Toast.makeText(this@MainActivity, text, Toast.LENGTH_SHORT).show()
                }

                override fun onShot(shotJson: JSONObject) {
                    pushShotIntoWebView(shotJson)
                }

                override fun onDisconnected() {
                    // A connection already ended by disconnectAny() must not reset its successor.
                    if (squareBleManager !== manager) return
                    squareBleManager = null
                    updateLmButtonState(connected = false)
                }
            },
            lmSessionId ?: LmEventLogger.newSessionId(),
        )
        manager.setIsOmni(isOmni)
        squareBleManager = manager
        // The button shows connected before connect() is called; this manager's onDisconnected
        // returns it to the idle state.
        updateLmButtonState(connected = true, deviceName = "SquareGolf")
        manager.connect()
    }

    private fun connectToR10Device(address: String, lmSessionId: String?) {
        disconnectAny()
        val bluetoothManager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        val device = bluetoothManager.adapter?.getRemoteDevice(address) ?: run {
            Toast.makeText(this, "Could not find that Bluetooth device", Toast.LENGTH_SHORT).show()
            return
        }

        lateinit var manager: R10BleManager
        manager = R10BleManager(
            this,
            device,
            object : R10BleManager.Listener {
                override fun onStatus(text: String) {
                    Log.i(TAG, "[r10-ble] $text")
                    Toast.makeText(this@MainActivity, text, Toast.LENGTH_SHORT).show()
                }

                override fun onShot(shotJson: JSONObject) {
                    pushShotIntoWebView(shotJson)
                }

                override fun onDisconnected() {
                    // Same identity check as the other paths: a callback from a manager that has
                    // since been replaced is ignored.
                    if (r10BleManager !== manager) return
                    r10BleManager = null
                    updateLmButtonState(connected = false)
                }
            },
            lmSessionId ?: LmEventLogger.newSessionId(),
        )
        r10BleManager = manager
        updateLmButtonState(connected = true, deviceName = "Garmin R10")
        manager.connect()
    }

    private fun connectToNovaDevice(host: String, port: Int, lmSessionId: String?) {
        disconnectAny()
        // No Bluetooth lookup on this path: the picker supplies the host and port directly.
        lateinit var manager: NovaConnectionManager
        manager = NovaConnectionManager(
            host,
            port,
            object : NovaConnectionManager.Listener {
                override fun onStatus(text: String) {
                    Log.i(TAG, "[nova] $text")
                    Toast.makeText(this@MainActivity, text, Toast.LENGTH_SHORT).show()
                }

                override fun onShot(shotJson: JSONObject) {
                    pushShotIntoWebView(shotJson)
                }

                override fun onDisconnected() {
                    if (novaManager !== manager) return
                    novaManager = null
                    updateLmButtonState(connected = false)
                }
            },
            lmSessionId ?: LmEventLogger.newSessionId(),
        )
        novaManager = manager
        updateLmButtonState(connected = true, deviceName = "Nova Open Launch")
        manager.connect()
    }

    private fun startGsproListener() {
        disconnectAny()
        // Unlike the other paths, this one takes no session id and is started with start() rather
        // than connect().
        lateinit var manager: GsproListenerManager
        manager = GsproListenerManager(
            object : GsproListenerManager.Listener {
                override fun onStatus(text: String) {
                    Log.i(TAG, "[gspro-listen] $text")
                    Toast.makeText(this@MainActivity, text, Toast.LENGTH_SHORT).show()
                }

                override fun onShot(shotJson: JSONObject) {
                    pushShotIntoWebView(shotJson)
                }

                override fun onDisconnected() {
                    if (gsproListenerManager !== manager) return
                    gsproListenerManager = null
                    updateLmButtonState(connected = false)
                }
            },
        )
        gsproListenerManager = manager
        updateLmButtonState(connected = true, deviceName = "Open Listener")
        manager.start()
    }

    private fun pushShotIntoWebView(shotJson: JSONObject) {
        // The JSONObject's string form is spliced in as a JavaScript object literal; the golfSim
        // guard makes the expression evaluate to undefined instead of throwing when the page has
        // not defined it.
        val script = "window.golfSim && window.golfSim.ingestGSProNative($shotJson)"
        // The callback logs whatever value the page's call returns.
        webView.evaluateJavascript(script) { result ->
            Log.d(TAG, "ingestGSProNative result: $result")
        }
    }

    companion object {
        private const val TAG = "MainActivity"
        private const val LOCALTEE_URL = "https://localtee.app"
        /**
         * Keys in the lm_controls preferences file that hold the cluster's clamped offset in
         * pixels.
         */
        private const val PREF_OFFSET_X = "offset_x"
        private const val PREF_OFFSET_Y = "offset_y"
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this redirect instead of the launching
        // intent.
        setIntent(intent)
        handleAuthRedirect(intent)
    }

    private fun handleAuthRedirect(intent: Intent?) {
        val bridge = androidAuthBridge ?: return
        // Only VIEW intents that carry a data URI reach the bridge; launcher starts and other
        // intents are ignored.
        if (intent == null || intent.action != Intent.ACTION_VIEW || intent.data == null) return
        bridge.handleRedirect(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Tears down whichever connection is still open when the activity is destroyed.
        disconnectAny()
    }
}
