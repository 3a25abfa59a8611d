package com.velvivio.tallavo.view.widget

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.velvivio.tallavo.R
import com.velvivio.tallavo.model.api.response.ApiError

/**
 * Builds the app's alert dialogs (not shown; callers add or replace buttons, then show them) and
 * posts local notifications.
 */
object DialogManager {

    /**
     * background false explains the location permission itself, true the background location
     * permission. The caller adds the OK button that asks for the permission.
     */
    fun getPermissionExplainDialog(context: Context, background: Boolean): AlertDialog {
        return AlertDialog.Builder(context)
            .setTitle(R.string.permission_location_title)
            .setMessage(if (background) R.string.permission_background_location_explain else R.string.permission_location_explain)
            .create()
    }

    /**
     * Asked when the device is already registered to another account. Yes runs confirm, cancel
     * runs cancel.
     */
    fun getOverrideDeviceDialog(context: Context, confirm: Runnable, cancel: Runnable): AlertDialog {
        return AlertDialog.Builder(context)
            .setMessage(R.string.vitals_device_override_message)
            .setPositiveButton(R.string.yes) { _, _ -> confirm.run() }
            .setNegativeButton(R.string.cancel) { _, _ -> cancel.run() }
            .create()
    }

    /**
     * Shows the server error. A locale_id naming a string resource of the app gives the
     * translated text; otherwise the server's message is shown.
     */
    fun getErrorDialog(context: Context, apiError: ApiError): AlertDialog {
        return AlertDialog.Builder(context)
            .setMessage(getErrorMessage(context, apiError))
            .setPositiveButton(R.string.ok, null)
            .create()
    }

    /**
     * response null means the request failed without a response (network failure); otherwise its
     * error body is read as ApiError.
     */
    fun getResponseErrorDialog(context: Context, response: retrofit2.Response<*>?): AlertDialog {
        var message = context.getString(R.string.common_network_not_available)
        if (response != null) {
            message = context.getString(R.string.connection_connect_failed)
            try {
                val apiError = Gson().fromJson(response.errorBody()!!.charStream(), ApiError::class.java)
                message = getErrorMessage(context, apiError)!!
            } catch (e: Exception) {
            }
        }
        return AlertDialog.Builder(context)
            .setMessage(message)
            .create()
    }

    fun getDeleteConfirmationDialog(context: Context): AlertDialog {
        return AlertDialog.Builder(context)
            .setMessage(R.string.vitals_device_delete_confirm_message)
            .create()
    }

    fun getConfirmExitDialog(context: Context): AlertDialog {
        return AlertDialog.Builder(context)
            .setMessage(R.string.vitals_confirm_exit_message)
            .create()
    }

    /**
     * The device failed the compatibility check. Only OK closes the dialog, and it runs action.
     */
    fun getFakeDeviceAlertDialog(context: Context, action: () -> Unit): AlertDialog {
        return AlertDialog.Builder(context)
            .setMessage(R.string.alert_connect_fake_device)
            .setCancelable(false)
            .setPositiveButton(R.string.ok) { _, _ -> action() }
            .create()
    }

    /**
     * Posts a notification on channelId. tag and notificationId identify it, so a later one with
     * the same pair replaces it.
     */
    fun sendNotification(context: Context, channelId: String, `when`: Long, pendingIntent: PendingIntent,
                         tag: String, title: String, text: String, notificationId: Int) {
        val builder = NotificationCompat.Builder(context, channelId)
        builder.setContentTitle(title)
        builder.setContentText(text)
        builder.setColor(ContextCompat.getColor(context, R.color.ThemeColor))
        builder.setSmallIcon(R.drawable.ic_launcher_notification)
        builder.setWhen(`when`)
        builder.setStyle(NotificationCompat.BigTextStyle().bigText(text))
        builder.setContentIntent(pendingIntent)
        builder.setAutoCancel(true)
        builder.setDefaults(NotificationCompat.DEFAULT_ALL)
        builder.setPriority(NotificationCompat.PRIORITY_HIGH)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, context.getString(R.string.common_app_name),
                NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }
        notificationManager.notify(tag, notificationId, builder.build())
    }

    private fun getErrorMessage(context: Context, apiError: ApiError): String? {
        val localeId = apiError.error.locale_id
        val identifier = if (localeId == null) 0
            else context.resources.getIdentifier(localeId.trim(), "string", context.packageName)
        return if (identifier != 0) context.getString(identifier) else apiError.error.message
    }
}
