/*
 * Shows the details of one device, which arrives as JSON in the launching intent's "device" extra.
 * onCreate builds the screen in code: a left column of labels, a right column of values, an update
 * button and a column of action rows. The listener classes attached to these views get this
 * activity, a shared result Intent and the device data. For addresses without the "Tallavo-"
 * prefix it registers a Handler with TallavoBLE under that address and starts or reflects the
 * connection, and onPause unregisters that Handler when the activity is finishing.
 * showRemoveConfirm opens the removal dialog, and the removal callbacks set the activity result
 * and the removed flag.
 */
package com.velvivio.tallavo.view.pillboxes;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import app.layout.UiHelpers;
import app.tallavo.listeners.push.InfoFinishListener;
import app.tallavo.listeners.push.DividerTextView;
import app.tallavo.listeners.push.TouchAreaExpander;
import app.tallavo.listeners.push.UpgradeRetryListener;
import app.tallavo.listeners.push.RenameClickListener;
import app.tallavo.listeners.push.InfoRefreshListener;
import app.tallavo.listeners.push.ForwardClickListener;
import app.tallavo.listeners.push.InfoMessageHandler;

import com.flyingwing.android.graphics.ImageProcessor;
import com.flyingwing.android.util.DisplayUtils;
import com.flyingwing.android.util.Utils;
import com.flyingwing.android.widget.SubWindow;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.connect.TallavoBLE;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.CustomActivity;

import java.util.Objects;

import org.json.JSONObject;

/**
 * TallavoInfo using Relative Layout
 */
public class TallavoInfo extends CustomActivity {
    /**
     * Device detail screen. Devices whose address starts with "Tallavo-" get a reduced layout:
     * only a name row and a Remove row, with no BLE connection, update button or message handler.
     */
    public String deviceName;
    public Boolean finishing = false;
    /**
     * Set to true by RemoveResultCallback and BatteryRemoveConfirmListener once a removal has been
     * handled.
     */
    public Boolean removed = false;
    /**
     * Created in onCreate only for addresses without the "Tallavo-" prefix; it is registered with
     * TallavoBLE there, removed in onPause, and posted to by onActivityResult.
     */
    public Handler handler;
    public Button updateButton;
    public Toolbar toolbar;
    public long lastRequestTime = 0;
    public long lastResponseTime = 0;

