package com.welviren.teelocal

import android.webkit.WebView
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startLoadsTheWebAppAndShowsTheButtonDisconnected() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        val shadow = shadowOf(webView)
        assertEquals("https://localtee.app", shadow.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertTrue(webView.settings.userAgentString.endsWith(" LocalTeeApp/1.0"))
        assertNotNull(shadow.getJavascriptInterface("AndroidAuthBridge"))
        assertEquals(
            activity.getString(R.string.lm_button_description),
            activity.findViewById<ImageView>(R.id.lmIcon).contentDescription,
        )
    }
}
