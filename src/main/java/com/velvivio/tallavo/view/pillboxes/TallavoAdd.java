/*
 * Drives the screen that pairs one BLE device, which is identified by the JSON in the "device"
 * intent extra. onCreate builds a status text, three stacked images and two bottom buttons in a
 * RelativeLayout. It then starts a TallavoBLE connection and registers a Handler under the device
 * address. That handler, a 40-second delayed check and the button listeners all receive the same
 * image and button arrays. showPairingState maps a numeric status to which images and buttons are
 * visible, what text they show and which drawables are used. The second button is clicked
 * programmatically at the end of onCreate, so the first connect attempt goes through the same path
 * as a retry.
 */
package com.velvivio.tallavo.view.pillboxes;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import app.tallavo.listeners.push.PairStatusCheckTask;
import app.tallavo.listeners.push.TallavoAddConnectClickListener;
import app.tallavo.listeners.push.TallavoAddDisconnectClickListener;
import app.tallavo.listeners.push.TallavoAddExitClickListener;
import app.tallavo.listeners.push.TallavoAddPairHandler;

import com.flyingwing.android.util.DisplayUtils;
import com.flyingwing.android.util.Utils;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.connect.TallavoBLE;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.CustomActivity;

import java.util.Objects;

import org.json.JSONObject;

/**
 * The layout is for connecting to a tallavo.
 */
public class TallavoAdd extends CustomActivity {
    public static final int INITIAL_STATE = 0;
    /**
     * It is the widget to show the message during pairing.
     */
    public TextView statusText;
    /**
     * The handler that receives the pairing status from the BLE connection.
     */
    public Handler handler;
    
