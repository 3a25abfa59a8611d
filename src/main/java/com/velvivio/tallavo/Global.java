/*
 * Serves as the app's Application class and as a shared toolbox of static constants and helpers.
 * onCreate initialises storage, creates the family notification list, stores the application
 * context and schedules a periodic sync job; the static fields it sets are read by the helpers and
 * by other screens. The helpers build touch-state backgrounds and animators, convert units and
 * times, resolve a phone country code and drive the account-deletion confirmation dialog.
 * versionUpgrade runs two one-time stored-data migrations in order through VersionUpgradeTask and
 * UpgradeStep; each migration is gated by a storage flag and calls back a Runnable when it is
 * done.
 */
package com.velvivio.tallavo;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDexApplication;

import app.dialog.DismissDialogTask;
import app.layout.UiHelpers;

import com.flyingwing.android.graphics.ImageProcessor;
import com.flyingwing.android.util.Utils;
import com.flyingwing.android.widget.CustomProgressDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.velvivio.tallavo.model.api.response.Device;
import com.velvivio.tallavo.model.connect.ConnectEvent;
import com.velvivio.tallavo.model.connect.TCLRabbitMqClient;
import com.velvivio.tallavo.model.memory.DataHold;
import com.velvivio.tallavo.model.storage.Storage;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.service.AutoSyncJobService;
import com.velvivio.tallavo.service.ScheduleService;
import com.velvivio.tallavo.view.First;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * When this class is the process's Application, onCreate below runs before any activity starts,
 * and every static field here is one shared copy for the whole process, read and written by
 * screens, services and the helpers without synchronization.
 */
public class Global extends MultiDexApplication {
    /**
     * Used both as the zone for converting migrated schedule times and as the zone id stored on
     * them; TimeZone.getTimeZone reads this custom "GMT+hh:mm" form as an offset of zero.
     */
    public static final String GMT_ZERO = "GMT+00:00";

    /**
     * Self dose statuses are string codes, while the connection, family and feed codes below are
     * ints, so compare these with equals on the string, not numerically.
     */
    public static final String STATUS_SELF_DOSE_TAKEN = "0";
    public static final String STATUS_SELF_DOSE_MISS = "1";
    public static final String STATUS_SELF_DOSE_SKIP = "2";
    public static final int STATUS_CONNECTION_NO_NETWORK = -1;
    public static final int STATUS_CONNECTION_FAILED = -2;
    public static final int STATUS_CONNECTION_DUPLICATE = -3;
    public static final int STATUS_CONNECTION_WRONG = -4;
    public static final int FAMILY_STATUS_MISSED = 1;
    public static final int FAMILY_STATUS_DOSE_DUE = 2;
    public static final int FAMILY_STATUS_TAKEN = 3;
    public static final int FAMILY_STATUS_NEXT = 4;
    public static final int FAMILY_STATUS_SKIP = 5;

    public static final int TIME_MILLIS_RULE_MISSED = 60 * 60 * 1000;   // 晚服1小時 (60*60*1000)
    public static final int TIME_MILLIS_RULE_BEGIN = -2 * 60 * 60 * 1000;  // 開始前2小時 (-2*60*60*1000)
    public static final int TIME_MILLIS_RULE_EXPIRED = 2 * 60 * 60 * 1000;   // 超過2小時
    /**
     * Fifteen minutes, 900,000 ms; like the values above it, this is a millisecond count held in
     * an int, whose largest value is about 24.8 days.
     */
    public static final int TIME_MILLIS_RULE_INTERVAL = 15 * 60 * 1000;
    public static final String NOTIFICATION_ACTION_DOSE_TAKEN = "NOTIFICATION_ACTION_DOSE_TAKEN";
    public static final String NOTIFICATION_ACTION_DOSE_SNOOZE = "NOTIFICATION_ACTION_DOSE_SNOOZE";
    public static final String NOTIFICATION_ACTION_DOSE_STATUS = "NOTIFICATION_ACTION_DOSE_STATUS";
    public static final String NOTIFICATION_ACTION_DOSE_STATUS_SOUND = "NOTIFICATION_ACTION_DOSE_STATUS_SOUND";
    public static final String NOTIFICATION_ACTION_DOSE_STATUS_MUTE = "NOTIFICATION_ACTION_DOSE_STATUS_MUTE";
    public static final String NOTIFICATION_ACTION_DOSE_SKIP = "NOTIFICATION_ACTION_DOSE_SKIP";
    /**
     * Feed message type codes are not declared in numeric order (3 comes before 1 and 2) and
     * BatteryRunningLow uses -1, so refer to values by name rather than by their position in this
     * list.
     */
    public static final int PBSFeedsMessageTypeUnknown = 0;
    public static final int PBSFeedsMessageTypeRunningLowDrug = 3;
    public static final int PBSFeedsMessageTypeSendInvitation = 1;
    public static final int PBSFeedsMessageTypeAcceptInvitation = 2;
    public static final int PBSFeedsMessageTypeSelfMissedDose = 4;
    public static final int PBSFeedsMessageTypeFamilyMissedDose = 5;
    public static final int PBSFeedsMessageTypeSendMessageReminder = 6;
    public static final int PBSFeedsMessageTypeSendVoiceReminder = 7;
    public static final int PBSFeedsMessageTypeSelfTakenDose = 8;
    public static final int PBSFeedsMessageTypeFamilyTakenDose = 9;
    public static final int PBSFeedsMessageTypeSelfSkipDose = 10;
    public static final int PBSFeedsMessageTypeFamilySkipDose = 11;
    public static final int PBSFeedsMessageTypeSelfLowInventoryAlarm = 12;
    public static final int PBSFeedsMessageTypeFamilyLowInventoryAlarm = 13;
    public static final int PBSFeedsMessageTypeSelfWrongPill = 14;
    public static final int PBSFeedsMessageTypeFamilyWrongPill = 15;
    public static final int PBSFeedsMessageTypeFamilyChangeDoseHistory = 16;
    public static final int PBSFeedsMessageTypeBatteryRunningLow = -1;
    /**
     * Contact status codes use the same numbers as the FAMILY_STATUS constants above, from 1 for
     * missed through 5 for skipped, with 0 added for unknown.
     */
    public static final int PBSContactStatusUnknow = 0;
    public static final int PBSContactStatusMissed = 1;
    public static final int PBSContactStatusDoseDue = 2;
    public static final int PBSContactStatusEaten = 3;
    public static final int PBSContactStatusNextDose = 4;
    public static final int PBSContactStatusSkipped = 5;
    public static final int PBSUserGenderUnknown = 0;
    public static final int PBSUserGenderFemale = 1;
    public static final int PBSUserGenderMale = 2;
    public static final int PBSUserGenderOther = 3;
    public static final int PBSUserUnitUnknown = 0;
    public static final int PBSUserUnitImperialUnit = 1;
    public static final int PBSUserUnitMetricSystem = 2;
    /**
     * Voip notification codes skip 5 and jump from 10 to 20 for the reminder and override types,
     * so a range test over these values would miss some of them.
     */
    public static final int PBSVoipNotificationTypeUnknow = 0;
    public static final int PBSVoipNotificationTypeDoseStatus = 1;
    public static final int PBSVoipNotificationTypeInvitation = 2;
    public static final int PBSVoipNotificationTypeDeleteDevice = 3;
    public static final int PBSVoipNotificationTypeReminder = 4;
    public static final int PBSVoipNotificationTypeFollowUpVisitOfPharmacy = 6;
    public static final int PBSVoipNotificationTypeSelfLowInventoryAlarm = 7;
    public static final int PBSVoipNotificationTypeWrongPillAlarm = 8;   // 吃錯藥alarm
    public static final int PBSVoipNotificationTypeDoseHistoryChange = 9;
    public static final int PBSVoipNotificationTypeFamilyLowInventoryAlarm = 10;
    public static final int PBSVoipNotificationTypeReminderBP = 20;   // bp提醒
    public static final int PBSVoipNotificationTypeReminderBG = 21;   // bg提醒
    public static final int PBSVoipNotificationTypeDeviceOverrode = 22;

