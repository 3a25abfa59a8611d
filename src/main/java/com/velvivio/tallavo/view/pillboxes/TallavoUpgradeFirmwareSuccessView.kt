/*
 * Shows the firmware-upgrade success screen with a transparent status bar and dark status-bar
 * icons on API 23 and later. Its OK button reports RESULT_OK to the caller with an empty Intent
 * and closes the activity.
 */
package com.velvivio.tallavo.view.pillboxes

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.velvivio.tallavo.R
import kotlinx.android.synthetic.main.activity_tallavo_upgrade_firmware_success_view.*

class TallavoUpgradeFirmwareSuccessView : AppCompatActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tallavo_upgrade_firmware_success_view)

        val sdk = Build.VERSION.SDK_INT
        window.statusBarColor = ContextCompat.getColor(this, R.color.Transparent)
        if (sdk >= Build.VERSION_CODES.M)
        {
            // Assigning this flag replaces the whole systemUiVisibility value, so any other UI
            // flags set earlier are cleared. The light-status-bar flag exists only from API 23,
            // hence the version check.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        tallavo_upgrade_fw_success_btn_ok.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(view: View)
            {
                val data: Intent = Intent()
                setResult(Activity.RESULT_OK, data)
                finish()
            }
        })
    }
}
