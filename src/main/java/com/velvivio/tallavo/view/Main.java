/*
 * Hosts the app's main screen. onCreate builds the drawer, the toolbar, the floating button and a
 * static bottom navigation bar around FragHome. It registers receivers for Bluetooth state and for
 * app-internal MY_* actions, then starts listening on the per-account doctor queues. Notification
 * taps arrive as intents whose action and extras are copied into launchIntent. handleLaunchIntent
 * replays them one second after onPostResume, mostly as package-limited broadcasts that
 * MyNotificationBroadCastReceiver turns into delayed popup activities. Static helpers share
 * bottomNavigationView for tab switching, badges and visibility, and Global flags carry navigation
 * and dedup state between screens.
 */
package com.velvivio.tallavo.view;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.drawer.MainNavigationListener;
import app.drawer.ReturnToFirstCallback;
import app.drawer.PermissionExplainRunnable;
import app.drawer.SelectItemRunnable;
import app.drawer.PermissionDeniedDialogRunnable;
import app.drawer.ScheduleTabRunnable;
import app.drawer.BottomNavHeightRunnable;
import app.drawer.DrawerMenuFiller;

import com.flyingwing.android.graphics.ImageProcessor;
import com.flyingwing.android.net.NetworkUtils;
import com.flyingwing.android.util.DisplayUtils;
import com.flyingwing.android.util.Utils;
import com.flyingwing.android.widget.SubWindow;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.connect.ConnectEvent;
import com.velvivio.tallavo.model.connect.TCLRabbitMqClient;
import com.velvivio.tallavo.model.memory.DataHold;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.service.CustomFirebaseInstanceIdService;
import com.velvivio.tallavo.service.ScheduleService;
import com.velvivio.tallavo.view.family.FamilyDoseStatus;
import com.velvivio.tallavo.view.fragment.FragHome;
import com.velvivio.tallavo.view.fragment.FragmentSchedule;
import com.velvivio.tallavo.view.history.HistoryDetails;
import com.velvivio.tallavo.view.home.HomeAlarm;
import com.velvivio.tallavo.view.home.HomeShowFeedMessage;
import com.velvivio.tallavo.view.home.SelfWrongPillView;
import com.velvivio.tallavo.view.pillboxes.TallavoUpgradeFirmwareNoticeView;
import com.velvivio.tallavo.view.schedule.SchedulePillSelfLowInventoryNotifcation;
import com.velvivio.tallavo.view.settings.SettingNotificationSetup;
import com.velvivio.tallavo.view.settings.profile.ProfileDetailsList;
import com.velvivio.tallavo.view.settings.profile.ProfileSetupIntro;
import com.velvivio.tallavo.view.widget.WebViewActivity;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main extends CustomActivity implements
        NavigationView.OnNavigationItemSelectedListener,
        ComponentCallbacks2 {

    /**
     * Handed to ScheduleService.checkLocalTimeZoneAndLanguage on every resume; onCreate sets it to
     * ScheduleTabRunnable.instance before the first resume needs it.
     */
    public Runnable languageChangeCallback;
    /**
     * Registered in onCreate for every MY_* action listed below. It is unregistered in onStop only
     * when the activity is finishing, so it stays active across ordinary stops.
     */
    public MyNotificationBroadCastReceiver notificationReceiver;
    /**
     * Forwards adapter off, on and error states to ScheduleService. It has the same registration
     * lifetime as notificationReceiver.
     */
    public BroadcastReceiver bluetoothStateReceiver;
    /**
     * Copy of the action and extras of the last intent that came from a notification tap or a
     * firmware notice. handleLaunchIntent consumes it; it is null when the last intent carried
     * neither.
     */
    public Intent launchIntent;

    /**
     * onActivityResult acts on BLUETOOTH_ENABLE (a cancel shows a toast) and REFRESH_HOME_VIEW
     * (reloads FragHome). LOCATION_PERMISSIONS tags the permission request made in onResume.
     */
    public static final int REQUEST_CODE_BLUETOOTH_ENABLE = 1;
    public static final int REQUEST_CODE_BLUETOOTH_ENABLE_NO_ACTION = 2;
    public static final int REQUEST_CODE_LOCATION_PERMISSIONS = 3;
    public static final int REQUEST_CODE_REFRESH_HOME_VIEW = 4;

    /**
     * Each action string is an entry in notificationReceiver's filter and may also be the action
     * of launchIntent. These must stay compile-time constants because both switch statements use
     * them as case labels.
     */
    public static final String MY_REMINDER_MESSAGE_NOTIFICATION = "MY_REMINDER_MESSAGE_NOTIFICATION";

    public static final String MY_SELF_DOSE_ALARM = "MY_SELF_DOSE_ALARM";

    public static final String MY_SELF_DOSE_TAKEN_FROM_SERVICE = "MY_SELF_DOSE_TAKEN_FROM_SERVICE";

    public static final String MY_FAMILY_NOTIFICATION_INVITATION = "MY_FAMILY_NOTIFICATION_INVITATION";

    public static final String MY_FAMILY_NOTIFICATION_DOSE_STATUS_MESSAGE = "MY_FAMILY_NOTIFICATION_DOSE_STATUS_MESSAGE";

    public static final String MY_RECEIVED_NEW_NOTIFICATION = "MY_RECEIVED_NEW_NOTIFICATION";

    public static final String MY_DELETE_DEVICE_NOTIFICATION = "MY_DELETE_DEVICE_NOTIFICATION";

    public static final String MY_REFRESH_SCHEDULE_NOTIFICATION = "MY_REFRESH_SCHEDULE_NOTIFICATION";

    public static final String MY_FAMILY_NOTIFICATION_LOW_INVENTORY = "MY_FAMILY_NOTIFICATION_LOW_INVENTORY";

    public static final String MY_FAMILY_NOTIFICATION_DOSE_HISTORY_CHANGED = "MY_FAMILY_NOTIFICATION_DOSE_HISTORY_CHANGED";

    public static final String MY_SELF_NOTIFICATION_LOW_INVENTORY = "MY_SELF_NOTIFICATION_LOW_INVENTORY";

    public static final String MY_DEVICE_NOTIFICATION_FW_UPGRADE = "MY_DEVICE_NOTIFICATION_FW_UPGRADE";

    public static final String MY_SELF_WRONG_PILL_ALARM = "MY_SELF_WRONG_PILL_ALARM";

    public static final String MY_FAMILY_NOTIFICATION_WRONG_PILL = "MY_FAMILY_NOTIFICATION_WRONG_PILL";

    /**
     * Static so the static helpers and other screens can reach the bar; each onCreate reassigns
     * it, so it always points at the newest Main. gotoBottomTab, showBottomNavigation, addBadge
     * and removeBadge dereference it without a null check, so onCreate must have run first.
     */
    public static BottomNavigationView bottomNavigationView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Global.requestOrientation(this);
        setContentView(R.layout.layout_drawer_navigation);

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        ViewGroup coordinatorLayout = findViewById(R.id.coordinator_layout);
        AppBarLayout appBarLayout = findViewById(R.id.appbar_layout);

        NavigationView navigationView = findViewById(R.id.navigation_view);

        // For customizing the header
        Resources resources = getResources();
        // Real display metrics feed the text sizing, the navigation bar height and the
        // DrawerMenuFiller posted later.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // fillScreen is used only by Utils.getTextSize for the drawer header title.
        boolean fillScreen = DisplayUtils.isFillScreen(metrics, 480);
        // The toolbar is built in code with a transparent background and added to the coordinator.
        // It then becomes the support action bar, so the drawer toggle can attach its icon to it.
        Toolbar toolbar = Global.getToolbar(this,
                ContextCompat.getDrawable(this, R.color.Transparent), true);
        coordinatorLayout.addView(toolbar);
        toolbar.setVisibility(View.VISIBLE);

        setSupportActionBar(toolbar);
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.open, R.string.close);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        // syncState matches the toggle icon to the drawer's current open or closed state, which
        // matters after a recreation.
        actionBarDrawerToggle.syncState();

        int margin16dp = resources.getDimensionPixelSize(R.dimen.dip16);

        // The fab is anchored bottom-end and raised by the navigation bar height plus its own size
        // plus 20 px. For example, a 126 px bar and a 168 px fab give a 314 px bottom margin.
        int fabSize = resources.getDimensionPixelSize(R.dimen.design_fab_size_normal);
        CoordinatorLayout.LayoutParams fabLayoutParams =
                new CoordinatorLayout.LayoutParams(fabSize, fabSize);
        fabLayoutParams.anchorGravity = Gravity.BOTTOM | Gravity.END;
        fabLayoutParams.setMarginEnd(margin16dp);
        fabLayoutParams.bottomMargin = DisplayUtils.measureNavigationBarHeight(this, metrics) + fabSize + 20;

        FloatingActionButton fab = new FloatingActionButton(this);
        fab.setId(R.id.floatingActionButton);
        fab.setLayoutParams(fabLayoutParams);
        fab.setScaleType(ImageView.ScaleType.FIT_CENTER);
        coordinatorLayout.addView(fab);

        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        // Navigation header at position 0
        RelativeLayout relativeLayout = (RelativeLayout) navigationView.getHeaderView(0);
        relativeLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_rect_gradient));
        relativeLayout.setLayoutParams(layoutParams);

        int logoHeight = resources.getDimensionPixelSize(R.dimen.toolbarHeight);
        // The logo params start with width 0. The text view's start margin is derived from them
        // below, so changing the logo width shifts the header text.
        RelativeLayout.LayoutParams logoLayoutParams = new RelativeLayout.LayoutParams(0, logoHeight);
        logoLayoutParams.setMarginStart(margin16dp);
        // The status bar height is added because the window is later set to lay out under the
        // status bar.
        logoLayoutParams.topMargin = DataHold.getInstance().getStatusBarHeight() + margin16dp;
        logoLayoutParams.bottomMargin = margin16dp;
        ImageView imageView = new ImageView(this);
        imageView.setLayoutParams(logoLayoutParams);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        relativeLayout.addView(imageView);

        int textHeight = resources.getDimensionPixelSize(R.dimen.toolbarHeight);
        RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, textHeight);
        RelativeLayout.LayoutParams fatherLayoutParams = ((RelativeLayout.LayoutParams) imageView.getLayoutParams());
        // logoWidth is the logo's start margin plus its width. With width 0 it equals the dip16
        // margin, so if dip16 is 48 px and dip8 is 24 px, the text starts 72 px in.
        int logoWidth = fatherLayoutParams.getMarginStart() + fatherLayoutParams.width;
        int margin8dp = resources.getDimensionPixelSize(R.dimen.dip8);
        textLayoutParams.setMarginStart(margin8dp + logoWidth);
        textLayoutParams.setMarginEnd(margin16dp);
        // Uses the same top margin as the logo, so both sit at the same height below the status
        // bar.
        textLayoutParams.topMargin = fatherLayoutParams.topMargin;
        TextView textView = new TextView(this);
        textView.setLayoutParams(textLayoutParams);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextColor(ContextCompat.getColorStateList(this, R.color.ColorControlNormal));
        float textSize = Utils.getTextSize(19, fillScreen);
        textView.setTextSize(textSize);
        textView.setMaxLines(2);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        relativeLayout.addView(textView);
        // The layout's app bar is hidden and the fab starts hidden. Screens show the fab again
        // through floatingActionButtonVisible, which also anchors it.
        appBarLayout.setVisibility(View.GONE);
        fab.hide();

        // The header title is the stored login account string, limited to two lines with an end
        // ellipsis.
        final String profileName = StorageInteractor.getInstance().readLoginAccount();
        textView.setText(profileName);

        // A decoding or rounding failure is only reported to Crashlytics; onCreate continues with
        // an empty logo.
        try {
            Bitmap bitmap = ImageProcessor.getRawBitmap(resources, R.mipmap.ic_launcher_foreground, 1);
            imageView.setImageBitmap(ImageProcessor.drawBitmapRoundRect(bitmap,
                    Global.getRoundRadius(bitmap.getWidth(), bitmap.getHeight())));
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        navigationView.setNavigationItemSelectedListener(this);

        // FragHome is added only on a fresh start; after a recreation the fragment manager
        // restores it. The "FragHome" tag is how the receiver and onActivityResult find it later,
        // and executePendingTransactions makes it findable right away.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.coordinator_layout, new FragHome(), "FragHome")
                    .commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
            // Records position 0 as the current drawer entry in the toolbar tag on first launch.
            toolbar.setTag(R.id.tagNavCurrent, 0);
        }

        View headerView = navigationView.getHeaderView(0);
        // Filling the drawer menu is posted to the header view, so it runs once that view is
        // attached and can use the metrics measured above.
        navigationView.getHeaderView(0).post(new DrawerMenuFiller(this, headerView, metrics, navigationView));

        bottomNavigationView = new BottomNavigationView(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        bottomNavigationView.setLayoutParams(params);
        bottomNavigationView.setBackgroundResource(R.drawable.gray_navigation_top_bottom_line);
        bottomNavigationView.setLayoutParams(params);
        bottomNavigationView.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        bottomNavigationView.inflateMenu(R.menu.navigation);
        CoordinatorLayout.LayoutParams coordinatorParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        coordinatorParams.gravity = Gravity.BOTTOM;
        // Raised by the navigation bar height because the window lays out under the navigation bar
        // once the system UI flags below are set.
        coordinatorParams.bottomMargin = DisplayUtils.measureNavigationBarHeight(this, metrics);
        coordinatorLayout.addView(bottomNavigationView, coordinatorParams);
        // A new view that has not been measured reports 0 here. BottomNavHeightRunnable, posted
        // next, runs once the bar has been attached.
        Global.bottomNavigationViewHeight = bottomNavigationView.getMeasuredHeight();

        bottomNavigationView.post(new BottomNavHeightRunnable(this));

        bottomNavigationView.setOnNavigationItemSelectedListener(new MainNavigationListener(this));

        // Check if needs to show family notification badge.
        refreshFamilyBadges();

        // Get user setting data
        ScheduleService.Companion.getUserSettingData(this);

        // Transparent status bar
        int version = Build.VERSION.SDK_INT;
        // Draws a transparent status bar with layout flags that put content under both system
        // bars. SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23 (M), so older releases get
        // the same flags without it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.Transparent));
        if (version >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }

        // The runnable is taken from a shared static instance rather than created for this
        // activity.
        languageChangeCallback = ScheduleTabRunnable.instance;
        notificationReceiver = new MyNotificationBroadCastReceiver();

        StorageInteractor storageInteractor = StorageInteractor.getInstance();
        // The token is read now and captured for the delayed version-upgrade callback below.
        final String token = storageInteractor.readLoginToken();
        // Setup login profile user id
        FirebaseCrashlytics.getInstance().setUserId(storageInteractor.readLoginAccount());

        // Register bluetooth state receiver
        bluetoothStateReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // BluetoothAdapter.ERROR is also the default when the extra is absent, so such
                // intents are forwarded too. TURNING_ON and TURNING_OFF match no case and are
                // ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                    case BluetoothAdapter.STATE_ON:
                    case BluetoothAdapter.ERROR:
                        ScheduleService.Companion.tallavoBLEConnect(getApplicationContext(), null, null, state);
                        break;
                }
            }
        };

        registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // Version upgrade and Firebase registration id check.
        Global.versionUpgrade(this, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Runs when Global.versionUpgrade sends a message to this handler. The Firebase
                // registration check uses the token captured at creation.
                CustomFirebaseInstanceIdService.checkRegistrationIdIsDifferent(Main.this, token);
                // From API 26 (O), startForegroundService is used to start ScheduleService with
                // action "START"; older releases use plain startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(Main.this, new Intent(Main.this, ScheduleService.class).setAction("START"));
                } else {
                    startService(new Intent(Main.this, ScheduleService.class).setAction("START"));
                }

                BluetoothAdapter bluetoothAdapter = NetworkUtils.getBluetoothAdapter(getApplicationContext());
                // If there is no adapter or no BLE support, only a toast is shown. A supported but
                // disabled adapter opens the system enable prompt, and a cancel result there leads
                // to the same toast in onActivityResult.
                if ((bluetoothAdapter == null) ||
                        !NetworkUtils.isBluetoothLeSupported(getApplicationContext())) {
                    // Bluetooth is not supported
                    Toast.makeText(Main.this, getString(R.string.tallavo_bluetooth_not_ready), Toast.LENGTH_SHORT).show();
                } else { // Bluetooth is supported
                    if (bluetoothAdapter.isEnabled()) {
                        // Bluetooth is enabled
                    } else {
                        // Bluetooth is disabled
                        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(intent, REQUEST_CODE_BLUETOOTH_ENABLE);
                    }
                }
                // Returning false lets the Handler's own handleMessage run too, and for a plain
                // Handler that does nothing.
                return false;
            }
        }));

        // All fourteen MY_* actions are registered, but onReceive has no case for
        // MY_FAMILY_NOTIFICATION_INVITATION or MY_DELETE_DEVICE_NOTIFICATION. Those two are acted
        // on only through handleLaunchIntent's tab switching. Any exception during registration is
        // swallowed.
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(MY_FAMILY_NOTIFICATION_DOSE_STATUS_MESSAGE);
            intentFilter.addAction(MY_SELF_DOSE_ALARM);
            intentFilter.addAction(MY_RECEIVED_NEW_NOTIFICATION);
            intentFilter.addAction(MY_SELF_DOSE_TAKEN_FROM_SERVICE);
            intentFilter.addAction(MY_FAMILY_NOTIFICATION_INVITATION);
            intentFilter.addAction(MY_DELETE_DEVICE_NOTIFICATION);
            intentFilter.addAction(MY_REMINDER_MESSAGE_NOTIFICATION);
            intentFilter.addAction(MY_REFRESH_SCHEDULE_NOTIFICATION);
            intentFilter.addAction(MY_FAMILY_NOTIFICATION_LOW_INVENTORY);
            intentFilter.addAction(MY_FAMILY_NOTIFICATION_DOSE_HISTORY_CHANGED);
            intentFilter.addAction(MY_SELF_NOTIFICATION_LOW_INVENTORY);
            intentFilter.addAction(MY_DEVICE_NOTIFICATION_FW_UPGRADE);
            intentFilter.addAction(MY_SELF_WRONG_PILL_ALARM);
            intentFilter.addAction(MY_FAMILY_NOTIFICATION_WRONG_PILL);
            // From API 33 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED, so it
            // gets only this app's broadcasts; handleLaunchIntent makes its broadcasts explicit
            // with setPackage to match.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(notificationReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(notificationReceiver, intentFilter);
            }
        } catch (Exception ex) { /* Ignore */ }

        // This step handle the case when the main view is launched by the click event of notification.
        if (getIntent().hasExtra("received_notification") || getIntent().hasExtra("family_notification")) {
            // A notification tap clears both go-home flags, so onPostResume does not jump to the
            // home tab before the tapped notification is replayed.
            Global.shouldBackForGoHomePage = false;
            Global.shouldIgnoreForGoHomePage = false;
            launchIntent = new Intent();
            launchIntent.putExtras(getIntent().getExtras());
            launchIntent.setAction(getIntent().getAction());
        } else if (getIntent().hasExtra("fw_upgrade_available")) {
            // A firmware-upgrade intent is captured the same way but leaves the go-home flags
            // unchanged.
            launchIntent = new Intent();
            launchIntent.putExtras(getIntent().getExtras());
            launchIntent.setAction(getIntent().getAction());
        } else {
            launchIntent = null;
        }
        // Runs last, after the receivers are set up. It returns at once when no login account is
        // stored.
        setupRabbitMqClient();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Any FragmentSchedule gets a device-carrying intent as a successful
        // REQUEST_CODE_ADD_DEVICE result, unless the intent is a firmware-upgrade notice.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof FragmentSchedule && intent.hasExtra("device")
                    && !intent.hasExtra("fw_upgrade_available")) {
                fragment.onActivityResult(FragmentSchedule.REQUEST_CODE_ADD_DEVICE, Activity.RESULT_OK, intent);
            }
        }

        // This step handle the case when the main view is launched by the click event of notification.
        if (intent.hasExtra("received_notification") || intent.hasExtra("family_notification")) {
            // Same capture as in onCreate, but from the new intent, since getIntent still returns
            // the one the activity was created with.
            Global.shouldBackForGoHomePage = false;
            Global.shouldIgnoreForGoHomePage = false;
            launchIntent = new Intent();
            launchIntent.putExtras(intent.getExtras());
            launchIntent.setAction(intent.getAction());
        } else if (intent.hasExtra("fw_upgrade_available")) {
            launchIntent = new Intent();
            launchIntent.putExtras(intent.getExtras());
            launchIntent.setAction(intent.getAction());
        } else {
            launchIntent = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The locale id has the form language-country: "en" and "US" give "en-US", and an empty
        // country gives "en-".
        Locale locale = Locale.getDefault();
        String localeId = locale.getLanguage() + "-" + locale.getCountry();
        String timeZoneGMT = ScheduleService.Companion.getTimeZoneOffsetGMT(TimeZone.getDefault().getID());
        ScheduleService.Companion.checkLocalTimeZoneAndLanguage(this, timeZoneGMT, localeId, languageChangeCallback);
        // Clear all shown notifications.
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification the app has shown is dismissed each time this screen comes to the
        // front.
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }

        // Remove the family guide overlay if it is still shown.
        ViewGroup familyGuide = findViewById(R.id.familyGuide);
        if (familyGuide != null) {
            ((ViewGroup) familyGuide.getParent()).removeView(familyGuide);
        }

        // The server sync runs on every resume, including the first one right after onCreate.
        ScheduleService.Companion.syncDataWithServer(this);

        // Check location permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without fine location, API 26+ shows the denied dialog runnable, while older
            // releases request background and fine location directly. With fine location granted,
            // API 29+ (Q) still checks the separate background permission and shows an explanation
            // runnable when it is not granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                runOnUiThread(new PermissionDeniedDialogRunnable(this));
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_LOCATION_PERMISSIONS);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    runOnUiThread(new PermissionExplainRunnable(this));
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Waits one second on the main looper, then skips the refresh if the login account or
        // token is empty, as after a logout.
        new Handler(Looper.getMainLooper())
                .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        StorageInteractor storageInteractor = StorageInteractor.getInstance();
                        String loginAccount = storageInteractor.readLoginAccount();
                        String loginToken = storageInteractor.readLoginToken();
                        if (loginAccount.length() == 0 || loginToken.length() == 0) return;
                        // Refresh MQ connection.
                        if (TCLRabbitMqClient.isChannelClosed()) {
                            // A closed channel gets the full setup again, which reopens the client
                            // and re-registers listeners on both queues. An open one is only
                            // reopened and has basicRecover called on it.
                            setupRabbitMqClient();
                        } else {
                            String inviteQueue = "doctor_invite" + storageInteractor.readLoginAccount();
                            String messageQueue = "doctor_message" + storageInteractor.readLoginAccount();
                            TCLRabbitMqClient.open();
                            TCLRabbitMqClient.basicRecover();
                        }
                    }
                }, 1000);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // Return to the home tab when requested.
        if (Global.shouldBackForGoHomePage && !Global.shouldIgnoreForGoHomePage) {
            // Home is selected only when Global.shouldBackForGoHomePage is set and
            // shouldIgnoreForGoHomePage is not, and only if the bar exists.
            if (bottomNavigationView != null) {
                bottomNavigationView.setSelectedItemId(R.id.drawer_home);
                showBottomNavigation();
            }
        }
        // Both flags are cleared on every resume, so a go-home request affects a single resume.
        Global.shouldBackForGoHomePage = false;
        Global.shouldIgnoreForGoHomePage = false;
        // The saved notification is replayed one second later on the main looper.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                handleLaunchIntent();
            }
        }, 1000);
    }

    /**
     * Replays the saved launch intent. Most actions are re-sent as broadcasts with the original
     * extras, so notificationReceiver opens the matching screen. Invitation taps, expired or
     * finished dose statuses and device deletion switch bottom tabs instead. Nothing happens when
     * launchIntent is null.
     */
    public void handleLaunchIntent() {
        StorageInteractor storageInteractor = StorageInteractor.getInstance();
        Intent intent = new Intent();
        // setPackage makes every broadcast here explicit to this app, so the non-exported receiver
        // registered in onCreate can receive it.
        intent.setPackage(getPackageName());
        if (launchIntent != null) {
            switch (launchIntent.getAction()) {
                case MY_REMINDER_MESSAGE_NOTIFICATION:
                    intent.putExtras(launchIntent.getExtras());
                    intent.setAction(MY_REMINDER_MESSAGE_NOTIFICATION);
                    sendBroadcast(intent);
                    break;
                case MY_FAMILY_NOTIFICATION_WRONG_PILL:
                    intent.putExtras(launchIntent.getExtras());
                    intent.setAction(MY_FAMILY_NOTIFICATION_WRONG_PILL);
                    sendBroadcast(intent);
                    break;
                case MY_SELF_WRONG_PILL_ALARM:
                    intent.putExtras(launchIntent.getExtras());
                    intent.setAction(MY_SELF_WRONG_PILL_ALARM);
                    sendBroadcast(intent);
                    break;
                case MY_FAMILY_NOTIFICATION_INVITATION:
                    // invite_family selects index 1 and invite_care_giver index 0. If neither flag
                    // is true, Global.familyIndex keeps its previous value.
                    if (launchIntent.hasExtra("family_notification")) {
                        JSONObject notificationObj = null;
                        try {
                            notificationObj = new JSONObject(launchIntent.getStringExtra("family_notification"));
                        } catch (JSONException error) {
                            notificationObj = null;
                        }
                        if (notificationObj.optBoolean("invite_family")) {
                            Global.familyIndex = 1;
                        }else if (notificationObj.optBoolean("invite_care_giver")) {
                            Global.familyIndex = 0;
                        }
                    }
                    // The tab switch needs the static bar; gotoBottomTab selects the tab one
                    // second later.
                    if (bottomNavigationView != null) {
                        gotoBottomTab(R.id.drawer_family);
                    }
                    break;
                case MY_FAMILY_NOTIFICATION_DOSE_STATUS_MESSAGE:
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(launchIntent.getStringExtra("family_notification"));
                    } catch (JSONException error) { /* Ignore */ }
                    if (jsonObject != null) {
                        // The dose status comes as a numeric string, and Integer.parseInt throws
                        // if it is not numeric.
                        int doseStatus = Integer.parseInt(storageInteractor.optNotificationStatus(jsonObject));
                        // Missed or due doses still inside the expiry window get the live popup
                        // through a broadcast. Expired ones, and taken or skipped ones, open the
                        // family tab at index 0. Other statuses do nothing.
                        if (doseStatus == Global.FAMILY_STATUS_MISSED || doseStatus == Global.FAMILY_STATUS_DOSE_DUE) {
                            // schedule_time is in seconds. For example, 1000 becomes 1,000,000 ms
                            // plus TIME_MILLIS_RULE_EXPIRED, and the popup is sent only while the
                            // current time is at or before that sum.
                            long milliseconds = Long.parseLong(storageInteractor.optScheduleTime(jsonObject)) * 1000 + Global.TIME_MILLIS_RULE_EXPIRED;
                            if (System.currentTimeMillis() <= milliseconds) {
                                intent.putExtras(launchIntent.getExtras());
                                intent.setAction(MY_FAMILY_NOTIFICATION_DOSE_STATUS_MESSAGE);
                                sendBroadcast(intent);
                            } else {
                                if (bottomNavigationView != null) {
                                    // familyIndex is reset to 0 before the delayed tab switch
                                    // reads the selection.
                                    Global.familyIndex = 0;
                                    gotoBottomTab(R.id.drawer_family);
                                }
                            }
                        } else if (doseStatus == Global.FAMILY_STATUS_TAKEN || doseStatus == Global.FAMILY_STATUS_SKIP) {
                            if (bottomNavigationView != null) {
                                Global.familyIndex = 0;
                                gotoBottomTab(R.id.drawer_family);
                            }
                        }
                    }
                    break;
                case MY_DEVICE_NOTIFICATION_FW_UPGRADE:
                    intent.putExtras(launchIntent.getExtras());
                    intent.setAction(MY_DEVICE_NOTIFICATION_FW_UPGRADE);
                    sendBroadcast(intent);
                    break;
                case MY_SELF_NOTIFICATION_LOW_INVENTORY:
                    intent.putExtras(launchIntent.getExtras());
                    intent.setAction(MY_SELF_NOTIFICATION_LOW_INVENTORY);
                    sendBroadcast(intent);
                    break;
                case MY_FAMILY_NOTIFICATION_DOSE_HISTORY_CHANGED:
                    intent.putExtras(launchIntent.getExtras());
                    intent.setAction(MY_FAMILY_NOTIFICATION_DOSE_HISTORY_CHANGED);
                    sendBroadcast(intent);
                    break;
                case MY_DELETE_DEVICE_NOTIFICATION:
                    if (bottomNavigationView != null) {
                        gotoBottomTab(R.id.drawer_schedule);
                    }
                    break;
                case MY_FAMILY_NOTIFICATION_LOW_INVENTORY:
                    intent.putExtras(launchIntent.getExtras());
                    intent.setAction(MY_FAMILY_NOTIFICATION_LOW_INVENTORY);
                    sendBroadcast(intent);
                    break;
            }
            // launchIntent is cleared only when the bar exists. Without the bar, the same tap is
            // handled again on the next onPostResume.
            if (bottomNavigationView != null) {
                launchIntent = null;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // isFinishing separates a real exit from a stop where the activity will come back. Only on
        // exit are both receivers released, so they still get broadcasts while the activity is
        // stopped.
        if (isFinishing()) {
            unregisterReceiver(notificationReceiver);
            unregisterReceiver(bluetoothStateReceiver);
        }
    }

    /**
     * Turns app-internal broadcasts into UI. Display actions are posted one second later on the
     * main looper and open a dedicated activity, most of them only while Global.isAppForeground is
     * true. Refresh actions reload FragHome data immediately. Being an inner class, its helpers
     * call Main's findViewById and startActivity directly.
     */
    public class MyNotificationBroadCastReceiver extends BroadcastReceiver {
        public static final int NO_FLAG = 0;

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Looked up by the tag set in onCreate; it may be null, so each use is guarded.
            FragHome fragHome = (FragHome) getSupportFragmentManager().findFragmentByTag("FragHome");
            String action = intent.getAction();
            switch (action) {
                // The wrong-pill, dose-history and firmware popups are posted without the
                // foreground check that the other display actions apply.
                case MY_FAMILY_NOTIFICATION_WRONG_PILL:
                    new Handler(Looper.getMainLooper())
                            .postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // A JSONException from bad notification data drops the
                                        // popup without any message.
                                        showFamilyWrongPillNotification(context, intent);
                                    } catch (JSONException e) {
                                    }
                                }
                            }, 1000);
                    break;
                case MY_SELF_WRONG_PILL_ALARM:
                    new Handler(Looper.getMainLooper())
                            .postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showSelfWrongPillView(context, intent);
                                }
                            }, 1000);
                    break;
                case MY_RECEIVED_NEW_NOTIFICATION:
                    if (fragHome != null) {
                        fragHome.reLoadFeedData();
                    }
                    // A new notification can change invite or reminder counts, so the family badge
                    // is recomputed as well.
                    refreshFamilyBadges();
                    break;
                case MY_SELF_DOSE_TAKEN_FROM_SERVICE:
                    if (Global.isAppForeground(context)) {
                        // If an alarm screen is open, it is brought back with an extra saying the
                        // service took the dose. FLAG_ACTIVITY_CLEAR_TOP finishes any activities
                        // above it in the task.
                        if (Global.isHomeAlarmViewExist) {
                            Intent homeAlarmIntent = new Intent(Main.this, HomeAlarm.class);
                            homeAlarmIntent.putExtra("my_self_dose_taken_from_service", true);
                            homeAlarmIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(homeAlarmIntent);
                        }
                        if (fragHome != null) {
                            fragHome.updateScheduleData();
                            fragHome.reLoadFeedData();
                        }
                    }
                    break;
                case MY_SELF_DOSE_ALARM:
                    new Handler(Looper.getMainLooper())
                            .postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (Global.isAppForeground(context)) {
                                        showHomeAlarmView(intent);
                                    }
                                }
                            }, 1000);
                    break;
                case MY_FAMILY_NOTIFICATION_DOSE_STATUS_MESSAGE:
                    new Handler(Looper.getMainLooper())
                            .postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (Global.isAppForeground(context)) {
                                        try {
                                            showFamilyNotification(context, intent);
                                        } catch (JSONException e) {
                                        }
                                    }
                                }
                            }, 1000);
                    break;
                case MY_FAMILY_NOTIFICATION_LOW_INVENTORY:
                    new Handler(Looper.getMainLooper())
                            .postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (Global.isAppForeground(context)) {
                                        try {
                                            showFamilyLowInventoryNotification(context, intent);
                                        } catch (JSONException e) {
                                        }
                                    }
                                }
                            }, 1000);
                    break;
                case MY_REFRESH_SCHEDULE_NOTIFICATION:
                    if (Global.isAppForeground(context)) {
                        if (fragHome != null) {
                            fragHome.updateScheduleData();
                            fragHome.reLoadFeedData();
                        }
                    }
                    break;
                case MY_REMINDER_MESSAGE_NOTIFICATION:
                    new Handler(Looper.getMainLooper())
                            .postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (Global.isAppForeground(context)) {
                                        showFeedMessageView(intent);
                                    }
                                }
                            }, 1000);
                    break;
                case MY_FAMILY_NOTIFICATION_DOSE_HISTORY_CHANGED:
                    new Handler(Looper.getMainLooper())
                            .postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        showFamilyDoseHistoryChangedView(context, intent);
                                    } catch (JSONException ignored) {
                                    }
                                }
                            }, 1000);
                    break;
                case MY_SELF_NOTIFICATION_LOW_INVENTORY:
                    new Handler(Looper.getMainLooper())
                            .postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (Global.isAppForeground(context)) {
                                        try {
                                            showSelfLowInventoryNotification(context, intent);
                                        } catch (JSONException e) {
                                        }
                                    }
                                }
                            }, 1000);
                    break;
                case MY_DEVICE_NOTIFICATION_FW_UPGRADE:
                    new Handler(Looper.getMainLooper())
                            .postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showFirmwareUpdateView(context, intent);
                                }
                            }, 1000);
                    break;
            }
        }

        /**
         * The dedup key is the display type digits followed by the member name. The dose-status
         * screen opens only when Global.isFamilyNotificationDisplayed returns false for that key.
         */
        public void showFamilyWrongPillNotification(Context context, Intent intent) throws JSONException {
            Toolbar toolbar = findViewById(R.id.toolbar);
            Pair.create((View) toolbar, "toolbar");
            StorageInteractor storageInteractor = StorageInteractor.getInstance();
            // Throws JSONException when the extra is not valid JSON; the posted runnable catches
            // it.
            JSONObject jsonObject = new JSONObject(intent.getStringExtra("family_wrong_pill_notification"));
            String reminderInfo = Integer.toString(Global.PBXDisplayTypeForFamilyWrongPill) + storageInteractor.optFamiliesMemberName(jsonObject);
            if (!Global.isFamilyNotificationDisplayed(reminderInfo)) {
                Intent wrongPillFamilyIntent = new Intent(Main.this, FamilyDoseStatus.class);
                wrongPillFamilyIntent.putExtra("name", storageInteractor.optFamiliesMemberName(jsonObject));
                wrongPillFamilyIntent.putExtra("phone", storageInteractor.optFamiliesMemberPhone(jsonObject, null));
                wrongPillFamilyIntent.putExtra("family_member_id", storageInteractor.optFamiliesMemberUuid(jsonObject));
                wrongPillFamilyIntent.putExtra("avatar_url", storageInteractor.optNotificationAvatar(jsonObject));
                wrongPillFamilyIntent.putExtra("displaytype", Global.PBXDisplayTypeForFamilyWrongPill);
                startActivity(wrongPillFamilyIntent);
            }
        }

        /**
         * Forwards all broadcast extras. The result returns as REQUEST_CODE_REFRESH_HOME_VIEW,
         * which reloads FragHome.
         */
        public void showSelfWrongPillView(Context context, Intent intent) {
            Intent otherIntent = new Intent(Main.this, SelfWrongPillView.class);
            otherIntent.putExtras(intent.getExtras());
            startActivityForResult(otherIntent, REQUEST_CODE_REFRESH_HOME_VIEW);
        }

        /**
         * The key also includes the schedule time, so low-inventory alerts for one member at
         * different times each get their own key. The nested "schedule_pill" string must itself
         * parse as JSON, or the method throws before anything opens.
         */
        public void showFamilyLowInventoryNotification(Context context, Intent intent) throws JSONException {
            Toolbar toolbar = findViewById(R.id.toolbar);
            Pair.create((View) toolbar, "toolbar");
            StorageInteractor storageInteractor = StorageInteractor.getInstance();
            JSONObject jsonObject = new JSONObject(intent.getStringExtra("low_inventory_notification"));
            JSONObject notificationObj = new JSONObject(jsonObject.optString("schedule_pill"));
            String reminderInfo = Integer.toString(Global.PBXDisplayTypeForFamilyLowInventory) + storageInteractor.optFamiliesMemberName(jsonObject) + storageInteractor.optScheduleTime(jsonObject);
            if (!Global.isFamilyNotificationDisplayed(reminderInfo)) {
                Intent detailIntent = new Intent(Main.this, FamilyDoseStatus.class);
                detailIntent.putExtra("name", storageInteractor.optFamiliesMemberName(jsonObject));
                detailIntent.putExtra("phone", storageInteractor.optFamiliesMemberPhone(jsonObject, null));
                detailIntent.putExtra("family_member_id", storageInteractor.optFamiliesMemberUuid(jsonObject));
                detailIntent.putExtra("avatar_url", storageInteractor.optNotificationAvatar(jsonObject));
                detailIntent.putExtra("displaytype", Global.PBXDisplayTypeForFamilyLowInventory);
                detailIntent.putExtra("schedule_pill_obj", notificationObj.toString());
                startActivity(detailIntent);
            }
        }

        /**
         * Uses the same key shape as the family version but with its own display type. It opens
         * the self low-inventory screen with only the nested schedule pill.
         */
        public void showSelfLowInventoryNotification(Context context, Intent intent) throws JSONException {
            Toolbar toolbar = findViewById(R.id.toolbar);
            Pair.create((View) toolbar, "toolbar");
            StorageInteractor storageInteractor = StorageInteractor.getInstance();
            JSONObject jsonObject = new JSONObject(intent.getStringExtra("self_low_inventory_notification"));
            JSONObject notificationObj = new JSONObject(jsonObject.optString("schedule_pill"));
            String reminderInfo = Integer.toString(Global.PBXDisplayTypeForSelfLowInventoryNotification) + storageInteractor.optFamiliesMemberName(jsonObject) + storageInteractor.optScheduleTime(jsonObject);
            if (!Global.isFamilyNotificationDisplayed(reminderInfo)) {
                Intent detailIntent = new Intent(Main.this, SchedulePillSelfLowInventoryNotifcation.class);
                detailIntent.putExtra("displaytype", Global.PBXDisplayTypeForSelfLowInventoryNotification);
                detailIntent.putExtra("schedule_pill_obj", notificationObj.toString());
                startActivity(detailIntent);
            }
        }

        /**
         * The key is the display type plus the member name only. The whole notification JSON goes
         * to HistoryDetails as "history".
         */
        public void showFamilyDoseHistoryChangedView(Context context, Intent intent) throws JSONException {
            Toolbar toolbar = findViewById(R.id.toolbar);
            Pair.create((View) toolbar, "toolbar");

            StorageInteractor storageInteractor = StorageInteractor.getInstance();
            JSONObject jsonObject = new JSONObject(intent.getStringExtra("family_history_changed_notification"));
            String reminderInfo = Integer.toString(Global.PBXDisplayTypeForFamilyDoseHistoryChange) + storageInteractor.optFamiliesMemberName(jsonObject);
            if (!Global.isFamilyNotificationDisplayed(reminderInfo)) {
                Intent detailIntent = new Intent(Main.this, HistoryDetails.class);
                detailIntent.putExtra("displaytype", Global.PBXDisplayTypeForFamilyDoseHistoryChange);
                detailIntent.putExtra("history", jsonObject.toString());
                startActivity(detailIntent);
            }
        }

        /**
         * Fills the dose-status screen from the notification. The nested "schedule" string must
         * parse as JSON and the status must be numeric; otherwise an exception is thrown and
         * nothing opens.
         */
        public void showFamilyNotification(Context context, Intent intent) throws JSONException {
            Toolbar toolbar = findViewById(R.id.toolbar);
            Pair.create((View) toolbar, "toolbar");
            StorageInteractor storageInteractor = StorageInteractor.getInstance();
            JSONObject jsonObject = new JSONObject(intent.getStringExtra("family_notification"));
            JSONObject scheduleNotification = new JSONObject(jsonObject.optString("schedule"));
            String reminderInfo = Integer.toString(Global.PBXDisplayTypeForFamilyNatification) + storageInteractor.optFamiliesMemberName(jsonObject) + storageInteractor.optScheduleTime(jsonObject);
            if (!Global.isFamilyNotificationDisplayed(reminderInfo)) {
                Intent detailIntent = new Intent(Main.this, FamilyDoseStatus.class);
                detailIntent.putExtra("name", storageInteractor.optFamiliesMemberName(jsonObject));
                detailIntent.putExtra("phone", storageInteractor.optFamiliesMemberPhone(jsonObject, null));
                detailIntent.putExtra("percentage", storageInteractor.optNotificationDoseRate(jsonObject));
                detailIntent.putExtra("can_access", storageInteractor.optFamiliesPermissionCanAccess(jsonObject));
                detailIntent.putExtra("dose_status", Integer.parseInt(storageInteractor.optNotificationStatus(jsonObject)));
                detailIntent.putExtra("family_member_id", storageInteractor.optFamiliesMemberUuid(jsonObject));
                detailIntent.putExtra("avatar_url", storageInteractor.optNotificationAvatar(jsonObject));
                detailIntent.putExtra("schedule_time", storageInteractor.optScheduleTime(jsonObject));
                detailIntent.putExtra("displaytype", Global.PBXDisplayTypeForFamily);
                detailIntent.putExtra("schedule_obj", scheduleNotification.toString());
                startActivity(detailIntent);
            }
        }

        public void showFirmwareUpdateView(Context context, Intent intent) {
            Intent fwUpgradeIntent = new Intent(Main.this, TallavoUpgradeFirmwareNoticeView.class);
            fwUpgradeIntent.putExtras(intent.getExtras());
            startActivity(fwUpgradeIntent);
        }

        /**
         * Global.isHomeAlarmViewExist is set before launching, so repeated alarm broadcasts open
         * at most one alarm screen until the flag is cleared. The dose-taken case also checks it
         * to decide whether to bring that screen back.
         */
        public final void showHomeAlarmView(Intent intent) {
            if (!Global.isHomeAlarmViewExist) {
                Global.isHomeAlarmViewExist = true;
                Toolbar toolbar = findViewById(R.id.toolbar);
                Pair<View, String> pair = Pair.create((View) toolbar, "toolbar");
                Bundle bl = ActivityOptionsCompat.makeSceneTransitionAnimation(Main.this, pair).toBundle();
                Intent alarmIntent = new Intent(Main.this, HomeAlarm.class);
                alarmIntent.putExtras(intent.getExtras());
                startActivityForResult(alarmIntent, REQUEST_CODE_REFRESH_HOME_VIEW);
            }
        }

        /**
         * Closing the feed screen triggers a FragHome reload through
         * REQUEST_CODE_REFRESH_HOME_VIEW.
         */
        public final void showFeedMessageView(Intent intent) {
            Intent feedIntent = new Intent(Main.this, HomeShowFeedMessage.class);
            feedIntent.putExtras(intent.getExtras());
            startActivityForResult(feedIntent, REQUEST_CODE_REFRESH_HOME_VIEW);
        }
    }

    /**
     * The selection runs one second later through SelectItemRunnable and needs
     * bottomNavigationView to be set.
     */
    public static void gotoBottomTab(final int itemId) {
        bottomNavigationView.postDelayed(new SelectItemRunnable(itemId), 1000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelling the Bluetooth enable prompt shows the same not-ready toast as unsupported
        // hardware.
        if (requestCode == REQUEST_CODE_BLUETOOTH_ENABLE) {
            if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(this, getString(R.string.tallavo_bluetooth_not_ready), Toast.LENGTH_SHORT).show();
            }

        } else if (requestCode == REQUEST_CODE_REFRESH_HOME_VIEW) {
            // Screens started with REQUEST_CODE_REFRESH_HOME_VIEW reload schedule and feed data
            // when they return, whatever their result code.
            FragHome fragHome = (FragHome) getSupportFragmentManager().findFragmentByTag("FragHome");
            if (fragHome != null) {
                fragHome.updateScheduleData();
                fragHome.reLoadFeedData();
            }
        }
    }

    /**
     * Of the bar helpers, only hiding tolerates a null bar.
     */
    public static void hideBottomNavigation() {
        if (bottomNavigationView != null) {
            bottomNavigationView.setVisibility(View.GONE);
        }
    }

    public static void showBottomNavigation() {
        bottomNavigationView.setVisibility(View.VISIBLE);
    }

    /**
     * itemId is a child position in the bar's menu view, not a menu resource id;
     * refreshFamilyBadges passes 2. Nothing happens if context is null or no child exists at that
     * position. Global.badgeExist tracks a single badge for the whole bar.
     */
    public static void addBadge(final Context context, final int itemId, final String value) {
        BottomNavigationView navigation = bottomNavigationView;
        BottomNavigationMenuView bottomNavigationMenuView = (BottomNavigationMenuView) navigation.getChildAt(0);
        View v = bottomNavigationMenuView.getChildAt(itemId);
        // according to id of the menu we add the notification counter
        if (context != null) {
            if (v != null) {
                // itemView is the tab item in bottom navigation bar.
                BottomNavigationItemView itemView = (BottomNavigationItemView) v;
                // An existing badge is removed first, from the position given here, so repeated
                // calls replace the badge instead of stacking it.
                if (Global.badgeExist) {
                    removeBadge(context, itemId);
                    Global.badgeExist = false;
                }
                // Inflated with the menu view as parent to get layout params, but not attached to
                // it; it is then added to the item view.
                View badge = LayoutInflater.from(context).inflate(
                        R.layout.notification_badge_layout,
                        bottomNavigationMenuView,
                        false);
                TextView text = badge.findViewById(R.id.notifications_badge);
                // Values of one character or fewer are padded with spaces: "3" is shown as " 3 ",
                // while "12" is shown as is.
                if (value.length() <= 1) {
                    text.setText(" " + value + " ");
                } else {
                    text.setText(value);
                }
                itemView.addView(badge);
                Global.badgeExist = true;
            }
        }
    }

    /**
     * Removes the view with id badge_layout from the item at that position and clears
     * Global.badgeExist.
     */
    public static void removeBadge(final Context context, final int itemId) {

        BottomNavigationItemView itemView;
        BottomNavigationMenuView bottomNavigationMenuView = (BottomNavigationMenuView) bottomNavigationView.getChildAt(0);
        // itemView is the tab item in bottom navigation bar.
        itemView = (BottomNavigationItemView) bottomNavigationMenuView.getChildAt(itemId);
        View badge = itemView.findViewById(R.id.badge_layout);
        itemView.removeView(badge);
        Global.badgeExist = false;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // Every drawer entry shares one scene-transition bundle that animates the toolbar under
        // the name "toolbar".
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.getTag(R.id.tagNavCurrent);
        Pair<View, String> pair = Pair.create((View) toolbar, "toolbar");
        Bundle bl = ActivityOptionsCompat.makeSceneTransitionAnimation(Main.this, pair).toBundle();
        Intent webViewIntent = new Intent(Main.this, WebViewActivity.class);
        switch (menuItem.getItemId()) {
            case R.id.drawer_notification: {
                Intent notificationSettingsIntent = new Intent(Main.this, SettingNotificationSetup.class);
                startActivity(notificationSettingsIntent, bl);
            }
            break;
            case R.id.drawer_ihealth_integration:
                // The web view entries differ only in the localized title passed as "item".
                webViewIntent.putExtra("item", getString(R.string.drawer_ihealth_integration));
                startActivity(webViewIntent, bl);
                break;
            case R.id.drawer_password: {
                Intent passwordChangeIntent = new Intent(Main.this, PasswordChange.class);
                startActivity(passwordChangeIntent, bl);
            }
            break;
            case R.id.drawer_delete_account: {
                // Set up the init logic for alert dialog for deleting user account
                Global.myAlertDialogWithEditForCheckText(Main.this,
                        null,
                        getString(R.string.settings_alert_title_delete_account),
                        getString(R.string.settings_delete_account_placeholder_text),
                        getString(R.string.common_ok),
                        getString(R.string.common_cancel),
                        getString(R.string.settings_delete_account_confirm_text),
                        1);
            }
            break;
            case R.id.drawer_profile:
                StorageInteractor storageInteractor = StorageInteractor.getInstance();
                JSONObject profile = storageInteractor.readProfileSync();
                // A profile with every field empty goes to setup. Otherwise the stored profile
                // JSON is passed to the details list in edit mode.
                boolean profileNotExist = checkIfUserProfileDataNotExist(profile);
                Intent intentProfile;
                if (profileNotExist) {
                    intentProfile = new Intent(Main.this, ProfileSetupIntro.class);
                    startActivity(intentProfile, bl);
                } else {
                    intentProfile = new Intent(Main.this, ProfileDetailsList.class);
                    intentProfile.putExtra("edit_type", "edit");
                    intentProfile.putExtra("profile", profile.toString());
                    startActivity(intentProfile, bl);
                }
                break;
            case R.id.drawer_help:
                webViewIntent.putExtra("item", getString(R.string.drawer_help));
                startActivity(webViewIntent, bl);
                break;
            case R.id.drawer_faq:
                webViewIntent.putExtra("item", getString(R.string.drawer_faq));
                startActivity(webViewIntent, bl);
                break;
            case R.id.drawer_privacy:
                webViewIntent.putExtra("item", getString(R.string.drawer_privacy));
                startActivity(webViewIntent, bl);
                break;
            case R.id.drawer_shop:
                webViewIntent.putExtra("item", getString(R.string.drawer_shop));
                startActivity(webViewIntent, bl);
                break;
            case R.id.drawer_logout:
                // Logout runs only on the positive button; negative does nothing.
                SubWindow.alertBuilderConfirm(Main.this, getString(R.string.logout), new ReturnToFirstAction() {
                    @Override
                    public void action(View button, int button_id, Bundle data) {
                        switch (button_id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                StorageInteractor storageInteractor = StorageInteractor.getInstance();
                                final String token = storageInteractor.readLoginToken();
                                // Stop consuming the doctor queues.
                                String inviteQueueName = "doctor_invite" + storageInteractor.readLoginAccount();
                                String messageQueueName = "doctor_message" + storageInteractor.readLoginAccount();
                                TCLRabbitMqClient client = TCLRabbitMqClient.INSTANCE;
                                // The queue names are built the same way as in
                                // setupRabbitMqClient, so these calls cancel the consumers set up
                                // there, before the server logout.
                                TCLRabbitMqClient.cancelQueueConsumer(client.getConsumerTagInvitation(), inviteQueueName);
                                TCLRabbitMqClient.cancelQueueConsumer(client.getConsumerTagMessage(), messageQueueName);
                                // ReturnToFirstCallback gets this action and reaches Main through
                                // its main field.
                                ConnectEvent.getInstance().logout(Main.this, token, false, new Handler(new ReturnToFirstCallback(this)));
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                });
                break;
            default:
                break;
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        // The drawer closes for every entry; returning true shows the entry as selected.
        return true;
    }

    // The logout confirm action; ReturnToFirstCallback reaches Main through main.
    public abstract class ReturnToFirstAction implements SubWindow.ClickAction {
        public final Main main = Main.this;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns true only when every profile field is empty or not positive, counting the text
     * "null" as empty. Absent numeric keys give 0 from optInt and optLong and NaN from optDouble,
     * and NaN > 0 is false, so they count as unset too. A record with only gender 1 returns false.
     */
    public boolean checkIfUserProfileDataNotExist(JSONObject record) {
        String avatar_url = Utils.getJSONObjectInJO(record, "avatar").optString("url").equals("null") ? "" : Utils.getJSONObjectInJO(record, "avatar").optString("url");
        int gender = record.optInt("gender") > 0 ? record.optInt("gender") : 0;
        long birthday = record.optLong("birthday") > 0 ? record.optLong("birthday") : 0;
        double weight = record.optDouble("weight") > 0 ? record.optDouble("weight") : 0;
        double tall = record.optDouble("tall") > 0 ? record.optDouble("tall") : 0;
        String doctor = (!record.optString("doctor").equals("null")) && (!record.isNull("doctor")) ? record.optString("doctor") : "";
        String doctor_phone = (record.optString("doctor_phone").equals("null")) || (record.isNull("doctor_phone")) ? "" : record.optString("doctor_phone");
        String doctor_phone_country_code = (record.optString("doctor_phone_country_code").equals("null")) || (record.isNull("doctor_phone_country_code")) ? "" : record.optString("doctor_phone_country_code");
        String email = (record.optString("email").equals("null")) || (record.isNull("email")) ? "" : record.optString("email");
        int weight_unit = record.optInt("weight_unit") > 0 ? record.optInt("weight_unit") : 0;
        int tall_unit = record.optInt("tall_unit") > 0 ? record.optInt("tall_unit") : 0;
        return (avatar_url.length() == 0) && (gender == 0) && (birthday == 0) && (weight == 0) && (tall == 0) && (doctor.length() == 0) && (doctor_phone.length() == 0) && (doctor_phone_country_code.length() == 0) && (email.length() == 0) && (weight_unit == 0) && (tall_unit == 0);
    }

    /**
     * Besides hiding, the anchor is cleared with NO_ID so the button no longer follows a view that
     * another screen set.
     */
    public static void floatingActionButtonGone(FloatingActionButton fab) {
        fab.hide();
        ((CoordinatorLayout.LayoutParams) fab.getLayoutParams()).setAnchorId(View.NO_ID);
    }

    public static void floatingActionButtonGone(Activity a) {
        FloatingActionButton floatingActionButton = a.findViewById(R.id.floatingActionButton);
        floatingActionButtonGone(floatingActionButton);
    }

    /**
     * glue needs an id because the anchor is set by id. The layout listener runs once after the
     * next layout pass, brings the fab in front and then removes itself.
     */
    public static void floatingActionButtonVisible(final FloatingActionButton fab, final View glue) {
        ((CoordinatorLayout.LayoutParams) fab.getLayoutParams()).setAnchorId(glue.getId());
        fab.show();
        glue.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        glue.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        fab.bringToFront();
                    }
                });
    }

    public static void floatingActionButtonVisible(Activity a, View glue) {
        FloatingActionButton floatingActionButton = a.findViewById(R.id.floatingActionButton);
        floatingActionButtonVisible(floatingActionButton, glue);
    }

    /**
     * Fetches all family data and recomputes the family badge in the handler callback. The count
     * is the pending family and caregiver invites, plus each member whose reminder type is 1, who
     * grants receive permission, and whose reminder is not in the locally stored read list.
     */
    public void refreshFamilyBadges() {
        // See if family invites and notifications badges need to be displayed.
        final StorageInteractor storageInteractor = StorageInteractor.getInstance();
        final JSONArray readReadedFamilyItemsSync = storageInteractor.readReadedFamilyItemsSync();
        ConnectEvent.getInstance().getAllFamily(
                getBaseContext(),
                storageInteractor.readLoginToken(),
                new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // Any result that is not a JSONObject leaves the badge and the stored
                        // count unchanged.
                        if (!(msg.obj instanceof JSONObject)) {
                            return false;
                        }
                        JSONObject familyResults = (JSONObject) msg.obj;
                        JSONArray familyInvites = storageInteractor.optFamilyInvitations(familyResults);
                        JSONArray caregiverInvites = storageInteractor.optCaregiverInvitations(familyResults);
                        JSONArray familyMembers = storageInteractor.optFamilyMembers(familyResults);
                        JSONArray caregiverMembers = storageInteractor.optCaregiverMembers(familyResults);
                        //Check if badge needs to be shown for the number of family and caregiver invites
                        int familyInviteCount = familyInvites.length();
                        // totalInviteCount starts with the invites and grows below by one for each
                        // unread reminder.
                        int caregiverInviteCount = caregiverInvites.length();
                        int totalInviteCount = caregiverInviteCount + familyInviteCount;
                        int badgeNotificationCount = 0;

                        //Check if badge needs to be shown for the family members notifications
                        for (int recordCounter = 0; recordCounter < familyMembers.length(); recordCounter++) {
                            int remiderType = 0, permission = 0;
                            String family_member_id;
                            JSONObject record = familyMembers.optJSONObject(recordCounter);
                            remiderType = storageInteractor.optIntFamilyReminderStatus(record);
                            permission = storageInteractor.optFamiliesPermissionCanReceive(record) ? 1 : 0;
                            // badgeNotificationCount counts every qualifying member, read or not;
                            // totalInviteCount grows only for the unread ones.
                            if (remiderType == 1 && permission == 1) {
                                badgeNotificationCount++;
                                boolean remindersRead = false;
                                for (int counter = 0; counter < readReadedFamilyItemsSync.length(); counter++) {
                                    JSONObject objFamilyReminders = readReadedFamilyItemsSync.optJSONObject(counter);
                                    family_member_id = storageInteractor.optFamiliesMemberUuid(record);
                                    String family_member_id2 = storageInteractor.optFamiliesMemberUuid(objFamilyReminders);
                                    long reminderTimestamp = storageInteractor.optLongFamilyReminderTimestamp(objFamilyReminders);
                                    long timestamp = storageInteractor.optLongFamilyReminderTimestamp(record);

                                    // A reminder counts as read only if both the member id and the
                                    // reminder timestamp match a stored entry. A newer reminder
                                    // for the same member is therefore unread again.
                                    if ((family_member_id.equals(family_member_id2)) && (reminderTimestamp == timestamp)) {
                                        remindersRead = true;
                                        break;
                                    }
                                }
                                if (!remindersRead)
                                    totalInviteCount++;
                            }
                        }

                        // Equal counts reset the read list to empty. For example, no invites and
                        // two qualifying unread members give 2 and 2, and the list is cleared; one
                        // read and one unread give 2 and 1, and the list is kept. No invites and
                        // no qualifying members give 0 and 0, which also clears it.
                        if (badgeNotificationCount == totalInviteCount) {
                            storageInteractor.writeReadedFamilyItemsSync(new JSONArray());
                        }

                        // Do necessary badges which need to be displayed
                        if (totalInviteCount > 0 || Global.familyBadgeCount > 0) {
                            // The badge is changed only when there is something to show now, or
                            // Global.familyBadgeCount shows one was shown before. The count goes
                            // on position 2 of the bar.
                            if (totalInviteCount > 0) {
                                addBadge(getBaseContext(), 2, String.valueOf(totalInviteCount));
                            } else {
                                removeBadge(getBaseContext(), 2);
                            }

                        }
                        // Stored so the next refresh knows whether an existing badge may need
                        // removing.
                        Global.familyBadgeCount = totalInviteCount;
                        return false;
                    }
                }));
    }

    /**
     * Opens the broker client and listens on two queues named after the login account; for
     * example, account u1 gives doctor_inviteu1 and doctor_messageu1. It does nothing when no
     * account is stored. Invites go to PatientInviteHandler and messages to the inline callback.
     */
    public void setupRabbitMqClient() {
        final StorageInteractor storageInteractor = StorageInteractor.getInstance();
        String loginAccount = storageInteractor.readLoginAccount();
        if (loginAccount.length() == 0) return;
        String inviteQueue = "doctor_invite" + storageInteractor.readLoginAccount();
        String messageQueue = "doctor_message" + storageInteractor.readLoginAccount();

        TCLRabbitMqClient.open();

        // Invitations are accepted automatically through PatientInviteHandler, which sends the
        // reply and ack on a new thread.
        TCLRabbitMqClient.listenQueue(inviteQueue, new Handler(new PatientInviteHandler(Main.this)));

        TCLRabbitMqClient.listenQueue(messageQueue, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Each delivery arrives as a JSON envelope string under the "msg" key of the
                // message data.
                String jsonString = msg.getData().getString("msg");
                // Consider logout when the callback is executing.
                String _loginAccount = StorageInteractor.getInstance().readLoginAccount();
                if (_loginAccount.length() == 0) return false;
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(jsonString);
                } catch (JSONException ignored) {
                }
                if (jsonObject != null) {
                    // The envelope carries DeliveryTag, QueneName and MsgBody. Only when MsgBody
                    // itself parses as JSON is a screen opened; other payloads are ignored.
                    long deliveryTag = jsonObject.optLong("DeliveryTag");
                    String quenName = jsonObject.optString("QueneName");
                    String message = jsonObject.optString("MsgBody");
                    JSONObject jsonMessage = null;
                    try {
                        jsonMessage = new JSONObject(jsonObject.optString("MsgBody"));
                    } catch (JSONException ignored) {
                    }
                    if (jsonMessage != null) {
                        Toolbar toolbar = findViewById(R.id.toolbar);
                        Pair<View, String> pair = Pair.create((View) toolbar, "toolbar");
                        Bundle bl = ActivityOptionsCompat.makeSceneTransitionAnimation(Main.this, pair).toBundle();
                        Intent feedIntent = new Intent(Main.this, HomeShowFeedMessage.class);
                        // HomeShowFeedMessage gets the whole envelope string as "doctor_message",
                        // not just the body.
                        feedIntent.putExtra("doctor_message", jsonString);
                        startActivity(feedIntent);
                    } else {
                        // Bad request
                    }
                } else {
                    // Bad request
                }
                // Returning false lets the plain Handler's default handleMessage run as well, and
                // that does nothing.
                return false;
            }
        }));
    }
}
