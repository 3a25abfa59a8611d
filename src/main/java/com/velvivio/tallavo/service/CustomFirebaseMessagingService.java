/*
 * Turns incoming FCM messages into system notifications or in-app broadcasts. onMessageReceived
 * reads the numeric "type" of a data message and dispatches to a handler. Each handler parses the
 * JSON string under "data", builds localized title and text, and posts a notification through
 * showNotification when the app is in the background. For some types it instead broadcasts the
 * payload to the app's own receivers when the app is in the foreground. A data message handled
 * without an exception is followed by a generic "MY_RECEIVED_NEW_NOTIFICATION" broadcast. A
 * message with no data but a notification part is shown on a standard channel that opens First.
 */
package com.velvivio.tallavo.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.flyingwing.android.graphics.ImageProcessor;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.api.response.Device;
import com.velvivio.tallavo.model.storage.Storage;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.First;
import com.velvivio.tallavo.view.vitals.ActivityDeviceUnpaired;
import com.velvivio.tallavo.view.vitals.ActivitySyncNotification;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the token service, so one service handles both token refreshes and incoming messages.
 */
public class CustomFirebaseMessagingService extends CustomFirebaseInstanceIdService {

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);
		Map<String, String> map = remoteMessage.getData();
		// A non-empty data map takes priority, and the notification part of such a message is
		// never shown, because of the return below.
		if (map != null && !map.isEmpty()) {
			try {
				// A missing or non-numeric "type" throws here. So does any JSON or parsing error
				// in a handler. The catch below logs it and no broadcast is sent.
				int type = Integer.parseInt(map.get("type"));
				switch (type) {
					case Global.PBSVoipNotificationTypeReminderBG:
						sendSyncDataNotification(Device.Type.BG);
						break;
					case Global.PBSVoipNotificationTypeReminderBP:
						sendSyncDataNotification(Device.Type.BP);
						break;
					case Global.PBSVoipNotificationTypeFamilyLowInventoryAlarm:
						sendFamilyLowInventoryNotification(map);
						break;
					case Global.PBSVoipNotificationTypeDoseHistoryChange:
						sendDoseHistoryChangedNotification(map);
						break;
					case Global.PBSVoipNotificationTypeWrongPillAlarm:
						sendWrongPillNotification(map);
						break;
					case Global.PBSVoipNotificationTypeSelfLowInventoryAlarm:
						sendSelfLowInventoryNotification(map);
						break;
					case Global.PBSVoipNotificationTypeReminder:
						sendReminderMessageNotification(map);
						break;
					case Global.PBSVoipNotificationTypeDeleteDevice:
						sendDeviceDeletedNotification(map);
						break;
					case Global.PBSVoipNotificationTypeInvitation:
						sendInvitationNotification(map);
						break;
					case Global.PBSVoipNotificationTypeDoseStatus:
						sendDoseStatusNotification(map);
						break;
					case Global.PBSVoipNotificationTypeDeviceOverrode:
						// The request code is the current time cast to int, which keeps only the
						// low 32 bits and may be negative. Calls made in different milliseconds
						// get different PendingIntents, and FLAG_CANCEL_CURRENT replaces any
						// existing one with the same code.
						PendingIntent pendingIntent = PendingIntent.getActivity(this, (int)System.currentTimeMillis(), new Intent(getApplicationContext(), ActivityDeviceUnpaired.class), PendingIntent.FLAG_CANCEL_CURRENT);
						// The tag is the current time, so each override posts a separate
						// notification under id 11 instead of replacing the last one.
						showNotification("CHANNEL_NOTIFICATION_DEVICE_UNPAIRED", System.currentTimeMillis(), pendingIntent, String.valueOf(System.currentTimeMillis()), getString(R.string.vitals_local_notification_device_unpaired_title), getString(R.string.vitals_device_been_override_by_others), 11);
						break;
					default:
						break;
				}
				// Sent for every parsed type, including unknown ones that hit the default branch.
				// This lets open screens refresh, on top of any type-specific broadcast a handler
				// sent.
				Intent intent = new Intent();
				intent.setAction("MY_RECEIVED_NEW_NOTIFICATION");
				intent.setPackage(getPackageName());
				sendBroadcast(intent);
			} catch (Exception exception) {
				Log.w("CustomFirebaseMessaging", "Failed to handle data message", exception);
			}
			return;
		}
		RemoteMessage.Notification notification = remoteMessage.getNotification();
		if (notification != null) {
			ImageProcessor.getRawBitmap(getResources(), R.mipmap.ic_launcher, 1);
			long currentTimeMills = System.currentTimeMillis();
			Intent intent = new Intent(getApplicationContext(), First.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, (int)System.currentTimeMillis(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
			// Id 5 with a time-based tag keeps successive plain messages as separate
			// notifications.
			showNotification("Standard_Message", currentTimeMills, pendingIntent, String.valueOf(currentTimeMills), notification.getTitle(), notification.getBody(), 5);
		}
	}

	/**
	 * Parses data.device for the device name, and takes the member name from the data object
	 * itself. Only a background app gets a notification; a foreground app sees only the generic
	 * broadcast that onMessageReceived sends afterwards.
	 */
	public final void sendDeviceDeletedNotification(Map<String, String> data) throws JSONException {
		StorageInteractor storageInteractor = StorageInteractor.getInstance();
		JSONObject dataJSON = new JSONObject(data.get("data"));
		JSONObject deviceJSON = new JSONObject(dataJSON.optString("device"));
		String String_NotificationTitle = getString(R.string.tallavo_notify_device_owner_delete_title);
		String String_NotificationMessage = getString(R.string.tallavo_notify_device_owner_delete_text, new Object[] { storageInteractor
				.optFamiliesMemberName(dataJSON), storageInteractor
				.optName(deviceJSON) });
		long currentTimeMills = System.currentTimeMillis();
		if (!Global.isAppForeground(getApplicationContext())) {
			Intent intent = new Intent(getApplicationContext(), First.class);
			// The action and extras let First tell which notification opened it, and the whole
			// data object is passed through as a string.
			intent.setAction("MY_DELETE_DEVICE_NOTIFICATION");
			intent.putExtra("received_notification", "");
			intent.putExtra("device_notification", dataJSON.toString());
			// With SINGLE_TOP, a First already on top receives the intent through onNewIntent
			// instead of being recreated.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, (int)System.currentTimeMillis(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
			showNotification("MY_DELETE_DEVICE_NOTIFICATION", currentTimeMills, pendingIntent, String.valueOf(currentTimeMills), String_NotificationTitle, String_NotificationMessage, 3);
		}
	}

	/**
	 * Builds and posts one notification, then briefly wakes the screen. The pair (tag,
	 * notificationId) identifies the notification, so a repeated pair replaces an earlier one.
	 * channelId names the channel on API 26 and above.
	 */
	public final void showNotification(String channelId, long when, PendingIntent contentIntent, String tag, String title, String text, int notificationId) {
		NotificationManager notificationManager;
		String appName = getString(R.string.common_app_name);
		int sdkInt = Build.VERSION.SDK_INT;
		int importance;
		// The IMPORTANCE_NONE branch is only taken below API 24. Channels are only created on API
		// 26 and above, so a created channel always gets IMPORTANCE_HIGH.
		if (sdkInt >= Build.VERSION_CODES.N) {
			importance = NotificationManager.IMPORTANCE_HIGH;
		} else {
			importance = NotificationManager.IMPORTANCE_NONE;
		}

		Bitmap bitmap = ImageProcessor.getRawBitmap(getResources(), R.mipmap.ic_launcher, 1);
		// The builder starts with tag as its channel id. On API 26+ setChannelId below replaces it
		// with channelId before build, and older versions ignore channels.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, tag);
		builder.setTicker(null);
		builder.setContentTitle(title);
		builder.setContentText(text);
		builder.setContentInfo(null);
		builder.setColor(ContextCompat.getColor(this, R.color.ThemeColor));
		builder.setSmallIcon(R.drawable.ic_launcher_notification);
		builder.setLargeIcon(bitmap);
		builder.setWhen(when);
		builder.setStyle((new NotificationCompat.BigTextStyle()).bigText(text));
		builder.setContentIntent(contentIntent);
		builder.setAutoCancel(true);
		// DEFAULT_ALL turns on the default sound, vibration and lights. Together with
		// PRIORITY_HIGH this gives heads-up display on versions before channels.
		builder.setDefaults(NotificationCompat.DEFAULT_ALL);
		builder.setPriority(NotificationCompat.PRIORITY_HIGH);
		// Private visibility with no public version means the lock screen hides the title and
		// text.
		builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
		builder.setPublicVersion(null);

		notificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			if (sdkInt >= Build.VERSION_CODES.O) {
				// Every channel is named after the app. Re-creating an existing channel id does
				// not change its importance, so the first creation sets it.
				NotificationChannel channel = new NotificationChannel(channelId, appName, importance);
				builder.setChannelId(channelId);
				notificationManager.createNotificationChannel(channel);
			}
			// Posted only when the NotificationManager is available. Otherwise nothing is shown
			// and no wake lock is taken.
			notificationManager.notify(tag, notificationId, builder.build());

			PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
			// The timed acquire releases itself after 3000 ms. ACQUIRE_CAUSES_WAKEUP turns the
			// screen on so that the new notification is seen.
			powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "Example_FirebaseService::lock").acquire(3000L);
		}
	}

	/**
	 * BG reminders use id 9 and BP reminders use id 10. Any other device type returns without
	 * posting.
	 */
	public final void sendSyncDataNotification(Device.Type type) {
		String syncDataTitle;
		String syncDataDesc;
		String channelId;
		int counter;
		if (type == Device.Type.BG) {
			syncDataTitle = getString(R.string.vitals_desc_sync_data_notification_bg_title);
			syncDataDesc = getString(R.string.vitals_desc_sync_data_notification_bg);
			channelId = "CHANNEL_NOTIFICATION_BG_REMINDER";
			counter = 9;
		} else if (type == Device.Type.BP) {
			syncDataTitle = getString(R.string.vitals_desc_sync_data_notification_bp_title);
			syncDataDesc = getString(R.string.vitals_desc_sync_data_notification_bp);
			channelId = "CHANNEL_NOTIFICATION_BP_REMINDER";
			counter = 10;
		} else {
			return;
		}
		String loginToken = StorageInteractor.getInstance().readLoginToken();
		// Reminders are posted only while a login token is stored and a device of this type is
		// saved. Otherwise the message is dropped quietly.
		if (loginToken != null) {
			if (Storage.getDevice(type) != null) {
				Intent intent = new Intent(getApplicationContext(), ActivitySyncNotification.class);
				// The enum type is passed as a Serializable extra, so ActivitySyncNotification
				// knows which device to sync.
				intent.putExtra("device_type", type);
				PendingIntent pIntent = PendingIntent.getActivity(this, (int)System.currentTimeMillis(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
				// The tag is the fixed channel id rather than a timestamp. A new BG or BP reminder
				// therefore replaces the previous one of the same type instead of stacking.
				showNotification(channelId, System.currentTimeMillis(), pIntent, channelId, syncDataTitle, syncDataDesc, counter);
			}
		}
	}

	/**
	 * The member's name fills both title and text. There is only a background notification; in the
	 * foreground the message is not shown.
	 */
	public final void sendWrongPillNotification(Map<String, String> data) throws JSONException {
		StorageInteractor storageInteractor = StorageInteractor.getInstance();
		JSONObject dataJSON = new JSONObject(data.get("data"));
		JSONObject memberJSON = new JSONObject(dataJSON.optString("member"));
		String String_NotificationTitle = getString(R.string.family_notification_wrong_pill_title, storageInteractor.optName(memberJSON));
		String String_NotificationMessage = getString(R.string.family_notification_wrong_pill_text, storageInteractor.optName(memberJSON));
		PendingIntent pIntent = null;

		long currentTimeMills = System.currentTimeMillis();
		if (!Global.isAppForeground(getApplicationContext())) {
			Intent intent = new Intent(getApplicationContext(), First.class);
			intent.putExtra("received_notification", "");
			intent.putExtra("family_wrong_pill_notification", dataJSON.toString());
			intent.setAction("MY_FAMILY_NOTIFICATION_WRONG_PILL");
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			pIntent = PendingIntent.getActivity(this,
							(int)System.currentTimeMillis(), intent,
							PendingIntent.FLAG_CANCEL_CURRENT);
			showNotification("MY_FAMILY_NOTIFICATION_WRONG_PILL", currentTimeMills, pIntent, String.valueOf(currentTimeMills), String_NotificationTitle, String_NotificationMessage, 5);
		}
	}

	/**
	 * Same flow as the wrong-pill handler with different strings, extras and action. It uses id 4,
	 * so uniqueness comes from the time-based tag.
	 */
	public final void sendDoseHistoryChangedNotification(Map<String, String> data) throws JSONException {
		StorageInteractor storageInteractor = StorageInteractor.getInstance();
		JSONObject dataJSON = new JSONObject(data.get("data"));
		JSONObject memberJSON = new JSONObject(dataJSON.optString("member"));
		String String_NotificationTitle = getString(R.string.family_notification_dose_change_history_title,storageInteractor.optName(memberJSON));
		String String_NotificationMessage = getString(R.string.family_notification_dose_change_history_text, storageInteractor.optName(memberJSON));
		PendingIntent pIntent = null;

		long currentTimeMills = System.currentTimeMillis();
		if (!Global.isAppForeground(getApplicationContext())) {
			Intent intent = new Intent(getApplicationContext(), First.class);
			intent.putExtra("received_notification", "");
			intent.putExtra("family_history_changed_notification", dataJSON.toString());
			intent.setAction("MY_FAMILY_NOTIFICATION_DOSE_HISTORY_CHANGED");
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			pIntent = PendingIntent.getActivity(this,
							(int)System.currentTimeMillis(), intent,
							PendingIntent.FLAG_CANCEL_CURRENT);
			showNotification("MY_FAMILY_NOTIFICATION_DOSE_HISTORY_CHANGED", currentTimeMills, pIntent, String.valueOf(currentTimeMills), String_NotificationTitle, String_NotificationMessage, 4);
		}
	}

	/**
	 * In the background, posts notification id 6. In the foreground, broadcasts the raw data to
	 * in-app receivers instead, so an open screen can react without a system notification.
	 */
	public final void sendFamilyLowInventoryNotification(Map<String, String> data) throws JSONException {
		StorageInteractor storageInteractor = StorageInteractor.getInstance();
		JSONObject dataJSON = new JSONObject(data.get("data"));
		JSONObject memberJSON = new JSONObject(dataJSON.optString("member"));
		// PBSUserGenderFemale maps to the female text, PBSUserGenderMale to the male text, and any
		// other value to the other text.
		int gender = storageInteractor.optGender(memberJSON);
		String genderText = ((gender != Global.PBSUserGenderFemale)
											?
											((gender != Global.PBSUserGenderMale) ? getString(R.string.family_notification_gender_other) :
			getString(R.string.family_notification_gender_male)) :
			getString(R.string.family_notification_gender_female));
		String String_NotificationTitle = getString(R.string.family_notification_low_inventory_title, storageInteractor.optName(memberJSON));
		String String_NotificationMessage = getString(R.string.family_notification_low_inventory_text, storageInteractor.optName(memberJSON), genderText);
		PendingIntent pIntent = null;

		long currentTimeMills = System.currentTimeMillis();
		if (!Global.isAppForeground(getApplicationContext())) {
			Intent intent = new Intent(getApplicationContext(), First.class);
			intent.putExtra("received_notification", "");
			intent.putExtra("low_inventory_notification", dataJSON.toString());
			intent.setAction("MY_FAMILY_NOTIFICATION_LOW_INVENTORY");
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			pIntent = PendingIntent.getActivity(this,
							(int)System.currentTimeMillis(), intent,
							PendingIntent.FLAG_CANCEL_CURRENT);
			showNotification("MY_FAMILY_NOTIFICATION_LOW_INVENTORY", currentTimeMills, pIntent, String.valueOf(currentTimeMills), String_NotificationTitle, String_NotificationMessage, 6);
		} else {
			Intent intent = new Intent();
			intent.putExtra("low_inventory_notification", dataJSON.toString());
			intent.setAction("MY_FAMILY_NOTIFICATION_LOW_INVENTORY");
			// setPackage limits delivery to receivers inside this app.
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		}
	}

	/**
	 * The title always names the member. The text depends on the invitation kind. This handler
	 * only notifies in the background.
	 */
	public final void sendInvitationNotification(Map<String, String> data) throws JSONException {
		StorageInteractor storageInteractor = StorageInteractor.getInstance();
		JSONObject dataJSON = new JSONObject(data.get("data"));
		JSONObject memberJSON = new JSONObject(dataJSON.optString("member"));
		String String_NotificationTitle = getString(R.string.family_notification_invitation_title, storageInteractor.optName(memberJSON));
		int gender = storageInteractor.optGender(memberJSON);
		String genderText = ((gender != Global.PBSUserGenderFemale)
											?
											((gender != Global.PBSUserGenderMale) ? getString(R.string.family_notification_gender_other) :
											getString(R.string.family_notification_gender_male)) :
											getString(R.string.family_notification_gender_female));
		String String_NotificationMessage = "";
		// optBoolean yields false for a missing key. invite_family is checked first, and if
		// neither flag is set the notification text stays empty.
		boolean inviteFamily = dataJSON.optBoolean("invite_family");
		if (inviteFamily) {
			String_NotificationMessage = getString(R.string.family_notification_invitation_family_text, storageInteractor.optName(memberJSON), storageInteractor.optName(memberJSON));
		} else if (dataJSON.optBoolean("invite_care_giver")) {
			String_NotificationMessage = getString(R.string.family_notification_invitation_caregiver_text, storageInteractor.optName(memberJSON), genderText, storageInteractor.optName(memberJSON));
		}
		PendingIntent pIntent = null;

		long currentTimeMills = System.currentTimeMillis();
		if (!Global.isAppForeground(getApplicationContext())) {
			Intent intent = new Intent(getApplicationContext(), First.class);
			intent.setAction("MY_FAMILY_NOTIFICATION_INVITATION");
			intent.putExtra("received_notification", "");
			intent.putExtra("family_notification", dataJSON.toString());
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			pIntent = PendingIntent.getActivity(this,
							(int)System.currentTimeMillis(), intent,
							PendingIntent.FLAG_CANCEL_CURRENT);
			showNotification("MY_FAMILY_NOTIFICATION_INVITATION", currentTimeMills, pIntent, String.valueOf(currentTimeMills), String_NotificationTitle, String_NotificationMessage, 2);
		}
	}

	public final void sendReminderMessageNotification(Map<String, String> data) throws JSONException {
		StorageInteractor storageInteractor = StorageInteractor.getInstance();
		JSONObject dataJSON = new JSONObject(data.get("data"));
		// Fails with a JSONException when the member payload is missing or malformed
		new JSONObject(dataJSON.optString("member"));
		String String_NotificationTitle = "";
		String String_NotificationMessage = "";
		PendingIntent pIntent = null;

		// A text message takes priority over an audio URL. If both are empty, the title and text
		// stay empty strings but the notification or broadcast is still sent.
		if (storageInteractor.optNotificationReminderTextMessage(dataJSON).length() > 0) {
			String_NotificationTitle = getString(R.string.family_notification_feed_textmessage_title, storageInteractor.optFamiliesMemberName(dataJSON));
			String_NotificationMessage = getString(R.string.family_notification_feed_textmessage_text, storageInteractor.optFamiliesMemberName(dataJSON));
		} else if (storageInteractor.optNotificationReminderAudioUrl(dataJSON).length() > 0) {
			String_NotificationTitle = getString(R.string.family_notification_feed_audio_title, storageInteractor.optFamiliesMemberName(dataJSON));
			String_NotificationMessage = getString(R.string.family_notification_feed_audio_text, storageInteractor.optFamiliesMemberName(dataJSON));
		}

		long currentTimeMills = System.currentTimeMillis();
		// In the background, posts id 4. In the foreground, broadcasts the data under the same
		// action so that the open app can play or show the reminder.
		if (!Global.isAppForeground(getApplicationContext())) {
			Intent intent = new Intent(getApplicationContext(), First.class);
			intent.setAction("MY_REMINDER_MESSAGE_NOTIFICATION");
			intent.putExtra("received_notification", "");
			intent.putExtra("reminder_notification", dataJSON.toString());
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			pIntent = PendingIntent.getActivity(this,
							(int)System.currentTimeMillis(), intent,
							PendingIntent.FLAG_CANCEL_CURRENT);
			showNotification("MY_REMINDER_MESSAGE_NOTIFICATION", currentTimeMills, pIntent, String.valueOf(currentTimeMills), String_NotificationTitle, String_NotificationMessage, 4);
		} else {
			Intent intent = new Intent();
			intent.putExtra("reminder_notification", dataJSON.toString());
			intent.setAction("MY_REMINDER_MESSAGE_NOTIFICATION");
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		}
	}

	/**
	 * Notifies about the user's own pill stock rather than a family member's, and the displaytype
	 * extra tells First how to present it.
	 */
	public final void sendSelfLowInventoryNotification(Map<String, String> data) throws JSONException {
		StorageInteractor storageInteractor = StorageInteractor.getInstance();
		JSONObject dataJSON = new JSONObject(data.get("data"));
		// Fails with a JSONException when the member payload is missing or malformed
		new JSONObject(dataJSON.optString("member"));
		String String_NotificationTitle = getString(R.string.local_notification_self_low_inventory_title);
		// A missing schedule_pill makes optString return an empty string, which JSONObject
		// rejects. The JSONException then aborts the handler.
		JSONObject jSONObject_schedulePill = new JSONObject(dataJSON.optString("schedule_pill"));
		// The product name is preferred. Only when it is empty does the text fall back to the
		// pill's plain name.
		String String_NotificationMessage = getString(R.string.local_notification_self_low_inventory_text,
						(
							((storageInteractor.optProductName(jSONObject_schedulePill).length() > 0) ?
																	storageInteractor.optProductName(jSONObject_schedulePill) :
																	storageInteractor.optName(jSONObject_schedulePill))));
		PendingIntent pIntent = null;

		long currentTimeMills = System.currentTimeMillis();
		if (!Global.isAppForeground(getApplicationContext())) {
			Intent intent = new Intent(getApplicationContext(), First.class);
			intent.putExtra("received_notification", "");
			intent.putExtra("self_low_inventory_notification", dataJSON.toString());
			intent.putExtra("displaytype", Global.PBXDisplayTypeForSelfLowInventoryNotification);
			intent.setAction("MY_SELF_NOTIFICATION_LOW_INVENTORY");
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			pIntent = PendingIntent.getActivity(this,
							(int)System.currentTimeMillis(), intent,
							PendingIntent.FLAG_CANCEL_CURRENT);
			showNotification("MY_SELF_NOTIFICATION_LOW_INVENTORY", currentTimeMills, pIntent, String.valueOf(currentTimeMills), String_NotificationTitle, String_NotificationMessage, 7);
		} else {
			Intent intent = new Intent();
			intent.putExtra("self_low_inventory_notification", dataJSON.toString());
			intent.setAction("MY_SELF_NOTIFICATION_LOW_INVENTORY");
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		}
	}

	/**
	 * Reports a family member's dose as missed, taken or skipped, with the member's pronoun and
	 * the scheduled time in the text.
	 */
	public final void sendDoseStatusNotification(Map<String, String> data) throws JSONException {
		StorageInteractor storageInteractor = StorageInteractor.getInstance();
		JSONObject dataJSON = new JSONObject(data.get("data"));
		JSONObject jSONObject_schedule = new JSONObject(dataJSON.optString("schedule"));
		JSONObject jSONObject_member = new JSONObject(dataJSON.optString("member"));
		int gender = storageInteractor.optGender(jSONObject_member);
		String genderText;
		if (gender != Global.PBSUserGenderFemale) {
			if (gender != Global.PBSUserGenderMale) {
				genderText = getString(R.string.family_notification_gender_other);
			} else {
				genderText = getString(R.string.family_notification_gender_male);
			}
		} else {
			genderText = getString(R.string.family_notification_gender_female);
		}
		// Derives the dose's scheduled time from the schedule's period, weekday and time, then
		// formats it. Only the first element of the formatted array goes into the texts.
		long scheduleTime = ScheduleService.Companion.findTime(null,
										storageInteractor.optIntPeriod(jSONObject_schedule),
										storageInteractor.optWeekday(jSONObject_schedule),
										storageInteractor.optScheduleTime(jSONObject_schedule),
										0);
		String[] scheduleTimeAndDate = Global.getScheduleTimeAndDateForDisplay(getApplicationContext(), scheduleTime, 0);
		// The status arrives as a string. A non-numeric value throws NumberFormatException, which
		// onMessageReceived catches and logs.
		int status = Integer.parseInt(storageInteractor.optNotificationStatus(dataJSON));
		String String_NotificationTitle;
		String String_NotificationMessage;
		PendingIntent pIntent = null;
		// Status 1 or 2 means missed, 3 means taken and 5 means skipped. Any other value leaves
		// the title and text null.
		if (status != 1 && status != 2) {
			if (status != 3) {
				if (status != 5) {
					String_NotificationTitle = null;
					String_NotificationMessage = null;
				} else {
					String_NotificationTitle = getString(R.string.family_notification_dose_skipped, storageInteractor.optName(jSONObject_member));
					String_NotificationMessage = getString(R.string.family_notification_dose_skipped_text, storageInteractor.optName(jSONObject_member), genderText, scheduleTimeAndDate[0]);
				}
			} else {
				String_NotificationTitle = getString(R.string.family_notification_dose_taken, storageInteractor.optName(jSONObject_member));
				String_NotificationMessage = getString(R.string.family_notification_dose_taken_text, storageInteractor.optName(jSONObject_member), genderText, scheduleTimeAndDate[0]);
			}
		} else {
			String_NotificationTitle = getString(R.string.family_notification_dose_missed_title, storageInteractor.optName(jSONObject_member));
			String_NotificationMessage = getString(R.string.family_notification_dose_missed_text, storageInteractor.optName(jSONObject_member), genderText, scheduleTimeAndDate[0]);
			jSONObject_schedule.put("member", jSONObject_member);
			jSONObject_schedule.put("dose_rate", storageInteractor.optNotificationDoseRate(dataJSON));
			// Only the missed status is broadcast to a foreground app; a taken or skipped status
			// in the foreground gets only the generic broadcast.
			if (Global.isAppForeground(getApplicationContext())) {
				Intent intent = new Intent();
				intent.putExtra("family_notification", dataJSON.toString());
				intent.setAction("MY_FAMILY_NOTIFICATION_DOSE_STATUS_MESSAGE");
				intent.setPackage(getPackageName());
				sendBroadcast(intent);
			}
		}

		long currentTimeMills = System.currentTimeMillis();

		// In the background, every status is posted under id 1, with a time-based tag so that
		// notifications stack.
		if (!Global.isAppForeground(getApplicationContext())) {

			Intent intent = new Intent(getApplicationContext(), First.class);
			intent.putExtra("received_notification", "");
			intent.putExtra("family_notification", dataJSON.toString());
			intent.setAction("MY_FAMILY_NOTIFICATION_DOSE_STATUS_MESSAGE");
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			pIntent = PendingIntent.getActivity(this,
							(int)System.currentTimeMillis(), intent,
							PendingIntent.FLAG_CANCEL_CURRENT);
			showNotification("MY_FAMILY_NOTIFICATION_DOSE_STATUS_MESSAGE", currentTimeMills, pIntent, String.valueOf(currentTimeMills), String_NotificationTitle, String_NotificationMessage, 1);
		}
	}
}
