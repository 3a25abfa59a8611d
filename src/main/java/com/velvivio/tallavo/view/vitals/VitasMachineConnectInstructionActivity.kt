/*
 * Shows connection instructions for the Device.Type given in "device_type" while ScheduleService
 * is paused. onCreate sends PAUSE, and the exit dialog and a two-minute timeout both send START
 * before leaving. The OK button asks for location permissions. Once fine location is granted, the
 * result handler closes this screen and opens either the manual scan screen or the searching
 * screen, depending on the "scan_mode_manual" extra. The cancel button goes through the same exit
 * confirmation as Back.
 */
package com.velvivio.tallavo.view.vitals

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil

import com.velvivio.tallavo.R
import com.velvivio.tallavo.databinding.ActivityVitasMachineConnectInstructionBinding
import com.velvivio.tallavo.model.api.response.Device
import com.velvivio.tallavo.service.ScheduleService
import com.velvivio.tallavo.view.widget.DialogManager

class VitasMachineConnectInstructionActivity : AppCompatActivity() {
    /**
     * Request code for the permission request; onRequestPermissionsResult does not check it.
     */
    val REQUEST_PERMISSION = 102
    var mType: Device.Type? = null
    lateinit var mBinding: ActivityVitasMachineConnectInstructionBinding

    /**
     * Back only leaves after confirmation. The positive button restarts the service that onCreate
     * paused, then performs the normal back action.
     */
    override fun onBackPressed() {
        val exitDialog = DialogManager.getConfirmExitDialog(this)
        exitDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.vitals_button_terminate)) { _, _ ->
            startService(Intent(this@VitasMachineConnectInstructionActivity, ScheduleService::class.java).setAction("START"))
            super.onBackPressed()
        }
        exitDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), { _, _ -> {} })
        exitDialog.show()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_vitas_machine_connect_instruction)

        supportActionBar!!.setHomeButtonEnabled(false)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        // Precondition: the caller must supply "device_type", or creation throws.
        if (!intent.hasExtra("device_type"))
            throw Exception("should init with device type")

        mType = intent.getSerializableExtra("device_type") as Device.Type
        mBinding.type = mType
        mBinding.ok.setOnClickListener(ActionClickListener(this@VitasMachineConnectInstructionActivity, 0))
        mBinding.cancel.setOnClickListener(ActionClickListener(this@VitasMachineConnectInstructionActivity, 1))
        // Paused for as long as this screen is open; the exit dialog and the timeout both send
        // START.
        startService(Intent(this@VitasMachineConnectInstructionActivity, ScheduleService::class.java).setAction("PAUSE"))

        // Timeout of 120000 ms (2 minutes). The isFinishing check stops a second START when the
        // screen has already been left, including after the permission path.
        mBinding.root.postDelayed({
            if(!isFinishing){
                //開啟service
                startService(Intent(this@VitasMachineConnectInstructionActivity, ScheduleService::class.java).setAction("START"))
                finish()
            }
        } ,120000);
    }

    /**
     * Ignores requestCode and grantResults and re-checks fine location directly. The next screen
     * therefore opens whenever fine location is held, even if coarse or background location was
     * denied. If it is denied, nothing happens and the screen stays.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // This path sends no START, so the service stays paused when the next screen opens.
            finish()
            // A missing extra reads as false, so the searching screen is the default.
            if (intent.hasExtra("scan_mode_manual") && intent.getBooleanExtra("scan_mode_manual", false)) {
                val scan = Intent(this, VitalsManualScanActivity::class.java)
                scan.putExtra("device_type", mType)
                startActivity(scan)
            } else {
                val connect = Intent(this, VitasMachineSearchingActivity::class.java)
                connect.putExtra("device_type", mType)
                startActivity(connect)
            }
        }
    }

    /**
     * kind 0 is OK and requests permissions; kind 1 is cancel and behaves like Back; any other
     * value does nothing.
     */
    private class ActionClickListener(private val activity: VitasMachineConnectInstructionActivity, private val kind: Int) : View.OnClickListener {

        override fun onClick(v: View) {
            when (kind) {
                // Background location is left out from Android 11 on, where asking for it together
                // with foreground location is ignored.
                0 -> ActivityCompat.requestPermissions(
                    activity,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) else arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ),
                    activity.REQUEST_PERMISSION
                )
                1 -> activity.onBackPressed()
            }
        }

    }
}
