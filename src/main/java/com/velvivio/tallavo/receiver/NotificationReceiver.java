/*
 * Handles schedule alarm broadcasts. It reads an int "status" and a "schedule_object" JSON string
 * from the extras, then either returns early, opens the launcher activity, cancels a reminder,
 * reports a taken dose, or decides whether a dose reminder is due. A due reminder goes to the
 * running app as a package-local "MY_SELF_DOSE_ALARM" broadcast when the app is in foreground;
 * otherwise showNotification builds a notification. showNotification picks a channel from the
 * sound setting and writes it into the shared Global.hasSound. It wires Took/Snooze/Skip to
 * NotificationActionReceiver and sends the delete action back here. It then starts
 * ScheduleService, posts under the schedule id as tag and briefly wakes the screen.
 */
package com.velvivio.tallavo.receiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.flyingwing.android.graphics.ImageProcessor;
import com.flyingwing.android.util.Utils;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.service.ScheduleService;
import com.velvivio.tallavo.view.First;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver {

    // Extra Data
    // 1. id - schedule id
    // 2. schedule_object - schedule object
    // 3. status

    public static final int STATUS_STOP_FIRST_ALARM = -1;
    /**
     * Negative statuses are control codes that onReceive handles before any schedule work.
     * Non-negative values are reminder kinds: 7 selects the last-dose text, 8 always cancels, and
     * 0 to 7 get the bundled sound.
     */
    public static final int STATUS_STOP_FIRST_ALARM_AND_LAUNCHER_APP = -2;
    public static final int STATUS_STOP_FIRST_ALARM_AND_CANCEL_NOTIFICATION = -3;
    public static final int STATUS_SHOW_DOSE_TAKEN = -4;

    /**
     * dataChange becomes the request code of every PendingIntent here; callers pass the current
     * time. The int cast keeps only the low 32 bits, so 1700000000123 becomes -807049093. The
     * PendingIntents differ by action or target class, so sharing one request code does not merge
     * them. FLAG_CANCEL_CURRENT replaces an older one with the same action, class and code.
     */
    public final void showNotification(Context context, Intent intent, String title, String text, boolean hasAction, int status, long dataChange) {
        Resources resources = context.getResources();
        Bitmap icon = ImageProcessor.getRawBitmap(resources, R.mipmap.ic_launcher, 1);

        // Dose Took button action

        Intent dose_took_intent = new Intent(context, NotificationActionReceiver.class);
        // Throws NullPointerException when the intent has no extras, so the later putExtras calls
        // never see null.
        dose_took_intent.putExtras(Objects.requireNonNull(intent.getExtras()));
        dose_took_intent.setAction("NOTIFICATION_ACTION_DOSE_TAKEN");
        PendingIntent dose_took = PendingIntent.getBroadcast(context.getApplicationContext(), (int) dataChange, dose_took_intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Dose Snooze button action

        Intent dose_snooze_intent = new Intent(context, NotificationActionReceiver.class);
        dose_snooze_intent.putExtras(intent.getExtras());
        dose_snooze_intent.setAction("NOTIFICATION_ACTION_DOSE_SNOOZE");
        PendingIntent dose_snooze = PendingIntent.getBroadcast(context.getApplicationContext(), (int) dataChange, dose_snooze_intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Dose Skip button action

        Intent dose_skip_intent = new Intent(context, NotificationActionReceiver.class);
        dose_skip_intent.putExtras(intent.getExtras());
        dose_skip_intent.setAction("NOTIFICATION_ACTION_DOSE_SKIP");
        PendingIntent dose_skip = PendingIntent.getBroadcast(context.getApplicationContext(), (int) dataChange, dose_skip_intent, PendingIntent.FLAG_CANCEL_CURRENT);

        //  launch activity
        Intent notificationIntent = new Intent(context.getApplicationContext(), First.class);
        notificationIntent.putExtras(intent.getExtras());
        // The copied extras may hold a different status; this put overrides it, so First always
        // receives STATUS_STOP_FIRST_ALARM_AND_LAUNCHER_APP.
        notificationIntent.putExtra("status", STATUS_STOP_FIRST_ALARM_AND_LAUNCHER_APP);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // Do not launch a new instance if the activity is already at the top.
        PendingIntent activity = PendingIntent.getActivity(context.getApplicationContext(), (int) dataChange, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // dismiss intent
        Intent dismissIntent = new Intent(context, NotificationReceiver.class);
        // Only the status is sent, with no id. onReceive returns at once for this value, so
        // swiping the notification away does no further work here.
        dismissIntent.putExtra("status", STATUS_STOP_FIRST_ALARM);
        PendingIntent dismiss = PendingIntent.getBroadcast(context.getApplicationContext(), (int) dataChange, dismissIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // get sound policy via global policy and if exits local policy
        StorageInteractor storageInteractor = StorageInteractor.getInstance();
        JSONObject json_profile_settings_local = storageInteractor.readUserSettingLocalSync();
        JSONObject json_profile_settings_global = storageInteractor.readUserSettingSync();
        // A non-empty local settings object takes precedence; an empty one (length 0) falls back
        // to the global settings.
        if (json_profile_settings_local.length() > 0) {
            Global.hasSound = storageInteractor.optUserSettingHas_Sound(json_profile_settings_local);
        } else {
            Global.hasSound = storageInteractor.optUserSettingHas_Sound(json_profile_settings_global);
        }

        String channelID;
        // Sound and mute use separate channel ids because on Android O and later a channel keeps
        // the sound it was first created with.
        if (!Global.hasSound) {
            channelID = "NOTIFICATION_ACTION_DOSE_STATUS_MUTE";
        } else {
            channelID = "NOTIFICATION_ACTION_DOSE_STATUS_SOUND";
        }

        // dose taken notifications use their own channels, also split by sound and mute
        if (status == STATUS_SHOW_DOSE_TAKEN) {
            channelID = Global.hasSound ? "NOTIFICATION_ACTION_DOSE_TAKEN_SOUND" : "NOTIFICATION_ACTION_DOSE_TAKEN_MUTE";
        }

        // create channel
        String app_name = resources.getString(R.string.common_app_name);
        // Channels are only created on O and later, which is always at least N, so a created
        // channel always gets IMPORTANCE_HIGH and never this 0.
        int importance = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            importance = NotificationManager.IMPORTANCE_HIGH;
        }
        // Builds a resource URI from the package name and the raw resource id.
        Uri sound_name = Uri.parse("android.resource://com.velvivio.tallavo/" + R.raw.sound_notification);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelID);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(text);
        mBuilder.setContentInfo(null);
        mBuilder.setColor(ContextCompat.getColor(context, R.color.ThemeColor));
        mBuilder.setSmallIcon(R.drawable.ic_launcher_notification);
        mBuilder.setLargeIcon(icon);
        mBuilder.setAutoCancel(true);
        mBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        mBuilder.setPublicVersion(null);
        // Only reminders pass hasAction true; the taken-dose notification is posted without
        // buttons.
        if (hasAction) {
            mBuilder.addAction(0, resources.getString(R.string.home_took), dose_took);
            mBuilder.addAction(0, resources.getString(R.string.home_snooze), dose_snooze);
            mBuilder.addAction(0, resources.getString(R.string.home_skip), dose_skip);
        }
        mBuilder.setContentIntent(activity);
        mBuilder.setDeleteIntent(dismiss);
        NotificationManager mNM = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // With no manager, the method returns before starting the service, posting or taking the
        // wake lock.
        if (mNM == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not change its sound, so each id
            // keeps its first settings.
            NotificationChannel notification_channel = new NotificationChannel(channelID, app_name, importance);

            // set channel id
            mBuilder.setChannelId(channelID);

            if (!Global.hasSound) {
                notification_channel.setSound(null, null);
            } else {
                AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
                // Reminder statuses 0 to 7 use the bundled sound. Others, such as
                // STATUS_SHOW_DOSE_TAKEN (-4), use the system default notification sound.
                if (status >= 0 && status < 8) {
                    notification_channel.setSound(sound_name, audioAttributes);
                } else {
                    notification_channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);
                }
                notification_channel.enableVibration(true);
            }
            notification_channel.setLightColor(ContextCompat.getColor(context, R.color.ThemeColor));
            notification_channel.enableLights(true);
            mNM.createNotificationChannel(notification_channel);
        }

        // Builder sound only matters before Android O. Since the defaults hold only
        // DEFAULT_LIGHTS, statuses outside 0 to 7 get no sound on those devices.
        if (status >= 0 && status < 8) {
            if (!Global.hasSound)
                mBuilder.setSound(null);
            else
                mBuilder.setSound(sound_name);
        }

        // Runs on every posted notification, asking ScheduleService for type 3. On O and later a
        // background start has to go through startForegroundService.
        Intent service = new Intent(context, ScheduleService.class).putExtra("type", 3);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, service);
        } else {
            context.startService(service);
        }

        // The schedule id is the tag. The taken notice uses id 1 and reminders use id 0, so one
        // does not replace the other, and cancel(id, 0) removes only the reminder.
        if (status == STATUS_SHOW_DOSE_TAKEN) {
            mNM.notify(intent.getStringExtra("id"), 1, mBuilder.build());
        } else {
            mNM.notify(intent.getStringExtra("id"), 0, mBuilder.build());
        }

        // initial wake lock
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The wake lock turns the screen on dim and is released by its 3000 ms timeout, so no
        // release call is needed.
        PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Velvivio_Notification" + ":lock");
        wl.acquire(3000);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // extra data from broadcast
        if (intent.hasExtra("address")) {
            // A broadcast carrying an "address" extra is ignored entirely.
            return;
        }

        // Defaulting to STATUS_STOP_FIRST_ALARM means an intent without a status returns on the
        // next check.
        int status = intent.getIntExtra("status", STATUS_STOP_FIRST_ALARM);

        if (status == STATUS_STOP_FIRST_ALARM) {
            return;
        }

        if (status == STATUS_STOP_FIRST_ALARM_AND_LAUNCHER_APP) {
            context.startActivity(Utils.getLauncherIntent(context.getApplicationContext(), First.class));
            return;
        }

        if (status == STATUS_STOP_FIRST_ALARM_AND_CANCEL_NOTIFICATION) {
            NotificationManager mNM = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNM == null) {
                return;
            }

            // Removes only the reminder (id 0) under this tag; a taken-dose notice (id 1) stays.
            mNM.cancel(intent.getStringExtra("id"), 0);
            return;
        }

        StorageInteractor storageInteractor = StorageInteractor.getInstance();
        JSONObject schedule_object = null;
        try {
            // A missing extra throws NullPointerException, which this catch does not handle.
            // Malformed JSON leaves schedule_object null, and null is then passed to the storage
            // and ScheduleService calls below.
            schedule_object = new JSONObject(Objects.requireNonNull(intent.getStringExtra("schedule_object")));
        } catch (JSONException ignored) {

        }

        Resources resources = context.getResources();
        if (status == STATUS_SHOW_DOSE_TAKEN) {
            // Defaults to true, so without the extra no taken-dose notification is shown and only
            // the cleanup below runs.
            boolean is_app_in_foreground = true;
            if (intent.hasExtra("is_app_in_foreground")) {
                // set foreground data
                is_app_in_foreground = intent.getBooleanExtra("is_app_in_foreground", false);
            }
            if (!is_app_in_foreground) {
                showNotification(context, intent, resources.getString(R.string.common_dose_taken), resources.getString(R.string.schedule_tallavo_chamber_dose_taken, storageInteractor.optName(storageInteractor.readProfileSync())), false, status, System.currentTimeMillis());
            }

            // dismiss schedule
            NotificationManager mNM = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNM == null) {
                return;
            }
            String id;
            if (intent.hasExtra("id")) {
                id = intent.getStringExtra("id");
            } else {
                // Without an "id" extra, the tag is taken from the schedule's uuid.
                id = storageInteractor.optUuid(schedule_object);
            }
            mNM.cancel(id, 0);
            ScheduleService.Companion.serviceCancelSchedule(context, schedule_object);

            // dismiss timer receiver schedule
            Intent new_intent = new Intent();
            new_intent.putExtras(Objects.requireNonNull(intent.getExtras()));
            // setPackage keeps this broadcast inside the app.
            new_intent.setAction("MY_SELF_DOSE_TAKEN_FROM_SERVICE");
            new_intent.setPackage(context.getPackageName());
            context.sendBroadcast(new_intent);
            return;
        }

        final String product_name = intent.getStringExtra("device_name");

        final long next_schedule_time;
        long last_schedule_time = System.currentTimeMillis();

        // The current time is only the input; the value compared below is what
        // findScheduleToDismiss returns.
        last_schedule_time = ScheduleService.Companion.findScheduleToDismiss(last_schedule_time, schedule_object);
        // Same period, weekday and schedule-time inputs as the checks below, with null as the
        // first argument and 1 as the last.
        next_schedule_time = ScheduleService.Companion.findTime(null, storageInteractor.optIntPeriod(schedule_object), storageInteractor.optWeekday(schedule_object), storageInteractor.optScheduleTime(schedule_object), 1);

        boolean is_schedule_finish = ScheduleService.Companion.isScheduleFinish(schedule_object, storageInteractor.optUuid(schedule_object), storageInteractor.optIntPeriod(schedule_object), storageInteractor.optWeekday(schedule_object), storageInteractor.optScheduleTime(schedule_object));
        boolean is_schedule_skip = ScheduleService.Companion.isScheduleSkipped(schedule_object, storageInteractor.optUuid(schedule_object), storageInteractor.optIntPeriod(schedule_object), storageInteractor.optWeekday(schedule_object), storageInteractor.optScheduleTime(schedule_object));

        // A reminder is shown only when status is not 8, the schedule is neither finished nor
        // skipped, an account is logged in (non-empty login), and both time computations agree.
        // Any other case falls to the else branch and cancels.
        if (status != 8 && !is_schedule_finish && !is_schedule_skip && !storageInteractor.readLoginAccount().equals("") && last_schedule_time == next_schedule_time) {
            String message;
            if (status == 7)
                message = resources.getString(R.string.local_notification_last_take_dose_text, storageInteractor.optName(storageInteractor.readProfileSync()));
            else {
                if (intent.hasExtra("frequence")) {
                    Object frequence_object = Objects.requireNonNull(intent.getExtras()).get("frequence");
                    if (frequence_object instanceof String) {
                        Integer.parseInt((String) frequence_object);
                    } else if (frequence_object instanceof Integer) {
                        int frequence = (int) frequence_object;
                    }
                }

                // Only element 0 of the display pair is put in the message.
                String date_time[] = Global.getScheduleTimeAndDateForDisplay(context, next_schedule_time, 0);
                message = resources.getString(R.string.local_notification_take_dose_text, storageInteractor.optName(storageInteractor.readProfileSync()), date_time[0]);
            }

            // in foreground let the app show the alarm, otherwise show a notification
            if (Global.isAppForeground(context)) {
                Intent new_intent = new Intent();
                new_intent.putExtras(Objects.requireNonNull(intent.getExtras()));
                new_intent.setAction("MY_SELF_DOSE_ALARM");
                new_intent.setPackage(context.getPackageName());
                context.sendBroadcast(new_intent);
            } else {
                // send notification
                showNotification(context, intent, product_name, message, true, status, System.currentTimeMillis());
            }
        } else {
            // dismiss schedule
            NotificationManager mNM = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNM == null) {
                return;
            }
            String id;
            if (intent.hasExtra("id")) {
                id = intent.getStringExtra("id");
            } else {
                id = storageInteractor.optUuid(schedule_object);
            }
            mNM.cancel(id, 0);
            ScheduleService.Companion.serviceCancelSchedule(context, schedule_object);
        }
    }
}
