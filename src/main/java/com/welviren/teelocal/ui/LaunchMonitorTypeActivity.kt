/*
 * Lets the user choose a launch monitor type, opens the matching device picker, and passes that
 * picker's result back to its own caller with the chosen type added under EXTRA_LM_TYPE. Each
 * option click stores the type in pendingType, logs the choice, and launches its picker through
 * the one pickDevice launcher. The result callback then reads pendingType to tag the returned data
 * and finishes. pendingType is kept across recreation through the saved instance state, so it must
 * be set before each launch.
 */
package com.welviren.teelocal.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.welviren.teelocal.R
import com.welviren.teelocal.diag.LmEventLogger

class LaunchMonitorTypeActivity : AppCompatActivity() {

    /**
     * Set just before each picker launch and read back in the result callback to tag the result.
     * Saved with the instance state, so a recreated screen still tags the picker's result.
     */
    private var pendingType: String? = null

    // Forwards the picker's result to the caller, tagged with the chosen monitor type.
    private val pickDevice: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        result.data?.putExtra(EXTRA_LM_TYPE, pendingType)
        // The picker's result code passes through unchanged, so a cancel in the picker also
        // cancels this screen; when the picker returns no data intent, no type tag is added.
        setResult(result.resultCode, result.data)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch_monitor_type)
        // Null on a first launch; after recreation it restores the type set before the picker was
        // launched, so the result callback can still tag it.
        pendingType = savedInstanceState?.getString(EXTRA_LM_TYPE)

        findViewById<TextView>(R.id.closeButton).setOnClickListener {
            // The close option cancels with no data, so the caller gets no type.
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

        findViewById<TextView>(R.id.squareGolfOption).setOnClickListener {
            pendingType = LM_TYPE_SQUARE
            LmEventLogger.log(LM_TYPE_SQUARE, "type_selected")
            pickDevice.launch(Intent(this, DevicePickerActivity::class.java))
        }

        findViewById<TextView>(R.id.r10Option).setOnClickListener {
            pendingType = LM_TYPE_R10
            LmEventLogger.log(LM_TYPE_R10, "type_selected")
            pickDevice.launch(Intent(this, R10DevicePickerActivity::class.java))
        }

        findViewById<TextView>(R.id.novaOption).setOnClickListener {
            pendingType = LM_TYPE_NOVA
            LmEventLogger.log(LM_TYPE_NOVA, "type_selected")
            pickDevice.launch(Intent(this, NovaDevicePickerActivity::class.java))
        }

        findViewById<TextView>(R.id.gsproListenOption).setOnClickListener {
            pendingType = LM_TYPE_GSPRO_LISTEN
            LmEventLogger.log(LM_TYPE_GSPRO_LISTEN, "type_selected")
            pickDevice.launch(Intent(this, GsproListenerActivity::class.java))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(EXTRA_LM_TYPE, pendingType)
    }

    companion object {
        const val EXTRA_LM_TYPE = "lm_type"
        const val LM_TYPE_SQUARE = "square"
        const val LM_TYPE_R10 = "r10"
        const val LM_TYPE_NOVA = "nova"
        const val LM_TYPE_GSPRO_LISTEN = "gspro_listen"
    }
}
