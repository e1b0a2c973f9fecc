package com.welviren.teelocal.diag

import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import org.json.JSONObject
import java.util.UUID

/**
 * One shared tagged logger for every LM/BLE monitor so their diagnostics all
 * land in the same stream.
 *
 * Two sinks:
 *  - `Log.i` under tag `LmEventLogger`, visible via `adb logcat -s LmEventLogger`
 *  - the WebView, via `window.golfSim.reportLmEvent(json)`
 */
object LmEventLogger {
    private const val TAG = "LmEventLogger"

    private var webView: WebView? = null
    /**
     * The WebView may only be touched on the main thread, while log() is also called from
     * background threads.
     */
    private val main = Handler(Looper.getMainLooper())
    private var appVersion: String = "unknown"

    fun attach(webView: WebView) {
        this.webView = webView
        try {
            val pm = webView.context.packageManager
            val info = pm.getPackageInfo(webView.context.packageName, 0)
            appVersion = "${info.versionName} (${info.versionCode})"
        } catch (_: PackageManager.NameNotFoundException) {
        }
    }

    /** Short id to correlate every event from one start->stop lifetime, see [log]'s session param. */
    fun newSessionId(): String = UUID.randomUUID().toString().take(8)

    /**
     * @param monitor stable id for which listener family this is, e.g.
     *   "gspro_listener". Joined with [type] for grep-ability.
     * @param type event name, e.g. "listening_start_requested".
     * @param data arbitrary extra fields merged into the event.
     */
    fun log(monitor: String, type: String, session: String? = null, data: Map<String, Any?> = emptyMap()) {
        // Events logged before attach() are dropped with only a warning.
        val wv = webView ?: run {
            Log.w(TAG, "log($monitor/$type) dropped -- no WebView attached yet")
            return
        }
        val payload = JSONObject().apply {
            put("monitor", monitor)
            put("type", type)
            if (session != null) put("session", session)
            put("androidVersion", Build.VERSION.SDK_INT)
            put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
            put("appVersion", appVersion)
            // A null value is stored as JSONObject.NULL so the key still appears, since put(key,
            // null) would remove it.
            data.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) }
        }
        Log.i(TAG, "$monitor/$type ${session?.let { "[$it]" } ?: ""} $data")
        // The payload travels as a quoted JS string literal. The golfSim guard turns the call into
        // a no-op when the page has not defined the bridge.
        val js = "window.golfSim && window.golfSim.reportLmEvent(${JSONObject.quote(payload.toString())})"
        main.post {
            try {
                wv.evaluateJavascript(js, null)
            } catch (e: Exception) {
                Log.w(TAG, "failed to post lm event: $e")
            }
        }
    }
}