    /**
     * Builds the layout. This function will get the data from the intent and connect to a BLE device.
     * @param savedInstanceState It contains data for activity creating.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The global flag is set before anything else in onCreate runs.
        Global.shouldIgnoreForGoHomePage = true;
    
        Global.requestOrientation(this);
        setContentView(R.layout.layout_relative);
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.relative_layout);
        Resources res = getResources();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        boolean isFillScreen = DisplayUtils.isFillScreen(dm, 480);
        RelativeLayout.LayoutParams layoutParams;
        int width;
        // Both arrays are filled by the loops below. Their indices are relied on later by
        // showPairingState and the listeners: image 1 is the middle, animated image, button 0 is
        // cancel/exit and button 1 is retry/OK/connect.
        ImageView[] images = new ImageView[3];
        Button[] operationButtons = new Button[2];
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) rl.getLayoutParams();
        mlp.bottomMargin = DisplayUtils.measureNavigationBarHeight(this, dm);
        
        //for tool bar
        Toolbar toolbar = Global.getToolbar(this, ContextCompat.getDrawable(this, R.color.Transparent), true);
        rl.addView(toolbar);
        this.setSupportActionBar(toolbar);
        Global.setCustomToolbarTitle(Objects.requireNonNull(getSupportActionBar()), res.getString(R.string.tallavo_add), toolbar);
    
        int dip16 = res.getDimensionPixelSize(R.dimen.dip16);
        // The width is 80% of the screen, clamped between the dip280 and dip480 pixel sizes. For
        // example, a 1000-pixel-wide screen gives 800, which is kept unless dip480 is smaller or
        // dip280 is larger.
        width = (int) (dm.widthPixels * 0.8f);
        if (width > res.getDimensionPixelSize(R.dimen.dip480)) {
            width = res.getDimensionPixelSize(R.dimen.dip480);
        } else if (width < res.getDimensionPixelSize(R.dimen.dip280)) {
            width = res.getDimensionPixelSize(R.dimen.dip280);
        }
        layoutParams = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.BELOW, toolbar.getId());
        layoutParams.topMargin = dip16;
        // statusText is assigned only here, and showPairingState and onBackPressed both write to
        // it, so neither may run before onCreate.
        statusText = new TextView(this);
        statusText.setId(View.generateViewId());
        statusText.setLayoutParams(layoutParams);
        statusText.setPaddingRelative(dip16, 0, dip16, 0);
        statusText.setGravity(Gravity.CENTER);
        statusText.setTextColor(ContextCompat.getColor(TallavoAdd.this, R.color.TextColor));
        statusText.setTextSize(Utils.getTextSize(18, isFillScreen));
        rl.addView(statusText);
    
        // The images form a vertical chain: image 0 sits below the status text and each later
        // image sits below the previous one, which is why its id is generated before the next
        // pass.
        for (int i = 0; i < images.length; i++) {
            int height;
            // Images 0 and 2 use the same clamped 80% width; image 0 is 30% of the screen height
            // and image 2 is 15%. Image 1 is a narrow dip32 column, also 15% of the height.
            if (i == 0) {
                width = (int) (dm.widthPixels * 0.8f);
                if (width > res.getDimensionPixelSize(R.dimen.dip480)) {
                    width = res.getDimensionPixelSize(R.dimen.dip480);
                } else if (width < res.getDimensionPixelSize(R.dimen.dip280)) {
                    width = res.getDimensionPixelSize(R.dimen.dip280);
                }
                height = (int) (dm.heightPixels * 0.3f);
            } else if (i == 1) {
                width = res.getDimensionPixelSize(R.dimen.dip32);
                height = (int) (dm.heightPixels * 0.15f);
            } else {
                width = (int) (dm.widthPixels * 0.8f);
                if (width > res.getDimensionPixelSize(R.dimen.dip480)) {
                    width = res.getDimensionPixelSize(R.dimen.dip480);
                } else if (width < res.getDimensionPixelSize(R.dimen.dip280)) {
                    width = res.getDimensionPixelSize(R.dimen.dip280);
                }
                height = (int) (dm.heightPixels * 0.15f);
            }
            layoutParams = new RelativeLayout.LayoutParams(width, height);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            if (i == 0) {
                layoutParams.addRule(RelativeLayout.BELOW, statusText.getId());
            } else {
                layoutParams.addRule(RelativeLayout.BELOW, images[i - 1].getId());
            }
            // Only the first image is spaced from the status text; the others rely on the 20-pixel
            // top padding.
            if (i == 0) {
                layoutParams.topMargin = dip16;
            }
            images[i] = new ImageView(TallavoAdd.this);
            images[i].setId(View.generateViewId());
            images[i].setLayoutParams(layoutParams);
            images[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The padding is in raw pixels and is not scaled by density.
            images[i].setPadding(0, 20, 0, 0);
            rl.addView(images[i]);
        }
       
        // The buttons are half the screen width, clamped between dip160 and dip320, and as tall as
        // the toolbar.
        width = (int) (dm.widthPixels * 0.5f);
        if (width > res.getDimensionPixelSize(R.dimen.dip320)) {
            width = res.getDimensionPixelSize(R.dimen.dip320);
        } else if (width < res.getDimensionPixelSize(R.dimen.dip160)) {
            width = res.getDimensionPixelSize(R.dimen.dip160);
        }
    
        int height = res.getDimensionPixelSize(R.dimen.toolbarHeight);
        // The buttons stack upward from the bottom: button 0 is pinned to the parent bottom with a
        // margin of twice dip16, and button 1 is placed above it.
        for (int i = 0; i < operationButtons.length; i++) {
            layoutParams = new RelativeLayout.LayoutParams(width, height);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            if (i == 0) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            } else {
                layoutParams.addRule(RelativeLayout.ABOVE, operationButtons[i - 1].getId());
            }
            if (i == 0) {
                layoutParams.bottomMargin = dip16 * 2;
            } else if (i == 1) {
                layoutParams.topMargin = dip16;
            }
            operationButtons[i] = new Button(TallavoAdd.this);
            operationButtons[i].setId(View.generateViewId());
            operationButtons[i].setLayoutParams(layoutParams);
            // Button 0 uses the theme's selectableItemBackground (or the given fallback drawable)
            // with touch-state text colours. Button 1 uses the shared touch background with a
            // fixed control colour.
            if (i == 0) {
                operationButtons[i].setBackground(ContextCompat.getDrawable(this, Utils
                                .getAttributeResource(this, android.R.attr.selectableItemBackground, R.drawable.selector_background_btn_rect_none_light_corners3)));
            } else {
                operationButtons[i].setBackground(Global.getTouchBackground(this, dm));
            }
            operationButtons[i].setLayoutParams(layoutParams);
            if (i == 0) {
                operationButtons[i].setTextColor(Global.getTouchColorStateList(TallavoAdd.this));
            } else {
                operationButtons[i].setTextColor(ContextCompat.getColor(TallavoAdd.this, R.color.ColorControlNormal));
            }
            operationButtons[i].setTextSize(Utils.getTextSize(18, isFillScreen));
            rl.addView(operationButtons[i]);
        }
    
        StorageInteractor storage = StorageInteractor.getInstance();
        Intent intent = getIntent();
        // The address and name are read once from the device JSON and captured by the handler, the
        // delayed task and the connect listener.
        JSONObject device = Utils.newJSONObject(intent.getStringExtra("device"));
        final String mac = storage.optAddress(device);
        final String name = storage.optName(device);
    
        ViewCompat.setTransitionName(toolbar, "toolbar");
        // These names let the toolbar and status text act as shared elements in an activity
        // transition.
        ViewCompat.setTransitionName(statusText, "sharedElement");
    
        // Generate the handler to receive the message that trigger the step to next step.
        handler = new Handler(new TallavoAddPairHandler(this, mac, res, images, operationButtons, name));
        TallavoBLE pb = TallavoBLE.getInstance();
        // The connection is started first, then the handler is registered under the same address,
        // and then that address is marked as pairing.
        pb.connect(getApplicationContext(), mac, name, false);
        pb.putHandler(mac, handler);
        pb.setDeviceIsPairing(mac);
    
        Handler h = new Handler(Looper.getMainLooper());
        // A status check runs once on the main thread 40000 ms (40 s) later, whether or not
        // pairing has finished by then.
        h.postDelayed(new PairStatusCheckTask(this, res, images, operationButtons, name), 40000L);
        toolbar.setNavigationOnClickListener(new TallavoAddDisconnectClickListener(this));
        operationButtons[0].setOnClickListener(new TallavoAddExitClickListener(this));
        operationButtons[1].setOnClickListener(new TallavoAddConnectClickListener(this, intent, res, images, operationButtons, name, mac));
        // The connect attempt starts immediately through the same listener that later handles
        // retry.
        operationButtons[1].performClick();
    }
    
    /**
     * Shows the images, buttons and message that belong to the given pairing status.
     * @param res The resources of this activity
     * @param images The three status images
     * @param operationButtons The cancel and confirm buttons
     * @param name The name of the tallavo
     * @param status The pairing status
     */
    public final void showPairingState(Resources res, ImageView[] images, Button[] operationButtons, String name, int status) {
        // Once the activity is finishing, a late message from the handler or the delayed task
        // leaves the views untouched.
        if (isFinishing()) {
            return;
        }
        // Pairing failed: the phone and middle images stay visible, and only the OK button is
        // shown.
        if (status == -4) {
            images[0].setVisibility(View.VISIBLE);
            images[1].setVisibility(View.VISIBLE);
            images[2].setVisibility(View.GONE);
            operationButtons[0].setVisibility(View.GONE);
            operationButtons[1].setVisibility(View.VISIBLE);
            statusText.setText(name + "\n" + res.getString(R.string.tallavo_add_failed));
            operationButtons[1].setText(res.getString(R.string.common_ok));
        } else if (status == -3) {
            images[0].setVisibility(View.GONE);
            images[1].setVisibility(View.GONE);
            images[2].setVisibility(View.GONE);
            operationButtons[0].setVisibility(View.VISIBLE);
            operationButtons[1].setVisibility(View.VISIBLE);
            statusText.setText(res.getString(R.string.tallavo_add_server_has_owned));
            operationButtons[0].setText(res.getString(R.string.common_cancel));
            operationButtons[1].setText(res.getString(R.string.common_ok));
        } else if (status == -2) {
            images[0].setVisibility(View.VISIBLE);
            images[1].setVisibility(View.VISIBLE);
            images[2].setVisibility(View.GONE);
            operationButtons[0].setVisibility(View.VISIBLE);
            operationButtons[1].setVisibility(View.VISIBLE);
            statusText.setText(name + "\n" + res.getString(R.string.connection_connect_failed));
            operationButtons[0].setText(res.getString(R.string.common_cancel));
            operationButtons[1].setText(res.getString(R.string.common_retry));
            images[0].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.phone));
            images[1].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.tallavo_pair_failed));
        } else if (status == -1) {
            images[0].setVisibility(View.VISIBLE);
            images[1].setVisibility(View.GONE);
            images[2].setVisibility(View.GONE);
            operationButtons[0].setVisibility(View.VISIBLE);
            operationButtons[1].setVisibility(View.VISIBLE);
            statusText.setText(res.getString(R.string.common_network_not_available));
            operationButtons[0].setText(res.getString(R.string.common_cancel));
            operationButtons[1].setText(res.getString(R.string.common_retry));
            images[0].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.network));
        } else if (status == -6031) {
            images[0].setVisibility(View.VISIBLE);
            images[1].setVisibility(View.GONE);
            images[2].setVisibility(View.GONE);
            operationButtons[0].setVisibility(View.VISIBLE);
            operationButtons[1].setVisibility(View.VISIBLE);
            statusText.setText(res.getString(R.string.tallavo_add_device_has_owned));
            operationButtons[0].setText(res.getString(R.string.common_cancel));
            operationButtons[1].setText(res.getString(R.string.common_retry));
            images[0].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.tallavo_battery_up));
        } else if (status == -6060) {
            images[0].setVisibility(View.VISIBLE);
            images[1].setVisibility(View.VISIBLE);
            images[2].setVisibility(View.GONE);
            operationButtons[0].setVisibility(View.VISIBLE);
            operationButtons[1].setVisibility(View.VISIBLE);
            statusText.setText(name + "\n" + res.getString(R.string.tallavo_pair_failed));
            operationButtons[0].setText(res.getString(R.string.common_cancel));
            operationButtons[1].setText(res.getString(R.string.common_retry));
            images[0].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.phone));
            images[1].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.tallavo_pair_failed));
        } else if (status == 1 || status == 6030) {
            images[0].setVisibility(View.VISIBLE);
            images[1].setVisibility(View.VISIBLE);
            images[2].setVisibility(View.VISIBLE);
            operationButtons[0].setVisibility(View.GONE);
            operationButtons[1].setVisibility(View.GONE);
            statusText.setText(name + " " + res.getString(R.string.tallavo_pairing));
            images[0].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.phone));
            images[1].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.tallavo_pairing_animation));
            images[2].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.tallavo_pair));
            ((AnimationDrawable) images[1].getDrawable()).start();
        }
        // The failure icon is enlarged, any other middle image is mirrored at half size.
        if (images[1].getDrawable() != null && images[1].getDrawable().getConstantState()
                == getResources().getDrawable(R.drawable.tallavo_pair_failed).getConstantState()) {
            // The constant-state comparison matches only while the middle image shows
            // tallavo_pair_failed, which is set by -2 and -6060. Statuses that do not set a
            // drawable keep the previous one, so the scale follows whatever is currently shown.
            images[1].setScaleX(2.0f);
            images[1].setScaleY(2.0f);
        } else {
            images[1].setScaleX(-0.5f);
            images[1].setScaleY(-0.5f);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent responseIntent) {
        super.onActivityResult(requestCode, responseCode, responseIntent);
    }
    
    /**
     * We update the widget that informs users when they press the back key.
     */
    @Override
    public void onBackPressed() {
        // The address is parsed again from the same intent extra that onCreate used, and it
        // replaces the status message after the default back handling has run.
        super.onBackPressed();
        StorageInteractor storage = StorageInteractor.getInstance();
        statusText.setText(storage.optAddress(Utils.newJSONObject(getIntent().getStringExtra("device"))));
        statusText.setGravity(Gravity.CENTER_VERTICAL);
    }
  
    @Override
    public void onPause() {
        super.onPause();
        if (this.isFinishing()) {
        }
    }
}
