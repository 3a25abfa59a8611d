/*
 * Handles TallavoBLE messages for one device and drives the upgrade steps by reading and writing
 * the progress activity's fields. After a disconnect it waits 5 s, sets the upgrading flag and
 * reconnects in upgrade mode. When the process completes, it reads the link speed. A "7F" reply
 * makes it retry setSpeedForOAD, and any other reply makes it request the image version. An
 * identified image type selects the raw firmware to stream. Progress messages update the bar and
 * the remaining time. On success the success screen opens; on failure, retry exhaustion, or a
 * disconnect below 100 %, the activity returns RESULT_CODE_UPGRADE_FW_FAILED and finishes.
 */
package com.velvivio.tallavo.view.pillboxes

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.Toast
import com.flyingwing.android.util.Utils
import com.velvivio.tallavo.R
import com.velvivio.tallavo.peldeza.bluetooth.le.ImageInfo
import com.velvivio.tallavo.peldeza.bluetooth.le.OadProgressInfo
import com.velvivio.tallavo.model.connect.TallavoBLE
import com.velvivio.tallavo.model.storage.StorageInteractor
import kotlinx.android.synthetic.main.activity_tallavo_upgrade_firmware_progress_view.*
import java.io.InputStream

class UpgradeMessageHandler(private val activity: TallavoUpgradeFirmwareProgressView, private val deviceAddress: String): Handler.Callback {

    var isRequestBluetoothEnable = false
    /**
     * Last reported percent. A disconnect during an upgrade counts as a failure only while this is
     * below 100.
     */
    var progress = 0