    public static final int PBXDisplayTypeForFamily = 1;
    public static final int PBXDisplayTypeForFamilyNatification = 2;
    public static final int PBXDisplayTypeForSelfDoseHistory = 3;
    public static final int PBXDisplayTypeForFamilyDoseHistoryChange = 4;
    public static final int PBXDisplayTypeForFamilyWrongPill = 5;
    public static final int PBXDisplayTypeForFamilyLowInventory = 6;
    public static final int PBXDisplayTypeForSelfLowInventoryNotification = 7;
    public static final int PBXDisplayTypeForSelfLowInventoryFeed = 8;
    public static final int PBXDisplayTypeForReminderBG = 9;
    public static final int PBXDisplayTypeForReminderBP = 10;
    public static final int PBXDisplayTypeForDeviceUnpaired = 11;
    public static final int TallavoLowBatteryLevel = 10;
    /**
     * Character class that matches any single character other than an ASCII digit; replacing every
     * match with an empty string turns "12 kg" into "12".
     */
    public static final String REG_EXP_FILTER_INT = "[^0-9]";
    /**
     * Each action and channel string below equals its constant's name, so two constants can only
     * clash if their names do.
     */
    public static final String MY_SELF_DOSE_ALARM = "MY_SELF_DOSE_ALARM";
    public static final String MY_SELF_DOSE_TAKEN_FROM_SERVICE = "MY_SELF_DOSE_TAKEN_FROM_SERVICE";
    public static final String MY_REFRESH_SCHEDULE_NOTIFICATION = "MY_REFRESH_SCHEDULE_NOTIFICATION";
    public static final String MY_SELF_WRONG_PILL_ALARM = "MY_SELF_WRONG_PILL_ALARM";
    public static final String CHANNEL_NOTIFICATION_BG_REMINDER = "CHANNEL_NOTIFICATION_BG_REMINDER";
    public static final String CHANNEL_NOTIFICATION_BP_REMINDER = "CHANNEL_NOTIFICATION_BP_REMINDER";
    public static final String CHANNEL_NOTIFICATION_Device_Unpaired = "CHANNEL_NOTIFICATION_DEVICE_UNPAIRED";
    public static final String MY_DEVICE_NOTIFICATION_FW_UPGRADE = "MY_DEVICE_NOTIFICATION_FW_UPGRADE";
    public static final String MY_FAMILY_NOTIFICATION_DOSE_HISTORY_CHANGED = "MY_FAMILY_NOTIFICATION_DOSE_HISTORY_CHANGED";
    public static final String MY_FAMILY_NOTIFICATION_DOSE_STATUS_MESSAGE = "MY_FAMILY_NOTIFICATION_DOSE_STATUS_MESSAGE";
    public static final String MY_FAMILY_NOTIFICATION_INVITATION = "MY_FAMILY_NOTIFICATION_INVITATION";
    public static final String MY_FAMILY_NOTIFICATION_LOW_INVENTORY = "MY_FAMILY_NOTIFICATION_LOW_INVENTORY";
    public static final String MY_FAMILY_NOTIFICATION_WRONG_PILL = "MY_FAMILY_NOTIFICATION_WRONG_PILL";
    public static final String MY_SELF_NOTIFICATION_LOW_INVENTORY = "MY_SELF_NOTIFICATION_LOW_INVENTORY";
    public static final String NOTIFICATION_SERVICE_MUTE = "NOTIFICATION_SERVICE_MUTE";
    public static final String MY_RECEIVED_NEW_NOTIFICATION = "MY_RECEIVED_NEW_NOTIFICATION";
    public static final String MY_DELETE_DEVICE_NOTIFICATION = "MY_DELETE_DEVICE_NOTIFICATION";
    public static final String MY_REMINDER_MESSAGE_NOTIFICATION = "MY_REMINDER_MESSAGE_NOTIFICATION";
    /**
     * Process-wide mutable state: these statics start at Java defaults (0, false, null) unless
     * initialised here, keep their values until the process ends or other code assigns them, and
     * are not guarded against concurrent access.
     */
    public static int bottomNavigationViewHeight = 0;
    public static int familyBadgeCount;
    public static String TCLTallavoNewFirmwareVersion = "2.0.7";
    public static boolean autoSyncSetting;
    public static boolean badgeExist;
    public static boolean isFirstViewExist;
    public static boolean isHomeAlarmViewExist;
    /**
     * Starts true, unlike the other flags, which default to false.
     */
    public static boolean hasSound = true;
    public static boolean shouldBackForGoHomePage;
    public static boolean shouldIgnoreForGoHomePage;
    public static boolean wrongPillAlert;
    /**
     * Application context assigned in onCreate; it is null before onCreate runs, and getContext
     * returns this same reference.
     */
    public static Context mContext;
    /**
     * Job id passed to JobScheduler in onCreate; scheduling again with the same id replaces the
     * pending job instead of adding a second one.
     */
    public static int mJobId = 0;
    /**
     * Created in onCreate only when it is still null; the helpers below iterate it directly, so
     * they need onCreate to have run, and they match entries by exact string equality.
     */
    public static ArrayList<String> familyContactNameAndTimeStampList;
    public static int familyIndex;