    /**
     * Request code 1. On RESULT_OK the device from the launching intent is reconnected unless its
     * address has the "Tallavo-" prefix; any other result posts STATE_NOT_ENABLED to the handler created in
     * onCreate.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                StorageInteractor interactor = StorageInteractor.getInstance();
                // The device is read again from the "device" extra instead of from a field kept by
                // onCreate.
                JSONObject deviceJO = Utils.newJSONObject(getIntent().getStringExtra("device"));
                String address = interactor.optAddress(deviceJO);
                // The same "Tallavo-" prefix test gates every BLE-related step in this class.
                if (!address.startsWith("Tallavo-")) {
                    TallavoBLE.getInstance().connect(getApplicationContext(), interactor.optAddress(deviceJO), interactor.optName(deviceJO),false);
                }

            } else {
                handler.sendEmptyMessage(TallavoBLE.STATE_NOT_ENABLED);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Global.requestOrientation(TallavoInfo.this);
        setContentView(R.layout.layout_relative_scroll_relative);
        ScrollView scrollView = findViewById(R.id.relative_scroll_view);
        RelativeLayout mainLayout = findViewById(R.id.relative_scroll_relative_layout);
        Resources resources = getResources();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Computed once against 480 and passed to every Utils.getTextSize call below.
        boolean isFillScreen = DisplayUtils.isFillScreen(displayMetrics, 480);
        String firmwareVersion;
        StorageInteractor interactor = StorageInteractor.getInstance();
        Intent intent = getIntent();
        // Every device field comes from the JSON string in the "device" extra; deviceId and
        // address are later handed to the listeners, and address also selects the layout.
        JSONObject deviceJO = Utils.newJSONObject(intent.getStringExtra("device"));
        String deviceId = interactor.optUuid(deviceJO);
        String address = interactor.optAddress(deviceJO);
        deviceName = interactor.optName(deviceJO);
        TextView[] leftTextView;
        TextView[] rightTextView;
        TextView[] textView;
        String[] leftString;
        String[] rightString;
        String[] stringArray;
        // The array sizes chosen here decide how many rows the loops below create: five info rows
        // and two action rows (reload, remove) normally, or one name row and one Remove row for
        // "Tallavo-" addresses.
        if (!address.startsWith("Tallavo-")) {

            leftTextView = new TextView[5];
            rightTextView = new TextView[5];
            textView = new TextView[2];
            leftString = new String[5];
            rightString = new String[5];
            stringArray = new String[2];
            leftString[0] = resources.getString(R.string.tallavo_info_name);
            leftString[1] = resources.getString(R.string.tallavo_info_address);
            leftString[2] = resources.getString(R.string.tallavo_info_status);
            leftString[3] = resources.getString(R.string.tallavo_info_battery);
            leftString[4] = resources.getString(R.string.tallavo_info_version);

            //device状态
            int deviceState = TallavoBLE.getInstance().getDeviceState(address);
            // A state of STATE_IDLE or above shows live values from TallavoBLE. Below that, the battery
            // shows "-" and the version comes from the stored device JSON.
            if (deviceState >= TallavoBLE.STATE_IDLE) {
                //Connected tallavo data get
                rightString[0] = deviceName; //tallavo name
                rightString[1] = address; //tallavo address
                rightString[2] = resources.getString(R.string.tallavo_info_connected);
                // The battery text is parsed only when non-empty, so an empty string shows as
                // normal; for example "7" is below 10 and shows low, while "55" shows normal. Text
                // that is not an integer makes parseInt throw.
                if (TallavoBLE.getInstance().getBatteryLevel(address).length() > 0 && Integer.parseInt(TallavoBLE.getInstance().getBatteryLevel(address)) < 10) {//get battery level
                    rightString[3] = resources.getString(R.string.tallavo_info_battery_low);
                } else {
                    rightString[3] = resources.getString(R.string.tallavo_info_battery_normal);
                }
                rightString[4] = TallavoBLE.getInstance().getFwVersion(address);
            } else {//Tallavo Disconnected!!
                rightString[0] = deviceName;
                rightString[1] = address;
                rightString[2] = resources.getString(R.string.tallavo_info_disconnected);
                rightString[3] = "-";
                firmwareVersion = interactor.optFirmwareVersion(deviceJO);
                rightString[4] = firmwareVersion;
            }

            stringArray[0] = resources.getString(R.string.tallavo_info_reload);
            stringArray[1] = resources.getString(R.string.tallavo_info_remove);
        } else {
            leftTextView = new TextView[1];
            rightTextView = new TextView[1];
            textView = new TextView[1];
            leftString = new String[1];
            rightString = new String[1];
            stringArray = new String[1];

            leftString[0] = resources.getString(R.string.tallavo_info_name);
            rightString[0] = deviceName; //tallavo name

            stringArray[0] = resources.getString(R.string.tallavo_info_remove);
        }
        ((RelativeLayout.LayoutParams) scrollView.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.toolbar);
        ((RelativeLayout.LayoutParams) scrollView.getLayoutParams()).bottomMargin = DisplayUtils.measureNavigationBarHeight(TallavoInfo.this, displayMetrics);

        // The toolbar gets a transparent background, is added to the outer layout and becomes the
        // support action bar; its title is cleared here and set later through
        // Global.setCustomToolbarTitle.
        toolbar = Global.getToolbar(TallavoInfo.this, ContextCompat.getDrawable(this, R.color.Transparent), true);
        ((RelativeLayout) findViewById(R.id.relative_layout)).addView(toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // This single Intent instance is handed to RenameClickListener, InfoRefreshListener and
        // ForwardClickListener below.
        Intent resultIntent = new Intent();
        toolbar.setNavigationOnClickListener(new InfoFinishListener(TallavoInfo.this));

        // One dip converted to pixels and truncated: density 2.0 gives 2 px, and density 1.5 gives
        // 1 px.
        int dividerHeight = (int) (1 * displayMetrics.density);
        Paint dividerPaint = ImageProcessor.getPaint(dividerHeight);
        dividerPaint.setColor(ContextCompat.getColor(TallavoInfo.this, R.color.WhiteGray));

        int margin = resources.getDimensionPixelSize(R.dimen.dip16);
        int padding = resources.getDimensionPixelSize(R.dimen.dip30);
        int rowHeight = resources.getDimensionPixelSize(R.dimen.toolbarHeight);
        // Labels stack vertically: row 0 goes below the toolbar and each later row below the
        // previous one. This works because each row's id is generated before the next iteration
        // reads it. A single-row layout gets the rounded left background.
        for (int i = 0; i < leftTextView.length; i++) {
            RelativeLayout.LayoutParams layoutParams = UiHelpers.createRelativeLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, rowHeight, RelativeLayout.ALIGN_PARENT_START);
            if (i == 0) {
                layoutParams.addRule(RelativeLayout.BELOW, toolbar.getId());
            } else {
                layoutParams.addRule(RelativeLayout.BELOW, leftTextView[i - 1].getId());
            }
            // DividerTextView receives the whole array while the slots after i are still null.
            leftTextView[i] = new DividerTextView(TallavoInfo.this, TallavoInfo.this, leftTextView, dividerHeight, dividerPaint);
            if (leftTextView.length == 1) {
                leftTextView[i].setBackgroundResource(R.drawable.tallavo_info_round_background_left);
            }
            leftTextView[i].setId(View.generateViewId());
            leftTextView[i].setLayoutParams(layoutParams);
            leftTextView[i].setPadding(padding, 0, padding, 0);
            leftTextView[i].setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            leftTextView[i].setTextColor(ContextCompat.getColor(TallavoInfo.this, R.color.TextColor));
            leftTextView[i].setTextSize(Utils.getTextSize(16.0F, isFillScreen));
            leftTextView[i].setText(leftString[i]);
            mainLayout.addView(leftTextView[i]);
        }

        // Each value row is placed END_OF the label of the same index, so the label loop must run
        // first; row 0 gets no BELOW rule, and later rows go below the previous value.
        for (int i = 0; i < rightTextView.length; i++) {
            RelativeLayout.LayoutParams layoutParams = UiHelpers.createRelativeLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight, RelativeLayout.ALIGN_PARENT_END);
            layoutParams.addRule(RelativeLayout.END_OF, leftTextView[i].getId());
            if (i > 0) {
                layoutParams.addRule(RelativeLayout.BELOW, rightTextView[i - 1].getId());
            }
            rightTextView[i] = new DividerTextView(TallavoInfo.this, TallavoInfo.this, rightTextView, dividerHeight, dividerPaint);
            if (rightTextView.length == 1) {
                rightTextView[i].setBackgroundResource(R.drawable.tallavo_info_round_background_right);
            }
            rightTextView[i].setId(View.generateViewId());
            rightTextView[i].setTextColor(ContextCompat.getColor(TallavoInfo.this, R.color.TextColor));

            // Row 1 (address) gets a selectable-item background; row 3 exists only in the five-row
            // layout, so its case never runs for "Tallavo-" addresses.
            switch (i) {
                case 1:
                    rightTextView[i].setBackground(ContextCompat.getDrawable(TallavoInfo.this, Utils.getAttributeResource(TallavoInfo.this, android.R.attr.selectableItemBackground, R.drawable.selector_background_btn_rect_none_light_corners3)));
                    break;
                case 3:
                    if (TallavoBLE.getInstance().getBatteryLevel(address)!=null&&TallavoBLE.getInstance().getBatteryLevel(address).length() > 0) {
                        if (Integer.parseInt(TallavoBLE.getInstance().getBatteryLevel(address)) < Global.TallavoLowBatteryLevel) {
                            rightTextView[3].setTextColor(resources.getColor(R.color.TextColor));
                        } else {
                            rightTextView[3].setTextColor(resources.getColor(R.color.TextColor));
                        }
                    }
                    break;
                default:
                    break;
            }
            rightTextView[i].setLayoutParams(layoutParams);
            rightTextView[i].setPadding(0, 0, padding, 0);
            rightTextView[i].setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            rightTextView[i].setTextSize(Utils.getTextSize(16.0F, isFillScreen));
            rightTextView[i].setText(rightString[i]);
            mainLayout.addView(rightTextView[i]);
        }

        // The update button sits centered below the last value row; it is always created but only
        // added to the layout for addresses without the "Tallavo-" prefix.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, rowHeight);
        layoutParams.addRule(RelativeLayout.BELOW, rightTextView[rightTextView.length - 1].getId());
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.topMargin = margin;
        updateButton = new Button(TallavoInfo.this);
        updateButton.setId(View.generateViewId());
        updateButton.setBackground(Global.getTouchBackground(TallavoInfo.this, displayMetrics));
        updateButton.setLayoutParams(layoutParams);
        updateButton.setPadding(margin, 0, margin, 0);
        updateButton.setTextColor(ContextCompat.getColor(TallavoInfo.this, R.color.ColorControlNormal));
        updateButton.setTextSize(Utils.getTextSize(18.0F, isFillScreen));
        if (!address.startsWith("Tallavo-")) {
            mainLayout.addView(updateButton);
        }
        int buttonHeight = resources.getDimensionPixelSize(R.dimen.dip48);
        // Row 0 goes below the update button with five margins above it, and later rows go below
        // the previous one. When there are several rows, the last gets a bottom margin; with a
        // single row only the first branch runs, so no bottom margin is set.
        for (int i = 0; i < textView.length; i++) {
            RelativeLayout.LayoutParams textViewLayoutParams = UiHelpers.createRelativeLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, buttonHeight, RelativeLayout.ALIGN_PARENT_START);
            if (i == 0) {
                textViewLayoutParams.addRule(RelativeLayout.BELOW, updateButton.getId());
                textViewLayoutParams.topMargin = margin * 5;
            } else {
                textViewLayoutParams.addRule(RelativeLayout.BELOW, textView[i - 1].getId());
                if (i == textView.length - 1) {
                    textViewLayoutParams.bottomMargin = margin;
                }
            }
            textView[i] = new TextView(TallavoInfo.this);
            textView[i].setId(View.generateViewId());
            textView[i].setBackground(ContextCompat.getDrawable(TallavoInfo.this, Utils.getAttributeResource(TallavoInfo.this, android.R.attr.selectableItemBackground, R.drawable.selector_background_btn_rect_none_light_corners3)));
            textView[i].setLayoutParams(textViewLayoutParams);
            textView[i].setPadding(margin, 0, margin, 0);
            textView[i].setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            // The Remove row always uses the ThemeColorExpired set: it is row 0 when it is the
            // only row and row 1 otherwise, while the reload row uses the ThemeColor set.
            if (i == 0) {
                if (textView.length == 1) {
                    textView[i].setTextColor(Global.getTouchColorStateList(TallavoInfo.this, new int[]{R.color.GrayAlphaAA, R.color.ThemeColorExpired, R.color.ThemeColorExpired, R.color.ThemeColorExpiredDark}));
                } else {
                    textView[i].setTextColor(Global.getTouchColorStateList(TallavoInfo.this, new int[]{R.color.GrayAlphaAA, R.color.ThemeColor, R.color.ThemeColor, R.color.ThemeColorDark}));
                }
            } else if (i == 1) {
                textView[i].setTextColor(Global.getTouchColorStateList(TallavoInfo.this, new int[]{R.color.GrayAlphaAA, R.color.ThemeColorExpired, R.color.ThemeColorExpired, R.color.ThemeColorExpiredDark}));
            }
            textView[i].setTextSize(Utils.getTextSize(16.0F, isFillScreen));
            textView[i].setText(stringArray[i]);
            mainLayout.addView(textView[i]);
        }
        // TouchAreaExpander listens for the first value row's layout pass and receives all value
        // rows; it is attached only in the five-row layout.
        if (!address.startsWith("Tallavo-")) {
            rightTextView[0].getViewTreeObserver().addOnGlobalLayoutListener(new TouchAreaExpander(TallavoInfo.this, rightTextView));
        }

        ViewCompat.setTransitionName(toolbar, "toolbar");
        ActionBar actionBar = getSupportActionBar();
        // requireNonNull throws if setSupportActionBar left no action bar.
        Objects.requireNonNull(actionBar);
        Global.setCustomToolbarTitle(actionBar, deviceName, toolbar);

        if (!address.startsWith("Tallavo-")) {
            //FW check
            boolean canUpdate = intent.getBooleanExtra("canUpdate", false);
            // With the "canUpdate" extra the button is enabled with the update text, and no click
            // listener is set here. Otherwise it shows the up-to-date text, is enabled only at
            // STATE_COMPLETE_ALL_PROCESS or above, and its clicks go to UpgradeRetryListener.
            if (canUpdate) {
                updateButton.setEnabled(true);
                updateButton.setText(resources.getString(R.string.tallavo_info_update));
            } else {
                int deviceState = TallavoBLE.getInstance().getDeviceState(address);
                if (deviceState >= TallavoBLE.STATE_COMPLETE_ALL_PROCESS) {
                    updateButton.setEnabled(true);
                } else {
                    updateButton.setEnabled(false);
                }
                updateButton.setText(resources.getString(R.string.tallavo_info_updated_to_latest));
                updateButton.setOnClickListener(new UpgradeRetryListener(TallavoInfo.this, address));
            }
        }

        //create edit icon
        int drawableSize = resources.getDimensionPixelSize(R.dimen.dip24);
        // setCompoundDrawables uses the drawable's own bounds, so the icon is sized to a dip24
        // square first; it is attached to the name label only for addresses without the "Tallavo-"
        // prefix.
        Drawable editIcon = ContextCompat.getDrawable(TallavoInfo.this, android.R.drawable.ic_menu_edit);
        editIcon.setBounds(0, 0, drawableSize, drawableSize);

        // Both listeners are attached in either layout; in the "Tallavo-" layout textView[0] is
        // the Remove row, so InfoRefreshListener handles that row there.
        rightTextView[0].setOnClickListener(new RenameClickListener(TallavoInfo.this,resources,rightTextView,interactor,deviceJO,address,resultIntent,deviceId));
        textView[0].setOnClickListener(new InfoRefreshListener(TallavoInfo.this,address,rightString,resources,interactor,deviceJO,resultIntent,deviceId));
        if (!address.startsWith("Tallavo-")) {
            leftTextView[0].setCompoundDrawables(null, null, editIcon, null);
            //set Handler and send refresh request
            handler = new Handler(new InfoMessageHandler(TallavoInfo.this,address,rightTextView,resources));
            TallavoBLE.getInstance().putHandler(address, handler);
            // In this layout textView[1] is the Remove row, and its clicks go to
            // ForwardClickListener.
            textView[1].setOnClickListener(new ForwardClickListener(TallavoInfo.this,resultIntent,address,deviceId));
            // Below STATE_CONNECTING, a connect is started. STATE_COMPLETE is reported as STATE_IDLE. Any other
            // state is forwarded unchanged, so the rows reflect the current state straight away.
            int deviceState = TallavoBLE.getInstance().getDeviceState(address);
            if (deviceState < TallavoBLE.STATE_CONNECTING) {
                TallavoBLE.getInstance().connect(getApplicationContext(), address, deviceName,false);
            } else if (deviceState == TallavoBLE.STATE_COMPLETE) {
                handler.sendEmptyMessage(TallavoBLE.STATE_IDLE);
            } else {
                handler.sendEmptyMessage(deviceState);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The handler is unregistered only when the activity is finishing, so a pause followed by
        // a resume keeps it registered; the address is read from the intent the same way onCreate
        // reads it.
        if (isFinishing()) {
            StorageInteractor interactor = StorageInteractor.getInstance();
            JSONObject deviceJO = Utils.newJSONObject(getIntent().getStringExtra("device"));
            String address = interactor.optAddress(deviceJO);
            TallavoBLE.getInstance().removeHandler(address, handler);
        }
    }

    /**
     * Opens the confirmation dialog with the tallavo_remove text, and its positive button runs
     * RemoveDeviceAction. The removal callbacks later put "address" into the given intent and set
     * it as the RESULT_OK result.
     */
    public void showRemoveConfirm(Intent intent, String address, String deviceId) {
        StorageInteractor interactor = StorageInteractor.getInstance();
        SubWindow.alertBuilderConfirm(TallavoInfo.this,
                getResources().getString(R.string.tallavo_remove),
                new RemoveDeviceAction(TallavoInfo.this, address, intent, interactor, deviceId)
        );
    }

}
