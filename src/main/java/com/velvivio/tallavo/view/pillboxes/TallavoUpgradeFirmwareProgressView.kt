/*
 * Runs a firmware upgrade screen for one Bluetooth device, named by the JSON extra "device", and
 * shows its progress. onCreate registers an UpgradeMessageHandler with TallavoBLE under the
 * device's address and marks the device as upgrading. It then disconnects the device and, after a
 * delay, reconnects it in upgrade mode. The handler and this activity share the internal fields
 * upgrading, retryCount and the start and end times. Cancel, back navigation and the success
 * screen's result each clear the upgrade mark and finish the activity.
 */
package com.velvivio.tallavo.view.pillboxes

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.flyingwing.android.util.Utils
import com.velvivio.tallavo.Global
import com.velvivio.tallavo.R
import com.velvivio.tallavo.model.connect.TallavoBLE
import com.velvivio.tallavo.model.storage.StorageInteractor
import kotlinx.android.synthetic.main.activity_tallavo_upgrade_firmware_progress_view.*

class TallavoUpgradeFirmwareProgressView: AppCompatActivity() {

    lateinit var myToolbar: Toolbar
    // Set to true only in the handler's delayed reconnect. Cancel, back, failure and success set
    // it back to false, and most of the handler's steps do nothing while it is false.
    internal var upgrading = false
    internal var lStartTime = 0L
    internal var lEndTime = 0L
    // Counts "7F" speed replies; the handler fails the upgrade once this exceeds 5.
    internal var retryCount = 0

    // Wraps the UpgradeMessageHandler callback and is handed to TallavoBLE under the device
    // address.
    private var upgradeHandler: Handler? = null

    internal var mDeviceName = ""

    // Request code for launching the success screen; onActivityResult matches on it.
    val REQUEST_CODE_UPGRADE_FW = 22
    // Result code returned to the caller when the handler gives up on the upgrade.
    val RESULT_CODE_UPGRADE_FW_FAILED = 33
    val RESULT_CODE_UPGRADE_FW_FAILED_LOW_BATTERY = 44

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tallavo_upgrade_firmware_progress_view)
        Global.requestOrientation(this)
        val resource = this.resources

        val storage = StorageInteractor.getInstance()
        // The same "device" extra is parsed again wherever the address is needed outside onCreate.
        val device = Utils.newJSONObject(intent.getStringExtra("device"))
        val deviceAddress = storage.optAddress(device)
        mDeviceName = storage.optName(device)

        myToolbar = findViewById<Toolbar>(R.id.tallavo_upgrade_fw_progress_toolbar)
        myToolbar.setNavigationIcon(R.drawable.common_icon_back)

        setSupportActionBar(myToolbar)
        // Back navigation does the same teardown as the cancel button: stop the transfer, clear
        // the flags, disconnect, finish.
        myToolbar.setNavigationOnClickListener {
            if (upgrading) {
                TallavoBLE.getInstance().stopUpdateFirmware(deviceAddress)
                upgrading = false
                TallavoBLE.getInstance().setDeviceIsNotUpgrading(deviceAddress)
                TallavoBLE.getInstance().disconnect(this@TallavoUpgradeFirmwareProgressView, deviceAddress)
            }

            finish()
        }

        val sdk = android.os.Build.VERSION.SDK_INT
        window.statusBarColor = ContextCompat.getColor(this, R.color.Transparent)

        // From API 23 the light status bar flag gives dark icons over the transparent bar.
        if (sdk >= android.os.Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        if (sdk >= android.os.Build.VERSION_CODES.N) {
            // The theme colour's ARGB hex has its alpha digits cut off for HTML. For example
            // 0xFF336699 gives "ff336699", which becomes "#336699". The two-argument fromHtml
            // exists only from API 24, so older devices use the one-argument form.
            tallavo_upgrade_fw_progress_txt_title.text = Html.fromHtml(resource.getString(R.string.tallavo_firmware_update_progress_title, "#" + Integer.toHexString(ContextCompat.getColor(this, R.color.ThemeColor)).substring(2)), Html.FROM_HTML_MODE_LEGACY)
        } else {
            tallavo_upgrade_fw_progress_txt_title.text = Html.fromHtml(resource.getString(R.string.tallavo_firmware_update_progress_title, "#" + Integer.toHexString(ContextCompat.getColor(this, R.color.ThemeColor)).substring(2)))
        }

        upgradeHandler = Handler(UpgradeMessageHandler(this, deviceAddress))
        // Registers the handler before any disconnect or connect below, so that their state
        // messages reach it.
        TallavoBLE.getInstance().putHandler(deviceAddress, upgradeHandler)

        // The upgrade mark is set again before each upgrade-mode connect, here and in the handler.
        TallavoBLE.getInstance().setDeviceIsUpgrading(deviceAddress)

        // A device whose state is above STATE_CONNECTING is disconnected first. The delayed check below
        // reconnects it in upgrade mode.
        if (TallavoBLE.getInstance().getDeviceState(deviceAddress) > TallavoBLE.STATE_CONNECTING) {
            TallavoBLE.getInstance().disconnect(this, deviceAddress)
        }

        // After 8 s, reconnect only if the state has dropped below STATE_CONNECTING and an upgrade has been
        // marked as running.
        Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
            override fun run() {
                if (TallavoBLE.getInstance().getDeviceState(deviceAddress) < TallavoBLE.STATE_CONNECTING && upgrading) {
                    TallavoBLE.getInstance().setDeviceIsUpgrading(deviceAddress)
                    TallavoBLE.getInstance().connect(this@TallavoUpgradeFirmwareProgressView, deviceAddress, mDeviceName, true)
                }
            }
        }, 8000)

        // With no upgrade running, cancel only finishes the activity.
        tallavo_upgrade_fw_progress_btn_cancel.setOnClickListener {
            if (upgrading) {
                TallavoBLE.getInstance().stopUpdateFirmware(deviceAddress)
                upgrading = false
                TallavoBLE.getInstance().setDeviceIsNotUpgrading(deviceAddress)
                TallavoBLE.getInstance().disconnect(this, deviceAddress)
            }

            finish()
        }
    }

    override fun onStart() {
        super.onStart()
        // Keeps the screen on while the activity is visible; onStop clears the flag.
        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Each start resets the label and bar; progress messages overwrite them later.
        tallavo_upgrade_fw_progress_txt_time_remaining.text = this.getString(R.string.tallavo_firmware_update_Initializing)
        tallavo_upgrade_fw_progress_progressbar.progress = 0
    }

    override fun onStop() {
        super.onStop()
        this.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CODE_UPGRADE_FW) { // getting result after finishing upgrading firmware
            // Passes the success screen's result code on to this activity's caller, with an empty
            // intent.
            setResult(resultCode, Intent())
            upgrading = false
            val device = Utils.newJSONObject(intent.getStringExtra("device"))
            val address = StorageInteractor.getInstance().optAddress(device)
            TallavoBLE.getInstance().setDeviceIsNotUpgrading(address)

            finish()
        }
    }
}