    /**
     * Builds a bordered, transparent row background for stacked items: a four-state stroke layer
     * from getTouchStrokeBackground, with the theme's selectable background above it. top and
     * bottom choose which corners get the narrow radius, and layer insets push the stroke past the
     * view's bounds on every edge that has no rounded corners.
     */
    public static Drawable getStrokeStyleBackground(Context context, DisplayMetrics dm, boolean top, boolean bottom) {
        // Resolved through Utils.getAttributeResource with a local selector as the other argument;
        // as the second layer it is drawn over the stroke, so touch feedback also covers the
        // border area.
        Drawable ripole = ContextCompat.getDrawable(context, Utils.getAttributeResource(context, android.R.attr.selectableItemBackground, R.drawable.selector_background_btn_rect_none_light_corners3));
        // The same transparent fill is used for all four states, so only the stroke colour changes
        // with state.
        int[] bgColors = new int[]{R.color.Transparent, R.color.Transparent, R.color.Transparent, R.color.Transparent};
        // Corner radii as x,y pairs in GradientDrawable order: top-left, top-right, bottom-right,
        // bottom-left. Indices 0–3 are the top corners and 4–7 the bottom ones, and all stay 0
        // unless a branch sets them.
        float[] radius = new float[8];
        // 1.5 dp in pixels, truncated to an int; for example, density 2.0 gives 3, and density
        // 2.625 also gives 3 (3.9375 truncated).
        int strokeWidth = (int) (1.5f * dm.density);
        // Stroke colours in the state order used by getTouchBackground: disabled, pressed,
        // checked, default; pressed and checked use the light theme colour.
        int[] borderColor = new int[]{R.color.ThemeColor, R.color.ThemeColorLight, R.color.ThemeColorLight, R.color.ThemeColor};

        ColorStateList rippleColor = ContextCompat.getColorStateList(context, R.color.ColorControlNormal);
        LayerDrawable layerDrawable;
        // Single item: every corner is rounded and there is no inset, so the whole stroke stays
        // inside the bounds.
        if (top && bottom) {
            radius[0] = radius[1] = radius[2] = radius[3] = radius[4] = radius[5] = radius[6] = radius[7] = Global.getRoundNarrowRadius(dm);
            layerDrawable = new LayerDrawable(
                    new Drawable[]{
                            Global.getTouchStrokeBackground(context, bgColors, radius, strokeWidth, borderColor,
                                    rippleColor, null),
                            ripole
                    }
            );
        } else if (top) {
            radius[0] = radius[1] = radius[2] = radius[3] = Global.getRoundNarrowRadius(dm);
            radius[4] = radius[5] = radius[6] = radius[7] = 0;
            layerDrawable = new LayerDrawable(
                    new Drawable[]{
                            Global.getTouchStrokeBackground(
                                    context,
                                    bgColors,
                                    radius,
                                    strokeWidth,
                                    borderColor,
                                    rippleColor,
                                    null),
                            ripole
                    }
            );
            // Top item: the bottom edge is flat, so the layer extends below the bounds by half the
            // stroke. Unary minus binds before the shift, so a width of 3 gives -3 >> 1 = -2,
            // because the arithmetic shift rounds toward negative infinity.
            layerDrawable.setLayerInset(0, 0, 0, 0, -strokeWidth >> 1);
        } else if (bottom) {
            radius[0] = radius[1] = radius[2] = radius[3] = 0;
            radius[4] = radius[5] = radius[6] = radius[7] = Global.getRoundNarrowRadius(dm);
            layerDrawable = new LayerDrawable(
                    new Drawable[]{
                            Global.getTouchStrokeBackground(
                                    context,
                                    bgColors,
                                    radius,
                                    strokeWidth,
                                    borderColor,
                                    rippleColor,
                                    null
                            ),
                            ripole
                    }
            );
            // Bottom item: mirrors the top case and extends the flat top edge above the bounds by
            // half the stroke.
            layerDrawable.setLayerInset(0, 0, -strokeWidth >> 1, 0, 0);
        } else {
            // Middle item: all radii stay 0 from the array's defaults, which gives square corners.
            layerDrawable = new LayerDrawable(
                    new Drawable[]{
                            Global.getTouchStrokeBackground(
                                    context,
                                    bgColors,
                                    radius,
                                    strokeWidth,
                                    borderColor,
                                    rippleColor,
                                    null),
                            ripole
                    }
            );
            // Both flat edges extend beyond the bounds, so the top and bottom strokes lie partly
            // outside the view; with a 3 px stroke, that is 2 px on each side.
            layerDrawable.setLayerInset(0, 0, -strokeWidth >> 1, 0, -strokeWidth >> 1);
        }
        return layerDrawable;
    }

