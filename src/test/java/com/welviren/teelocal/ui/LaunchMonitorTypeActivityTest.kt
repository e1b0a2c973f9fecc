/*
 * Tests the chooser that opens one picker per launch monitor type and hands the choice back to
 * MainActivity. The chooser starts the matching picker for a result. On OK, it finishes with its
 * own OK result that adds lm_type and passes lm_session_id through; a cancel leaves the result
 * cancelled. The recreate test checks that the chosen type survives the chooser being rebuilt
 * while its picker is open. The last test checks that MainActivity ignores a cancelled pick and
 * keeps its default button.
 */
package com.welviren.teelocal.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import com.welviren.teelocal.MainActivity
import com.welviren.teelocal.R
import com.welviren.teelocal.pickLaunchMonitor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchMonitorTypeActivityTest {
    private fun chooser() = Robolectric.buildActivity(LaunchMonitorTypeActivity::class.java).setup().get()

    @Test
    fun eachOptionOpensItsPickerAndTagsThePickersResult() {
        // Each option is paired with the picker it must start and the lm_type tag added to the
        // result.
        val options = listOf(
            Triple(R.id.squareGolfOption, DevicePickerActivity::class.java, "square"),
            Triple(R.id.r10Option, R10DevicePickerActivity::class.java, "r10"),
            Triple(R.id.novaOption, NovaDevicePickerActivity::class.java, "nova"),
            Triple(R.id.gsproListenOption, GsproListenerActivity::class.java, "gspro_listen"),
        )
        for ((option, picker, type) in options) {
            // Each option gets a fresh chooser, since a chooser finishes after one result.
            val chooser = chooser()
            chooser.findViewById<View>(option).performClick()
            val started = shadowOf(chooser).nextStartedActivityForResult
            assertEquals(picker.name, started.intent.component?.className)
            // The picker's extras, here lm_session_id, are copied into the chooser's own result.
            shadowOf(chooser).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("lm_session_id", "s"))
            assertTrue(chooser.isFinishing)
            assertEquals(Activity.RESULT_OK, shadowOf(chooser).resultCode)
            assertEquals(type, shadowOf(chooser).resultIntent.getStringExtra("lm_type"))
            assertEquals("s", shadowOf(chooser).resultIntent.getStringExtra("lm_session_id"))
        }
    }

    @Test
    fun aChooserRecreatedWhileItsPickerIsOpenStillTagsTheResult() {
        val controller = Robolectric.buildActivity(LaunchMonitorTypeActivity::class.java).setup()
        controller.get().findViewById<View>(R.id.novaOption).performClick()
        // The request code is needed to deliver the result to the recreated activity's registry.
        val requestCode = shadowOf(controller.get()).nextStartedActivityForResult.requestCode
        val chooser = controller.recreate().get()
        // Delivering the result through the new instance's registry shows that the pending type is
        // restored after recreation.
        chooser.activityResultRegistry.dispatchResult(requestCode, Activity.RESULT_OK, Intent())
        assertEquals("nova", shadowOf(chooser).resultIntent.getStringExtra("lm_type"))
    }

    @Test
    fun closeOrACancelledPickerChangesNothing() {
        val closed = chooser()
        // Close finishes the chooser with RESULT_CANCELED.
        closed.findViewById<View>(R.id.closeButton).performClick()
        assertTrue(closed.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).resultCode)

        val cancelled = chooser()
        cancelled.findViewById<View>(R.id.r10Option).performClick()
        // A cancelled picker finishes the chooser as cancelled too.
        shadowOf(cancelled).receiveResult(
            shadowOf(cancelled).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null,
        )
        assertTrue(cancelled.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).resultCode)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A cancelled result is ignored even though it names a type.
        pickLaunchMonitor(main, Intent().putExtra("lm_type", "gspro_listen"), Activity.RESULT_CANCELED)
        // A nova result with a host but no port also leaves the button in its unconnected state.
        pickLaunchMonitor(main, Intent().putExtra("lm_type", "nova").putExtra("nova_host", "h"))
        assertEquals(
            main.getString(R.string.lm_button_description),
            main.findViewById<ImageView>(R.id.lmIcon).contentDescription,
        )
    }
}
