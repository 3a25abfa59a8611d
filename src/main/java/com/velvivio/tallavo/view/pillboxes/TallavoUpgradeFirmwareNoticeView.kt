/*
 * Shows a firmware upgrade notice and, on OK, hands off to TallavoUpgradeFirmwareProgressView with
 * the launching intent's extras. The progress screen is started for a result under
 * REQUEST_CODE_UPGRADE_FW. When it returns, onActivityResult copies its result code to this
 * screen's caller and finishes. The toolbar's back button finishes without setting a result.
 */
package com.velvivio.tallavo.view.pillboxes

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.velvivio.tallavo.Global
import com.velvivio.tallavo.R

class TallavoUpgradeFirmwareNoticeView : AppCompatActivity() {
    lateinit var myToolbar: Toolbar
    val REQUEST_CODE_UPGRADE_FW = 22
    val RESULT_CODE_UPGRADE_FW_FAILED = 33

    /**
     * The child's result code passes through unchanged, but its data is replaced by an empty
     * Intent.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_UPGRADE_FW) {
            setResult(resultCode, Intent())
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tallavo_upgrade_firmware_notice_view)
        Global.requestOrientation(this)

        val r = resources


        // Setup the toolbar
        myToolbar = findViewById(R.id.tallavo_upgrade_fw_notice_toolbar)
        myToolbar.setNavigationIcon(R.drawable.common_icon_back);
        setSupportActionBar(myToolbar)
        myToolbar.setNavigationOnClickListener(ClickListener(0, this))

        // transparent status bar on top
        val sdkVersion = Build.VERSION.SDK_INT
        window.statusBarColor = ContextCompat.getColor(this, R.color.Transparent)
        if (sdkVersion >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }

        findViewById<Button>(R.id.tallavo_upgrade_fw_notice_btn_ok).setOnClickListener(ClickListener(1, this))
    }

    class ClickListener (private val action: Int, private val target: Any):
        View.OnClickListener {
        override fun onClick(v: View?) {
            when(action) {
                // Finishing without setResult leaves the default RESULT_CANCELED for the caller.
                0-> (target as TallavoUpgradeFirmwareNoticeView).finish()
                1-> {
                    val intent = Intent(target as TallavoUpgradeFirmwareNoticeView, TallavoUpgradeFirmwareProgressView::class.java)
                    val original = target.intent
                    // The launching intent must carry extras, because !! throws when it has none.
                    intent.putExtras(original.extras!!)
                    // This request code must match the check in onActivityResult, or the progress
                    // screen's result is never passed on.
                    target.startActivityForResult(intent, target.REQUEST_CODE_UPGRADE_FW)
                }
                else-> throw NullPointerException()
            }
        }
    }
}
