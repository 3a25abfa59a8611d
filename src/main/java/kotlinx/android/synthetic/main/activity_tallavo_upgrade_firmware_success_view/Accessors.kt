package kotlinx.android.synthetic.main.activity_tallavo_upgrade_firmware_success_view

import android.app.Activity
import android.widget.Button
import com.velvivio.tallavo.R

// Views of layout activity_tallavo_upgrade_firmware_success_view, looked up in the activity's
// content view on every access.

val Activity.tallavo_upgrade_fw_success_btn_ok: Button
    get() = findViewById(R.id.tallavo_upgrade_fw_success_btn_ok)