    /**
     * Creates a toolbar sized by the toolbarHeight dimension, with the custom layout_mytoolbar
     * view centred inside it. With insertStatusBarHeight, the toolbar grows by the status bar
     * height and pads its content down by the same amount, so the background fills the status bar
     * area while the content stays below it.
     */
    @SuppressLint("PrivateResource")
    public static Toolbar getToolbar(Context context, Drawable background, boolean insertStatusBarHeight) {
        Resources res = context.getResources();
        int toolbarHeight = res.getDimensionPixelSize(R.dimen.toolbarHeight);
        // Taken from DataHold, which must already hold the real height for the inset to take
        // effect; if it holds 0, the toolbar gets no extra height or padding.
        int statusBarHeight = DataHold.getInstance().getStatusBarHeight();
        if (insertStatusBarHeight)
            toolbarHeight += statusBarHeight;
        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                toolbarHeight
        );
        Toolbar toolbar = new Toolbar(context);
        // The fixed id R.id.toolbar lets callers find this toolbar in the view tree, as they would
        // one inflated from XML.
        toolbar.setId(R.id.toolbar);
        if (background != null)
            toolbar.setBackground(background);
        toolbar.setLayoutParams(layoutParams);
        if (insertStatusBarHeight)
            toolbar.setPadding(0, statusBarHeight, 0, 0);
        // Clears the start and end content insets so the centred custom layout can use the full
        // width.
        toolbar.setContentInsetsRelative(0, 0);
        toolbar.setNavigationIcon(R.drawable.common_icon_back);
        // An empty built-in title keeps the default title text from showing beside the custom
        // layout; setCustomToolbarTitle also turns off the action bar's own title.
        toolbar.setTitle("");
        // Inflated with a null root, so the layout's own layout params are dropped, and the
        // Toolbar.LayoutParams with CENTER gravity place it in the middle.
        toolbar.addView(
                LayoutInflater.from(context)
                        .inflate(R.layout.layout_mytoolbar, null),
                new Toolbar.LayoutParams(Gravity.CENTER)
        );
        return toolbar;
    }

    /**
     * Writes the title into the R.id.toolbar_title view found through the activity, so the
     * toolbar's custom layout must already be attached to that activity. The action bar's themed
     * context must be the Activity itself, or the cast throws ClassCastException; the action bar's
     * own title is then hidden so that only this text shows.
     */
    public static void setCustomToolbarTitle(ActionBar actionBar, String title, Toolbar toolbar) {
        Activity activity = (Activity) actionBar.getThemedContext();
        TextView textView = activity.findViewById(R.id.toolbar_title);
        textView.setText(title);
        actionBar.setDisplayShowTitleEnabled(false);
        toolbar.invalidate();
    }

    /**
     * Removes every entry equal to str. Matches are gathered first and removed afterwards with
     * removeAll, because removing inside the for-each loop would throw
     * ConcurrentModificationException. An empty str collects nothing and leaves the list
     * unchanged, and removeAll drops all equal entries, so duplicates go in one call.
     */
    public static void removeStringFromFamilyNotificationList(String str) {
        List<String> arrayList = new ArrayList<>();
        if (str.length() > 0) {
            for (String strSearch : familyContactNameAndTimeStampList) {
                if (strSearch.equals(str)) {
                    arrayList.add(strSearch);
                }
            }
        }
        familyContactNameAndTimeStampList.removeAll(arrayList);
    }

    /**
     * Linear search by exact equality; it returns a boxed Boolean that is never null and is true
     * on the first match.
     */
    public static Boolean isFamilyNotificationDisplayed(String str) {
        for (String strSearch : familyContactNameAndTimeStampList) {
            if (strSearch.equals(str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any running process of this package reports IMPORTANCE_FOREGROUND; a null or empty
     * process list, which the system may return, counts as background.
     */
    public static boolean isAppForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        if (appProcesses == null || appProcesses.isEmpty()) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName()) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the class name of the top activity in the first task from getRunningTasks(1). It
     * expects that list to be non-empty, since get(0) on an empty list throws, and on newer
     * Android versions getRunningTasks reports only the caller's own tasks.
     */
    public static String getTopMostActivity(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        return am.getRunningTasks(1).get(0).topActivity.getClassName();
    }

    /**
     * Multiplies by pounds per kilogram; for example, 70 kg gives 154.3234 lb.
     */
    public static double convertKgToLb(double KG) {
        return KG * 2.20462;
    }

    /**
     * Uses the inverse factor; for example, 154 lb gives 69.85286 kg. A round trip is close but
     * not exact, because both factors are rounded.
     */
    public static double convertLbToKg(double LB) {
        return LB * 0.45359;
    }

    /**
     * Returns height packed as feet plus inches divided by 10 in the fractional part, not as
     * decimal feet. Trace for 170 cm: 170 / 2.54 = 66.93, Math.round gives 67, and adding 0.5 then
     * flooring keeps 67; 67 % 12 = 7 gives 0.7, and floor(67 / 12) = 5, so the result is 5.7, read
     * as 5 ft 7 in.
     */
    public static double convertCmToFeet(double cm) {
        double inch = (int) Math.floor(Math.round(cm / 2.54) + 0.5);
        return (inch % 12) / 10 + Math.floor(inch / 12);
    }

    /**
     * Uses the same packing from inches: it rounds half up, then splits the result into feet plus
     * inches divided by 10; for example, 61.6 in rounds to 62, which gives 5 + 2/10 = 5.2.
     */
    public static double convertInchToFeet(double inch) {
        inch = (int) Math.floor(inch + 0.5);
        return (inch % 12) / 10 + Math.floor(inch / 12);
    }

    /**
     * Unpacks the same feet.inches form: the integer part times 30.4801 cm per foot, plus the
     * fractional part times 10 as inches times 2.54; for example, 5.7 gives 152.4005 + 17.78 =
     * 170.18 cm.
     */
    public static double convertFeetToCm(double feet) {
        double i = Math.floor(feet);
        return (i * 30.4801) + ((feet - i) * 10 * 2.54);
    }

    /**
     * new Handler() binds to the calling thread's looper, so this must be called from a thread
     * that has one, such as the main thread; after time milliseconds, it runs DismissDialogTask
     * with the dialog on that thread.
     */
    public static void timerDelayRemoveDialog(long time, final Dialog myDialog) {
        new Handler().postDelayed(new DismissDialogTask(myDialog), time);
    }

    /**
     * Shows a confirmation dialog whose positive button stays disabled until the typed text equals
     * compareText. Confirming starts the account-deletion chain: cancel local schedules, fetch the
     * account's devices and delete each one locally, stop the two message-queue consumers, then
     * ask the server to delete the account, and on success restart at First in a fresh task.
     */
    public static void myAlertDialogWithEditForCheckText(final Context context,
                                                         String title,
                                                         String message,
                                                         String editHintText,
                                                         String positiveButtonText,
                                                         String negativeButtonText,
                                                         final String compareText,
                                                         int inputType
    ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                StorageInteractor instance = StorageInteractor.getInstance();

                // Runs first, while storage still holds the logged-in account name that it passes
                // along.
                Intent intents = new Intent(context, ScheduleService.class)
                        .putExtra("type", ScheduleService.TYPE_CANCEL_ACCOUNT)
                        .putExtra("account", instance.readLoginAccount());
                ScheduleService.Companion.settingSchedules(intents, context);

                // The device list arrives on the main looper; everything after it, including the
                // account deletion request, is nested inside this callback, so the steps run
                // strictly in sequence.
                ConnectEvent.getInstance().getAllDevices(context, instance.readLoginToken(), false, new Handler(context.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(@NonNull Message msg) {
                        Object obj = msg.obj;
                        // Only a JSONArray result deletes local devices; any other result skips
                        // the loop, but the chain still goes on to the queue cancellation and the
                        // account deletion.
                        if (obj instanceof JSONArray) {
                            JSONArray array = (JSONArray) msg.obj;
                            for (int i = 0; i < array.length(); ++i) {
                                JSONObject device = array.optJSONObject(i);
                                instance.deleteDeviceSaveByIdAndRelatedDataSync(instance.optUuid(device), false);
                            }
                        }
                        // Each queue name is built from a fixed prefix and the login account,
                        // which is still readable because the account has not yet been deleted.
                        String chatRoom = UiHelpers.newBuilderWith("doctor_invite").append(instance.readLoginAccount()).toString();
                        String chatRoomForMessage = UiHelpers.newBuilderWith("doctor_message").append(instance.readLoginAccount()).toString();
                        TCLRabbitMqClient instanceC = TCLRabbitMqClient.INSTANCE;
                        instanceC.cancelQueueConsumer(instanceC.getConsumerTagInvitation(), chatRoom);
                        instanceC.cancelQueueConsumer(instanceC.getConsumerTagMessage(), chatRoomForMessage);
                        ConnectEvent.getInstance().deleteAccount(context, instance.readLoginToken(), new Handler(context.getMainLooper(), new Handler.Callback() {
                            @Override
                            public boolean handleMessage(@NonNull Message msg) {
                                // A what of 1 is treated as success; any other value shows the
                                // failure toast.
                                if (msg.what == 1) {
                                    // When the First screen already exists, success does nothing
                                    // more here; otherwise the BP vitals device is removed and
                                    // First is opened.
                                    if (!Global.isFirstViewExist) {
                                        Storage.removeVitalsDevice(Device.Type.BP);
                                        Intent refresh = new Intent(context, First.class);
                                        // NEW_TASK together with CLEAR_TASK starts First in a
                                        // fresh task, with no older activities behind it.
                                        refresh.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        // Launched through a PendingIntent that is sent at once; a
                                        // CanceledException is ignored, which leaves the app where
                                        // it is.
                                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, refresh,
                                                PendingIntent.FLAG_UPDATE_CURRENT);
                                        try {
                                            pendingIntent.send(context, 0, refresh);
                                        } catch (PendingIntent.CanceledException ignore) {
                                        }
                                        return false;
                                    }
                                } else {
                                    String message = context.getResources().getString(R.string.delete_account_failed);
                                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                }
                                return false;
                            }
                        }));

                        return false;
                    }
                }));

            }
        });
        builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });
        // Single-line input whose inputType comes from the caller, wrapped in a FrameLayout so
        // that side margins can be applied.
        EditText myEditText = new EditText(context);
        myEditText.setHint(editHintText);
        myEditText.setGravity(Gravity.CENTER_VERTICAL);
        myEditText.setInputType(inputType);
        myEditText.setMaxLines(1);
        myEditText.setSingleLine();
        FrameLayout container = new FrameLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // These margins are raw pixels, not dp, so they look narrower on denser screens.
        params.leftMargin = 50;
        params.rightMargin = 50;
        myEditText.setLayoutParams(params);
        container.addView(myEditText);
        builder.setView(container);
        final AlertDialog dialog = builder.create();
        dialog.show();
        // Dialog buttons exist only after show(), so the positive button is disabled here rather
        // than on the builder; it starts disabled because the field starts empty.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

        myEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An empty field, or an empty compareText, keeps the button disabled. The match is
                // exact and case-sensitive: compareText "DELETE" rejects "delete".
                if (TextUtils.isEmpty(editable)) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    // Enabled only while the input matches the expected text
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
                            (compareText.length() > 0) && editable.toString().equals(compareText));
                }
            }
        });
    }

    /**
     * Finds the built-in title view by its text and stretches it to full width with centred
     * gravity. Nothing changes when no view carries the current title text; the first match must
     * be a TextView with Toolbar.LayoutParams, or the casts throw.
     */
    public static void centerToolbarTitle(Toolbar toolbar, Context context) {
        CharSequence title = toolbar.getTitle();
        ArrayList<View> outViews = new ArrayList<>(1);
        toolbar.findViewsWithText(outViews, title, View.FIND_VIEWS_WITH_TEXT);
        if (!outViews.isEmpty()) {
            TextView titleText = (TextView) outViews.get(0);
            titleText.setGravity(Gravity.CENTER_HORIZONTAL);
            Toolbar.LayoutParams layoutParams = (Toolbar.LayoutParams) titleText.getLayoutParams();
            layoutParams.width = Toolbar.LayoutParams.MATCH_PARENT;
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            toolbar.requestLayout();
        }
    }

    // 判斷此手機有否 Navigation bar
    public static boolean checkDeviceHasNavigationBar(Context context) {
        // Starts from the framework bool config_showNavigationBar, which is false when the
        // resource is missing, then lets the system property qemu.hw.mainkeys override it: "1"
        // means no navigation bar and "0" means one. Any failure of the reflective
        // SystemProperties lookup keeps the resource value.
        boolean hasNavigationBar = false;
        Resources rs = context.getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        }
        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception ignored) {
        }
        return hasNavigationBar;
    }

    // get Navigation bar 高度
    public static int getNavigationBarHeight(Context context) {
        // Returns the framework navigation_bar_height dimension in pixels, or 0 when that resource
        // is missing or checkDeviceHasNavigationBar reports no bar.
        int result = 0;
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0 && checkDeviceHasNavigationBar(context)) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    // 設置螢幕方向
    @SuppressLint("SourceLockedOrientationActivity")
    public static void requestOrientation(Activity activity) {
        // Locks only the given activity to portrait, so each activity that needs it must call
        // this.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Resolves a calling code with a leading "+": first from the SIM country, then from the first
     * configured locale's country, each looked up in the CountryCodes array, and last from
     * marketCountryCode. Without a TelephonyManager, it goes straight to marketCountryCode.
     */
    public static String getCountryCode(Context context, String marketCountryCode) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            // Adds "+" only when it is missing, so "+44" and "44" both return "+44".
            return marketCountryCode.startsWith("+") ? marketCountryCode : UiHelpers.concatTwoStrings("+", marketCountryCode);
        }
        String simCountry = telephonyManager.getSimCountryIso();
        String countryCode;
        // Each entry is read as "callingCode,ISO": field 1, trimmed, is compared with the
        // upper-cased ISO country, and field 0 is returned. Every entry needs a comma, or
        // split(",")[1] throws ArrayIndexOutOfBoundsException.
        String[] countryCodeArr = context.getResources().getStringArray(R.array.CountryCodes);
        if ((null != simCountry) && (!TextUtils.isEmpty(simCountry))) {
            simCountry = simCountry.toUpperCase().trim();
            for (int i = 0; i < countryCodeArr.length; i++) {
                // The first matching entry wins; for example, an entry "44,GB" with SIM country
                // "gb" returns "+44".
                if (countryCodeArr[i].split(",")[1].trim().equals(simCountry)) {
                    countryCode = countryCodeArr[i].split(",")[0];
                    return UiHelpers.newBuilderWith("+").append(countryCode).toString();
                }
            }
        }

        String locale;
        // Configuration.getLocales exists from API 24 (N); older releases use the deprecated
        // single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        } else {
            locale = context.getResources().getConfiguration().locale.getCountry();
        }

        if ((null != locale) && (!TextUtils.isEmpty(locale))) {
            locale = locale.toUpperCase().trim();
            for (int i = 0; i < countryCodeArr.length; i++) {
                if (countryCodeArr[i].split(",")[1].trim().equals(locale)) {
                    countryCode = countryCodeArr[i].split(",")[0];
                    return UiHelpers.newBuilderWith("+").append(countryCode).toString();
                }
            }
        }

        // Reached when neither the SIM nor the locale matched, or both were empty, so the market
        // code is used, with "+" added as above.
        return marketCountryCode.startsWith("+") ? marketCountryCode : UiHelpers.concatTwoStrings("+", marketCountryCode);
    }


    /**
     * One-line description of the device, built from Build.MODEL, the Android release string and
     * the SDK level; UiHelpers.appendIntString adds the SDK number and the closing text.
     */
    public static String getDeviceInfo() {
        return UiHelpers.appendIntString(new StringBuilder()
                .append(Build.MODEL)
                .append(", Android ")
                .append(Build.VERSION.RELEASE)
                .append(" (SDK "), Build.VERSION.SDK_INT, ")");
    }


    /**
     * One-time migration of stored schedules to zero-offset times. For each entry whose time zone
     * is not already zero, the next occurrence is computed in the device's default zone, and that
     * instant is stored back as an HH:mm time with GMT_ZERO. Both schedule lists are rewritten and
     * alarms are rebuilt; then, on a background thread, data is synced and the done flag written
     * before onFinish runs.
     */
    public static void updateScheduleToVersionName080(Context context, Runnable onFinish) {
        StorageInteractor instance = StorageInteractor.getInstance();
        // When this check is false, nothing is migrated and onFinish runs at once on the caller's
        // thread; otherwise onFinish runs later, on the background thread started below.
        if (!instance.isUpdateScheduleToVersionName080()) {
            onFinish.run();
            return;
        }
        JSONArray devicesSave = instance.readDevicesSaveSync();
        JSONArray devicesLocal = instance.readDevicesLocalSync();
        boolean saveChanged = false;
        JSONObject obj;
        int length = devicesSave.length();
        for (int i = 0; i < length; i++) {
            obj = devicesSave.optJSONObject(i);
            // Entries already in a zero time zone are skipped, which also keeps a second run from
            // shifting times twice.
            if ((obj != null) && (!instance.isTimeZoneZero(obj))) {
                long now = System.currentTimeMillis();
                // ScheduleService.findTime receives the entry's period, weekday and stored time,
                // the device's default zone, and now twice; the millisecond instant it returns is
                // what gets converted.
                long nextTime = ScheduleService.Companion.findTime(instance.optIntPeriod(obj), instance.optWeekday(obj), instance.optScheduleTime(obj), TimeZone.getDefault(), now, now, 0);
                try {
                    Calendar calendar = Calendar.getInstance();
                    // Reading that instant in GMT+00:00 gives the UTC clock time; for example, if
                    // findTime returns 08:30 in a UTC+8 default zone, the stored time becomes
                    // 00:30.
                    calendar.setTimeZone(TimeZone.getTimeZone(GMT_ZERO));
                    calendar.setTimeInMillis(nextTime);
                    int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    int minute = calendar.get(Calendar.MINUTE);
                    // Hours and minutes are zero-padded to two digits, so 7 and 5 give "07:05".
                    instance.putScheduleTime(obj, (hour < 10 ? ("0" + hour) : hour) + ":" + (minute < 10 ? ("0" + minute) : minute));
                    instance.putTimeZone(obj, GMT_ZERO);
                    // Only saved entries get a local edit time of now; local entries below are
                    // converted without it.
                    instance.putAppDefineLocalEdit(obj, now);
                    saveChanged = true;
                } catch (Exception ignore) {
                }
            }
        }
        // Each list is written back only when at least one of its entries changed, so a list where
        // every entry was skipped stays untouched.
        if (saveChanged) {
            instance.writeSchedulesSaveSync(devicesSave);
        }
        boolean localChanged = false;
        length = devicesLocal.length();
        for (int i = 0; i < length; i++) {
            obj = devicesLocal.optJSONObject(i);
            // Local entries additionally skip those marked as locally deleted.
            if ((obj != null) && (!instance.isAppDefineTypeLocalDelete(obj)) && (!instance.isTimeZoneZero(obj))) {
                long now = System.currentTimeMillis();
                long nextTime = ScheduleService.Companion.findTime(instance.optIntPeriod(obj), instance.optWeekday(obj), instance.optScheduleTime(obj), TimeZone.getDefault(), now, now, 0);
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeZone(TimeZone.getTimeZone(GMT_ZERO));
                    calendar.setTimeInMillis(nextTime);
                    int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    int minute = calendar.get(Calendar.MINUTE);
                    instance.putScheduleTime(obj, (hour < 10 ? ("0" + hour) : hour) + ":" + (minute < 10 ? ("0" + minute) : minute));
                    instance.putTimeZone(obj, GMT_ZERO);
                    localChanged = true;
                } catch (Exception ignore) {
                }
            }
        }
        if (localChanged) {
            instance.writeSchedulesLocalSync(devicesLocal);
        }
        // Alarms are rebuilt after both lists are written, so they use the converted times;
        // setAlarmAllSchedule is called with true and then with false.
        ScheduleService.Companion.setAlarmAllSchedule(context, instance.readLoginAccount(), true);
        ScheduleService.Companion.setAlarmAllSchedule(context, instance.readLoginAccount(), false);
        // Network sync runs off the calling thread. The done flag is written only after
        // sendScheduleAndPillAndEatHistorySync returns, without checking its outcome, and onFinish
        // still runs if writing the flag throws.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ConnectEvent.getInstance().sendScheduleAndPillAndEatHistorySync(context);
                try {
                    instance.writeFlagSync(instance.putUpdateScheduleToVersionName080());
                } catch (Exception ignore) {
                }
                onFinish.run();
            }
        }).start();
    }


    /**
     * One-time reset: keeps the login account, token, flag and profile data, wipes four shared
     * preference files, restores the kept values, then refetches devices and schedules from the
     * server. onFinish runs on the main looper after both requests have answered, whatever their
     * results; when the check is false, onFinish runs at once on the caller's thread.
     */
    public static void deleteDeviceWithScheduleBeforeVersionName082AndRefresh(Context context, Runnable onFinish) {
        StorageInteractor instance = StorageInteractor.getInstance();
        if (!instance.isDeleteDeviceWithScheduleBeforeVersionName082AndRefresh()) {
            onFinish.run();
            return;
        }
        // Read before the clearing below so that these values survive it.
        String loginAccount = instance.readLoginAccount();
        String loginToken = instance.readLoginToken();
        JSONObject flagSync = instance.readFlagSync();
        JSONObject profileSync = instance.readProfileSync();
        Utils.clearAndDeleteSharedPreferencesFile(context, "Tallavo");
        Utils.clearAndDeleteSharedPreferencesFile(context, "Tallavo_Schedule");
        Utils.clearAndDeleteSharedPreferencesFile(context, "Tallavo_Eat_History");
        Utils.clearAndDeleteSharedPreferencesFile(context, "Family");
        // The kept values are written back through the storage interactor; failures when writing
        // the flag or the profile are ignored, so the reset continues without them.
        instance.writeLoginAccountSync(loginAccount);
        instance.writeLoginTokenSync(loginToken);
        try {
            instance.writeFlagSync(flagSync);
        } catch (Exception ignore) {
        }
        try {
            instance.writeProfileSync(profileSync);
        } catch (Exception ignore) {
        }
        // Finishes once both the device and the schedule requests have answered
        Handler handler = new Handler(context.getMainLooper(), new Handler.Callback() {
            // Counts replies from the two requests; each Handler instance has its own count, and
            // both requests post to the main looper, so the increments happen on one thread.
            private int count;

            @Override
            public boolean handleMessage(@NonNull Message msg) {
                ++count;
                // The first reply only increments the count; the second marks the reset done and
                // calls onFinish.
                if (count < 2) {
                    return false;
                }
                try {
                    instance.writeFlagSync(instance.putDeleteDeviceWithScheduleBeforeVersionName082AndRefresh());
                } catch (Exception ignore) {
                }
                onFinish.run();
                return false;
            }
        });

        // Both callbacks ignore the message content and only signal the counter, so error replies
        // count as answers too.
        ConnectEvent.getInstance().getAllDevices(context, loginToken, false, new Handler(context.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                handler.sendEmptyMessage(0);
                return false;
            }
        }));
        ConnectEvent.getInstance().getAllSchedules(context, loginToken, false, new Handler(context.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                handler.sendEmptyMessage(0);
                return false;
            }
        }));

    }


    /**
     * colors holds drawable or colour resource ids, each loaded with ContextCompat.getDrawable; it
     * should have four entries, in the order disabled, pressed, checked, default, to line up with
     * the state sets.
     */
    public static Drawable getTouchBackground(Context context, int colors[], ColorStateList rippleColor, Drawable maskDrawable) {
        Drawable[] cacheBitmap = new Drawable[colors.length];
        for (int i = 0; i < colors.length; ++i) {
            cacheBitmap[i] = ContextCompat.getDrawable(context, colors[i]);
        }
        return getTouchBackground(cacheBitmap, rippleColor, maskDrawable);
    }


    /**
     * Builds a state list from four state sets and wraps it in a RippleDrawable with rippleColor.
     * The states are ordered disabled, enabled and pressed, enabled and checked, then the empty
     * set as a catch-all, the same order callers use for their four drawables.
     */
    public static Drawable getTouchBackground(Drawable[] drawables, ColorStateList rippleColor, Drawable maskDrawable) {
        Drawable dr = ImageProcessor.getStateListDrawable(
                new int[][]
                        {
                                {-android.R.attr.state_enabled},
                                {android.R.attr.state_enabled, android.R.attr.state_pressed},
                                {android.R.attr.state_enabled, android.R.attr.state_checked},
                                new int[]{}
                        },
                drawables
        );
        // With a null mask, the ripple is masked by the content layer, here the state list.
        return new RippleDrawable(rippleColor, dr, maskDrawable);
    }


    /**
     * Default touch colours: gray when disabled, the light theme colour when pressed or checked,
     * and the theme colour otherwise.
     */
    public static ColorStateList getTouchColorStateList(Context context) {
        return getTouchColorStateList(context,
                new int[]{R.color.GrayAlphaAA, R.color.ThemeColorLight, R.color.ThemeColorLight, R.color.ThemeColor}
        );
    }

    /**
     * ColorStateList picks the first state set that matches, so disabled is tested before pressed
     * and checked, and the empty set at the end matches everything else. colors must hold at least
     * four colour resource ids.
     */
    public static ColorStateList getTouchColorStateList(Context context, int colors[]) {
        return new ColorStateList(
                new int[][]
                        {
                                {-android.R.attr.state_enabled},
                                {android.R.attr.state_enabled, android.R.attr.state_pressed},
                                {android.R.attr.state_enabled, android.R.attr.state_checked},
                                new int[]{}
                        },
                new int[]{
                        ContextCompat.getColor(context, colors[0]),
                        ContextCompat.getColor(context, colors[1]),
                        ContextCompat.getColor(context, colors[2]),
                        ContextCompat.getColor(context, colors[3])
                }
        );
    }

    /**
     * Four rounded rectangles, one per state, each filled with colors[i] and outlined with
     * strokeColors[i] at strokeWidth; all of them share the same cornerRadii array. Both arrays
     * hold colour resource ids and need four entries.
     */
    public static Drawable getTouchStrokeBackground(Context context, int colors[], float[] cornerRadii, int strokeWidth, int strokeColors[], ColorStateList rippleColor, Drawable maskDrawable) {
        GradientDrawable[] cacheGradientDrawable = new GradientDrawable[4];
        cacheGradientDrawable[0] = new GradientDrawable();
        cacheGradientDrawable[0].setColor(ContextCompat.getColor(context, colors[0]));
        cacheGradientDrawable[0].setCornerRadii(cornerRadii);
        // A dash width and gap of 0 draw a solid line.
        cacheGradientDrawable[0].setStroke(strokeWidth, ContextCompat.getColor(context, strokeColors[0]), 0, 0);
        cacheGradientDrawable[1] = new GradientDrawable();
        cacheGradientDrawable[1].setColor(ContextCompat.getColor(context, colors[1]));
        cacheGradientDrawable[1].setCornerRadii(cornerRadii);
        cacheGradientDrawable[1].setStroke(strokeWidth, ContextCompat.getColor(context, strokeColors[1]), 0, 0);
        cacheGradientDrawable[2] = new GradientDrawable();
        cacheGradientDrawable[2].setColor(ContextCompat.getColor(context, colors[2]));
        cacheGradientDrawable[2].setCornerRadii(cornerRadii);
        cacheGradientDrawable[2].setStroke(strokeWidth, ContextCompat.getColor(context, strokeColors[2]), 0, 0);
        cacheGradientDrawable[3] = new GradientDrawable();
        cacheGradientDrawable[3].setColor(ContextCompat.getColor(context, colors[3]));
        cacheGradientDrawable[3].setCornerRadii(cornerRadii);
        cacheGradientDrawable[3].setStroke(strokeWidth, ContextCompat.getColor(context, strokeColors[3]), 0, 0);
        return getTouchBackground(cacheGradientDrawable, rippleColor, maskDrawable);
    }

    /**
     * Unlike the overloads that take a Context, this one expects colors as already-resolved ARGB
     * values, not resource ids, and passing ids here would draw the wrong colours. Each rectangle
     * gets the single cornerRadius.
     */
    public static Drawable getTouchBackground(int colors[], float cornerRadius, ColorStateList rippleColor, Drawable maskDrawable) {
        GradientDrawable[] cacheGradientDrawable = new GradientDrawable[4];
        cacheGradientDrawable[0] = new GradientDrawable();
        cacheGradientDrawable[0].setColor(colors[0]);
        cacheGradientDrawable[0].setCornerRadius(cornerRadius);
        cacheGradientDrawable[1] = new GradientDrawable();
        cacheGradientDrawable[1].setColor(colors[1]);
        cacheGradientDrawable[1].setCornerRadius(cornerRadius);
        cacheGradientDrawable[2] = new GradientDrawable();
        cacheGradientDrawable[2].setColor(colors[2]);
        cacheGradientDrawable[2].setCornerRadius(cornerRadius);
        cacheGradientDrawable[3] = new GradientDrawable();
        cacheGradientDrawable[3].setColor(colors[3]);
        cacheGradientDrawable[3].setCornerRadius(cornerRadius);
        return getTouchBackground(cacheGradientDrawable, rippleColor, maskDrawable);
    }

    /**
     * Resolves four colour resource ids to ARGB values and delegates to the overload above.
     */
    public static Drawable getTouchBackground(Context context, int colors[], float cornerRadius, ColorStateList rippleColor, Drawable maskDrawable) {
        int[] colorsCache = new int[4];
        colorsCache[0] = ContextCompat.getColor(context, colors[0]);
        colorsCache[1] = ContextCompat.getColor(context, colors[1]);
        colorsCache[2] = ContextCompat.getColor(context, colors[2]);
        colorsCache[3] = ContextCompat.getColor(context, colors[3]);
        return getTouchBackground(colorsCache, cornerRadius, rippleColor, maskDrawable);
    }

    /**
     * Pill-shaped button background: gray when disabled and the theme colour otherwise, with the
     * corner radius taken from getRoundRadius for the given size.
     */
    public static Drawable getTouchBackground(Context context, int width, int height) {
        return getTouchBackground(
                new int[]{
                        ContextCompat.getColor(context, R.color.GrayAlphaAA),
                        ContextCompat.getColor(context, R.color.ThemeColor),
                        ContextCompat.getColor(context, R.color.ThemeColor),
                        ContextCompat.getColor(context, R.color.ThemeColor)
                },
                getRoundRadius(width, height),
                ContextCompat.getColorStateList(context, R.color.ColorControlNormal),
                null
        );
    }


    /**
     * Uses the same colours as the size-based version, but with the fixed narrow radius of 10 dp.
     */
    public static Drawable getTouchBackground(Context context, DisplayMetrics displayMetrics) {
        return getTouchBackground(
                new int[]{
                        ContextCompat.getColor(context, R.color.GrayAlphaAA),
                        ContextCompat.getColor(context, R.color.ThemeColor),
                        ContextCompat.getColor(context, R.color.ThemeColor),
                        ContextCompat.getColor(context, R.color.ThemeColor)
                },
                getRoundNarrowRadius(displayMetrics),
                ContextCompat.getColorStateList(context, R.color.ColorControlNormal),
                null
        );
    }


    /**
     * Half the longer side; for example, 200 by 80 px gives 100.
     */
    public static float getRoundRadius(int width, int height) {
        return Math.max(width, height) * 0.5f;
    }

    /**
     * 10 dp in pixels; for example, 26.25 at density 2.625.
     */
    public static float getRoundNarrowRadius(DisplayMetrics displayMetrics) {
        return displayMetrics.density * 10;
    }

    /**
     * Only the top-left and bottom-left corners are rounded; the right side stays square.
     */
    public static Drawable getBackgroundForPhoneCountryCallingCodes(DisplayMetrics displayMetrics, int color) {
        float cornerRadius = getRoundNarrowRadius(displayMetrics);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(color);
        gradientDrawable.setCornerRadii(new float[]{cornerRadius, cornerRadius, 0, 0, 0, 0, cornerRadius, cornerRadius});
        return gradientDrawable;
    }

    /**
     * Pulses alpha from 1 to 0.2 and back, one second each way, without end; it keeps running
     * until the caller cancels it.
     */
    public static Animator getContinuityAlphaAnimator(View view) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(view, PropertyValuesHolder.ofFloat("alpha", 1f, 0.2f));
        objectAnimator.setDuration(1000);
        objectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        objectAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        return objectAnimator;
    }

    /**
     * Shrinks every view to zero scale in 300 ms, with deceleration. Each play call adds an
     * independent animation, so all views start together when the set starts; the two
     * PropertyValuesHolder objects are shared by all the animators.
     */
    public static Animator getScaleAnimator(View[] views) {
        AnimatorSet animatorSet = new AnimatorSet();
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1, 0);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1, 0);
        ObjectAnimator objectAnimator;
        for (View view : views) {
            objectAnimator = ObjectAnimator.ofPropertyValuesHolder(view, scaleX, scaleY);
            objectAnimator.setDuration(300);
            objectAnimator.setInterpolator(new DecelerateInterpolator());
            animatorSet.play(objectAnimator);
        }
        return animatorSet;
    }

    /**
     * Fades every view together over 300 ms, from 0 to 1 when fadeIn is true and from 1 to 0
     * otherwise.
     */
    public static Animator getAlphaAnimator(View[] views, boolean fadeIn) {
        AnimatorSet animatorSet = new AnimatorSet();
        PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", fadeIn ? 0 : 1, fadeIn ? 1 : 0);
        ObjectAnimator objectAnimator;
        for (View view : views) {
            objectAnimator = ObjectAnimator.ofPropertyValuesHolder(view, alpha);
            objectAnimator.setDuration(300);
            objectAnimator.setInterpolator(new LinearInterpolator());
            animatorSet.play(objectAnimator);
        }
        return animatorSet;
    }


    /**
     * Formats the instant with the date and time patterns from string resources, in the default
     * locale and time zone, and returns the time first, then the date.
     */
    public static String[] getScheduleTimeAndDateForDisplay(Context context, long timeMillis, int weekday) {
        Resources resources = context.getResources();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        SimpleDateFormat dateFormat = new SimpleDateFormat(resources.getString(R.string.common_date_format_string_weekday_month_day), Locale.getDefault());
        SimpleDateFormat timeFormat = new SimpleDateFormat(resources.getString(R.string.common_date_format_string_time), Locale.getDefault());
        String date = dateFormat.format(calendar.getTime());
        String time = timeFormat.format(calendar.getTime());
        return new String[]{time, date};
    }

    /**
     * Local 24-hour HH:mm, zero-padded; for example, 9:05 in the default zone gives "09:05".
     */
    public static String getScheduleTimeForDisplay(long timeMillis) {
        StringBuilder stringBuilder = new StringBuilder();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        if (hour < 10) {
            stringBuilder.append(UiHelpers.concatStringInt("0", hour));
        } else {
            stringBuilder.append(hour);
        }
        stringBuilder.append(":");
        if (minute < 10) {
            stringBuilder.append(UiHelpers.concatStringInt("0", minute));
        } else {
            stringBuilder.append(minute);
        }
        return stringBuilder.toString();
    }

    /**
     * Converts an "H:mm" or "HH:mm" string to 12-hour text through a Calendar: "13:05" gives "1:05
     * PM", and "00:30" gives "12:30 AM", because Calendar.HOUR reports 0 for noon and midnight.
     * Empty or null input returns ""; text without a colon, or with non-numeric parts, throws.
     */
    public static String getTimeTo12HourClock(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        Calendar myCalendar = Calendar.getInstance();
        myCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(str.split(":")[0]));
        myCalendar.set(Calendar.MINUTE, Integer.parseInt(str.split(":")[1]));
        String hour = String.valueOf(myCalendar.get(Calendar.HOUR));
        if (hour.equals("0")) {
            hour = "12";
        }
        String minute = String.valueOf(myCalendar.get(Calendar.MINUTE));
        if (Integer.parseInt(minute) < 10)
            minute = UiHelpers.concatTwoStrings("0", minute);
        String ampm = (myCalendar.get(Calendar.AM_PM) == Calendar.AM) ? "AM" : "PM";
        return hour + ":" + minute + " " + ampm;
    }

    /**
     * Compares dotted numeric versions part by part and returns 1, 0 or -1. Trailing zero parts do
     * not count, so "1.2" equals "1.2.0", and "1.10" is greater than "1.9" because parts compare
     * as integers. Non-numeric parts make Integer.parseInt throw NumberFormatException.
     */
    public static int compareVersion(String v1, String v2) {
        if (v1.equals(v2)) {
            return 0;
        }
        String[] version1Array = v1.split("\\.");
        String[] version2Array = v2.split("\\.");
        int index = 0;
        int minLen = Math.min(version1Array.length, version2Array.length);
        int diff = 0;
        // Stops at the first differing part; diff keeps that part's difference, or 0 when the
        // shorter version has run out.
        while (index < minLen && (diff = Integer.parseInt(version1Array[index]) - Integer.parseInt(version2Array[index])) == 0) {
            ++index;
        }
        // When all common parts are equal, any positive extra part in the longer version decides;
        // for example, "1.2.1" against "1.2" gives 1.
        if (diff == 0) {
            for (int i = index; i < version1Array.length; ++i) {
                if (Integer.parseInt(version1Array[i]) > 0) {
                    return 1;
                }
            }
            for (int i = index; i < version2Array.length; ++i) {
                if (Integer.parseInt(version2Array[i]) > 0) {
                    return -1;
                }
            }
            return 0;
        } else {
            return diff > 0 ? 1 : -1;
        }
    }

    /**
     * Shows the loading dialog, then runs the upgrade chain on a new thread; the handler receives
     * an empty message 0 after both migration steps have finished.
     */
    public static void versionUpgrade(Context context, Handler handler) {
        CustomProgressDialog.showInstance(context, context.getString(R.string.loading));
        new Thread(new VersionUpgradeTask(context, handler)).start();
    }

    /**
     * Builds and shows a non-cancelable, transparent dialog that holds only a theme-coloured
     * spinner, and schedules it to be dismissed after 20 seconds. Any exception during setup is
     * recorded to Crashlytics, and the dialog is still returned. It needs a thread with a looper
     * for the delayed dismissal.
     */
    public static ProgressDialog getProgressDialog(Context context, Resources resources) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        try {
            progressDialog.setTitle(null);
            progressDialog.setMessage(null);
            ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
            progressBar.getIndeterminateDrawable()
                    .setColorFilter(resources.getColor(R.color.ThemeColor), PorterDuff.Mode.SRC_IN);
            // requireNonNull turns a missing window into a NullPointerException, which the catch
            // below reports.
            Objects.requireNonNull(progressDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setContentView(progressBar);
            progressDialog.setCancelable(false);
            if (context != null) {
                progressDialog.show();
            }
            Global.timerDelayRemoveDialog(20000L, progressDialog);
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
        return progressDialog;
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * Initialises storage first, then the family list and mContext, and finally schedules the
     * periodic auto-sync job. JobScheduler replaces any pending job with the same mJobId, and 15
     * minutes is the shortest period it accepts for periodic jobs.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        StorageInteractor.getInstance().init(getApplicationContext());
        if (familyContactNameAndTimeStampList == null)  // 判斷是新生成的list
            familyContactNameAndTimeStampList = new ArrayList<>();
        mContext = getApplicationContext();
        // Background profile sync and re-login reminder, every 15 minutes while a network is up.
        ((JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE)).schedule(new JobInfo.Builder(mJobId,
                new ComponentName(this, AutoSyncJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60 * 1000L)
                .build());
    }

}
