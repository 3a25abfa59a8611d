/*
 * Builds and posts a notification saying a firmware update is available for one device. When run,
 * it takes the device's name from StorageInteractor as the title and joins two string resources
 * with a newline for the body. It wraps an Intent to First that carries the device JSON in a
 * PendingIntent, then hands everything to the receiver's sendNotification.
 */
package app.ble.notify

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.velvivio.tallavo.R
import com.velvivio.tallavo.model.storage.StorageInteractor
import com.velvivio.tallavo.receiver.TallavoBLEReceiver
import com.velvivio.tallavo.view.First
import org.json.JSONObject

/**
 * Runnable that posts the firmware-update notification for one tallavo; the whole device JSON
 * travels to First as a string extra.
 */
class FirmwareUpdateNotifier(
    private val receiver: TallavoBLEReceiver,
    private val context: Context,
    private val device: JSONObject
) : Runnable {

    override fun run() {
        context.resources
        val timestamp = System.currentTimeMillis()

        val titleText = StorageInteractor.getInstance().optName(device)
        val messageText = context.getString(R.string.tallavo_firmware_update_avaiable) +
                "\n" +
                context.getString(R.string.tallavo_firmware_update_press_to_start)

        val messageIntent = Intent(context.applicationContext, First::class.java)
        // SINGLE_TOP makes a First that is already on top receive this intent through onNewIntent,
        // instead of a second copy being stacked.
        messageIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        val action = "MY_DEVICE_NOTIFICATION_FW_UPGRADE"
        messageIntent.action = action
        // The device travels as its JSON text, so the opened screen has to parse the string back
        // into a JSONObject to read any field.
        messageIntent.putExtra("device", device.toString())
        messageIntent.putExtra("fw_upgrade_available", "")

        // Unique request code so each notification gets its own PendingIntent
        val messagePendingIntent = PendingIntent.getActivity(
            context,
            System.currentTimeMillis().toInt(),
            messageIntent,
            PendingIntent.FLAG_CANCEL_CURRENT
        )

        // The timestamp was captured at the start of run, before the texts were built. The same
        // action string is passed again for the two later string arguments.
        receiver.sendNotification(
            context,
            action,
            R.drawable.tallavo_status_connected,
            timestamp,
            messagePendingIntent,
            "MY_DEVICE_NOTIFICATION_FW_UPGRADE",
            titleText,
            messageText,
            4444,
            "MY_DEVICE_NOTIFICATION_FW_UPGRADE"
        )
    }
}
