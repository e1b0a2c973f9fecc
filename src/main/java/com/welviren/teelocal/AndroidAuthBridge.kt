/*
 * A page calls startAuth through the JavaScript interface. The bridge either answers at once with
 * an error, or opens Google's authorization page in a Custom Tab and remembers the request id and
 * a random state. The host must then pass the returning intent to handleRedirect, which checks the
 * scheme and state, clears the pending pair and reports the id_token or an error through deliver.
 * deliver turns each outcome into a JSON object and runs it in the WebView. Only one request is
 * pending at a time: a newer startGoogle call overwrites the older one, which then never gets an
 * answer.
 */
package com.welviren.teelocal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.browser.customtabs.CustomTabsIntent
import org.json.JSONObject
import java.util.UUID

/**
 * Bridges native Google sign-in into the web app.
 *
 * Google is obtained with an OAuth implicit flow in a Custom Tab: the
 * id_token comes back in the redirect fragment and is handed to the page
 * through window.__localTeeNativeAuthResult.
 *
 * While googleClientId still starts with "REPLACE_WITH_", startAuth
 * delivers an explanatory error instead. Apple never delivers a
 * credential here.
 */
class AndroidAuthBridge(private val activity: Activity, private val webView: WebView) {

    private val googleClientId: String = "REPLACE_WITH_GOOGLE_ANDROID_OAUTH_CLIENT_ID.apps.googleusercontent.com"
    private val redirectScheme: String = "com.welviren.teelocal"
    /**
     * handleRedirect compares only the scheme of this URI, not its path.
     */
    private val redirectUri: String = "$redirectScheme:/oauth2redirect"

    private var pendingRequestId: String? = null
    private var pendingState: String? = null

    @JavascriptInterface
    fun startAuth(provider: String, requestId: String) {
        // WebView calls JavaScript interface methods on a background thread, so the work moves to
        // the UI thread, where the Custom Tab is launched.
        activity.runOnUiThread {
            when (provider) {
                "google" -> startGoogle(requestId)
                "apple" -> deliver(requestId, provider, null, "Apple sign-in isn't available on Android")
                else -> deliver(requestId, provider, null, "unknown provider")
            }
        }
    }

    private fun startGoogle(requestId: String) {
        if (googleClientId.startsWith("REPLACE_WITH_")) {
            deliver(requestId, "google", null, "Google sign-in isn't configured on Android yet")
            return
        }
        // Both fields are set before the tab opens so that handleRedirect has something to match
        // against.
        pendingRequestId = requestId
        val state = UUID.randomUUID().toString()
        pendingState = state
        val nonce = UUID.randomUUID().toString()
        val authUrl = Uri.parse("https://accounts.google.com/o/oauth2/v2/auth")
            .buildUpon()
            .appendQueryParameter("client_id", googleClientId)
            .appendQueryParameter("redirect_uri", redirectUri)
            .appendQueryParameter("response_type", "id_token")
            .appendQueryParameter("scope", "openid email profile")
            .appendQueryParameter("nonce", nonce)
            .appendQueryParameter("state", state)
            .appendQueryParameter("prompt", "select_account")
            .build()
        CustomTabsIntent.Builder().build().launchUrl(activity, authUrl)
    }

    /**
     * Handles the OAuth redirect. Google returns the token in the
     * fragment: ...{redirectUri}#id_token=eyJ...
     */
    fun handleRedirect(intent: Intent) {
        // Returns quietly when nothing is pending, for example on a repeat redirect after the
        // first one cleared the fields.
        val requestId = pendingRequestId ?: return
        val expectedState = pendingState ?: return
        val data = intent.data ?: return
        if (data.scheme != redirectScheme) return

        val fragment = data.fragment ?: ""
        // A missing or wrong state leaves the pending request untouched, so a later matching
        // redirect can still complete it.
        if (fragmentValue(fragment, "state") != expectedState) return
        // Cleared before delivering so that the same request is answered once.
        pendingRequestId = null
        pendingState = null

        val idToken = fragmentValue(fragment, "id_token")

        if (idToken == null) {
            deliver(requestId, "google", null, "Google didn't return an id_token")
        } else {
            deliver(requestId, "google", idToken, null)
        }
    }

    /**
     * Splits on "&", then on the first "=" only. For "state=a&id_token=x%3D" with key "id_token",
     * this gives "x=". Entries without "=" are skipped, and the first match wins.
     */
    private fun fragmentValue(fragment: String, key: String): String? =
        fragment.split("&")
            .map { entry -> entry.split("=", limit = 2) }
            .firstOrNull { it.size == 2 && it[0] == key }
            ?.get(1)
            ?.let { Uri.decode(it) }

    private fun deliver(requestId: String, provider: String, idToken: String?, error: String?) {
        val result = JSONObject().apply {
            put("requestId", requestId)
            put("provider", provider)
            // ok is true exactly when no error is given.
            put("ok", error == null)
            if (idToken != null) put("idToken", idToken)
            if (error != null) put("error", error)
        }
        // The JSONObject's text is inlined as a JavaScript object literal. The leading check skips
        // the call if the page has not defined the callback.
        webView.post {
            webView.evaluateJavascript(
                "window.__localTeeNativeAuthResult && window.__localTeeNativeAuthResult($result)",
                null
            )
        }
    }
}