    override fun handleMessage(msg: Message): Boolean {
        val message = msg.what

        // Messages that arrive after the activity starts finishing are ignored.
        if (activity.isFinishing) {
            return false
        }

        if (message == TallavoBLE.STATE_NOT_ENABLED) {
            // Alternating STATE_NOT_ENABLED messages alternate between prompting to enable Bluetooth
            // (returning early, with no toast) and showing the not-ready toast. STATE_DISCONNECTED resets the
            // toggle so the next STATE_NOT_ENABLED prompts again.
            isRequestBluetoothEnable = !isRequestBluetoothEnable
            if (isRequestBluetoothEnable) {
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                // The activity's onActivityResult acts only on REQUEST_CODE_UPGRADE_FW, so the
                // answer to request code 1 has no effect there.
                activity.startActivityForResult(enableBtIntent, 1)
                return false
            }
        } else if (message == TallavoBLE.STATE_DISCONNECTED) {
            isRequestBluetoothEnable = false
            // This branch starts an upgrade only when the device is below STATE_CONNECTING and no
            // upgrade is running yet. A disconnect during a running upgrade falls to the next
            // branch.
            if (TallavoBLE.getInstance().getDeviceState(deviceAddress) < TallavoBLE.STATE_CONNECTING && !activity.upgrading) {

                // The upgrading flag is set only inside this delayed block, 5 s after STATE_DISCONNECTED,
                // before connecting in upgrade mode.
                Handler(Looper.getMainLooper()).postDelayed({
                    activity.upgrading = true
                    TallavoBLE.getInstance().setDeviceIsUpgrading(deviceAddress)
                    TallavoBLE.getInstance().connect(activity, deviceAddress, activity.mDeviceName, true)
                }, 5000)
            } else if (activity.upgrading) {
                if (progress < 100) {
                    val resultIntent = Intent()
                    activity.setResult(activity.RESULT_CODE_UPGRADE_FW_FAILED, resultIntent)
                    activity.upgrading = false
                    val device = Utils.newJSONObject(activity.intent.getStringExtra("device"))
                    val address = StorageInteractor.getInstance().optAddress(device)
                    TallavoBLE.getInstance().setDeviceIsNotUpgrading(address)

                    activity.finish()
                }
            }
        }

        // STATE_NOT_ENABLED reaches here only on the toggles that did not return early above.
        if (message == TallavoBLE.STATE_NOT_SUPPORTED || message == TallavoBLE.STATE_NOT_ENABLED) {
            Toast.makeText(activity.applicationContext, R.string.tallavo_bluetooth_not_ready, Toast.LENGTH_SHORT).show()
        } else if (message == TallavoBLE.MSG_DEVICE_RESET) {
            val imageVersion = TallavoBLE.getInstance().getFwVersion(deviceAddress)!!
            // Only firmware versions starting with "2." get a disconnect 5 s after the reset;
            // other versions are left connected.
            if (imageVersion.startsWith("2.")) {
                Handler(Looper.getMainLooper()).postDelayed({
                    TallavoBLE.getInstance().disconnect(activity.applicationContext, deviceAddress)
                }, 5000)
            }
        } else if (message == TallavoBLE.MSG_DEVICE_SPEED) {
            // retryCount rises once per "7F" reply, so the seventh MSG_DEVICE_SPEED message after six "7F"
            // replies fails the upgrade. The count is reset for any later run.
            if (activity.retryCount > 5) {
                activity.retryCount = 0
                val resultIntent = Intent()
                activity.setResult(activity.RESULT_CODE_UPGRADE_FW_FAILED, resultIntent)
                activity.upgrading = false
                val device = Utils.newJSONObject(activity.intent.getStringExtra("device"))
                val address = StorageInteractor.getInstance().optAddress(device)
                TallavoBLE.getInstance().setDeviceIsNotUpgrading(address)

                activity.finish()
            } else {
                val data = msg.obj
                // A speed message with no payload, or one that arrives while not upgrading,
                // changes nothing.
                if (data != null) {
                    val dataStr = data as String
                    if (activity.upgrading) {
                        if (!dataStr.startsWith("7F")) {
                            TallavoBLE.getInstance().getImageVersion(deviceAddress)
                        } else {
                            if (dataStr.startsWith("7F")) {
                                activity.retryCount ++
                                TallavoBLE.getInstance().setSpeedForOAD(deviceAddress)
                            }
                        }
                    }
                }
            }
        } else if (message == TallavoBLE.MSG_DEVICE_SPEED_CHANGED) {
            if (activity.upgrading) {
                // After a speed change during an upgrade, the speed is read again.
                TallavoBLE.getInstance().getSpeed(deviceAddress)
            }
        } else if (message == TallavoBLE.MSG_DEVICE_OAD_IMAGE_IDENTIFY) {
            if (activity.upgrading) {
                val imageInfomatioin = msg.obj
                // Payloads that are not ImageInfo are ignored, so no transfer starts for them.
                if (imageInfomatioin is ImageInfo) {
                    val imageType = "${imageInfomatioin.imgType}"
                    val stream: InputStream

                    // Image type "A" loads the raw image whose name ends in "_b", and any other
                    // type loads the "_a" image. The stream goes to startUpdateFirmware and is not
                    // closed here.
                    if (imageType == "A") {
                        stream = activity.resources.openRawResource(R.raw.pillbox_2_0_7_20190128_b)
                    } else {
                        stream = activity.resources.openRawResource(R.raw.pillbox_2_0_7_20190128_a)
                    }

                    TallavoBLE.getInstance().startUpdateFirmware(deviceAddress, stream)
                    // Start time for the elapsed-time figure computed on message MSG_DEVICE_FW_UPDATE_SUCCESS.
                    activity.lStartTime = System.nanoTime()
                }
            }
        } else if (message == TallavoBLE.MSG_DEVICE_FW_UPDATE_PROGRESS) {
            val progressInfo = msg.obj as OadProgressInfo
            // The fraction becomes a truncated percent; for example 0.456 gives 45.
            progress = (progressInfo.mProgress * 100).toInt()

            activity.tallavo_upgrade_fw_progress_progressbar.progress = progress
            val progressText = "$progress%"
            activity.tallavo_upgrade_fw_progress_txt_progress.text = progressText
            val remaining: Double = progressInfo.mRemainTime.toDouble()
            // Splits the remaining seconds into whole minutes and the rest. For example 135.7
            // gives minutes 2 and seconds 135 − 120 = 15.
            val minutes = (remaining / 60).toInt()
            val minuteString = activity.getString(R.string.common_time_minute)
            val secondString = activity.getString(R.string.common_time_second)
            val time = "$minutes ${minuteString} ${remaining.toInt() - minutes * 60} ${secondString}"
            val remainingTime = activity.getString(R.string.tallavo_firmware_update_time_remaining, time)
            activity.tallavo_upgrade_fw_progress_txt_time_remaining.text = remainingTime
        } else if (message == TallavoBLE.MSG_DEVICE_FW_UPDATE_SUCCESS) {
            activity.lEndTime = System.nanoTime()

            val timeElapsed = (activity.lEndTime - activity.lStartTime) / 1000000 // ms

            activity.upgrading = false
            TallavoBLE.getInstance().setDeviceIsNotUpgrading(deviceAddress)
            val resultIntent = Intent(activity, TallavoUpgradeFirmwareSuccessView::class.java)
            // The success screen's result comes back through the activity's onActivityResult,
            // which forwards it and finishes.
            activity.startActivityForResult(resultIntent, activity.REQUEST_CODE_UPGRADE_FW)
        } else if (message == TallavoBLE.STATE_COMPLETE_ALL_PROCESS) {
            if (activity.upgrading) {
                // Once the upgrade-mode connection completes, reading the speed starts the speed
                // check above.
                TallavoBLE.getInstance().getSpeed(deviceAddress)
            }
        } else if (message == TallavoBLE.MSG_DEVICE_FW_UPDATE_FAILED) {
            val resultIntent = Intent()
            activity.setResult(activity.RESULT_CODE_UPGRADE_FW_FAILED, resultIntent)
            activity.upgrading = false
            val device = Utils.newJSONObject(activity.intent.getStringExtra("device"))
            val address = StorageInteractor.getInstance().optAddress(device)
            TallavoBLE.getInstance().setDeviceIsNotUpgrading(address)

            activity.finish()
        }

        // Returning false lets the Handler run its own handleMessage as well. The plain Handler
        // built around this callback adds nothing there.
        return false
    }
}
