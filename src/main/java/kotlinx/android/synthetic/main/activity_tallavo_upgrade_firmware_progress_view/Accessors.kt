package kotlinx.android.synthetic.main.activity_tallavo_upgrade_firmware_progress_view

import android.app.Activity
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.velvivio.tallavo.R

// Views of layout activity_tallavo_upgrade_firmware_progress_view, looked up in the activity's
// content view on every access.

val Activity.tallavo_upgrade_fw_progress_txt_title: TextView
    get() = findViewById(R.id.tallavo_upgrade_fw_progress_txt_title)

val Activity.tallavo_upgrade_fw_progress_btn_cancel: Button
    get() = findViewById(R.id.tallavo_upgrade_fw_progress_btn_cancel)

val Activity.tallavo_upgrade_fw_progress_txt_time_remaining: TextView
    get() = findViewById(R.id.tallavo_upgrade_fw_progress_txt_time_remaining)

val Activity.tallavo_upgrade_fw_progress_progressbar: ProgressBar
    get() = findViewById(R.id.tallavo_upgrade_fw_progress_progressbar)

val Activity.tallavo_upgrade_fw_progress_txt_progress: TextView
    get() = findViewById(R.id.tallavo_upgrade_fw_progress_txt_progress)
