/*
 * Activity that finds Tallavo pillboxes over Bluetooth LE and lists them for the user to pick.
 * onCreate builds the whole screen in code: a toolbar, a top text, a device list, a bottom text
 * and a scan button. It ends by clicking the scan button, which starts the first scan through
 * ScanStartClickListener. Each device found goes through addScannedTallavo, which keeps only
 * devices named with the Tallavo prefix whose address is not already listed or present in the
 * "pillboxes" extra. resetScan stops the scan and restores the button and texts. It runs when the
 * screen finishes, after a refused Bluetooth or location request, and from the reset menu item.
 */
package com.velvivio.tallavo.view.pillboxes;

import android.animation.Animator;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.tallavo.listeners.push.TallavoScanHandler;
import app.tallavo.listeners.push.ScanItemClickListener;
import app.tallavo.listeners.push.ScanRetryClickListener;
import app.tallavo.listeners.push.ScanStartClickListener;

import com.flyingwing.android.net.NetworkUtils;
import com.flyingwing.android.util.DisplayUtils;
import com.flyingwing.android.util.Utils;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.peldeza.bluetooth.le.Liif7BleApi;
import com.velvivio.tallavo.model.connect.TallavoBLE;
import com.velvivio.tallavo.view.CustomActivity;
import com.velvivio.tallavo.view.widget.RecyclerAdapterTallavo;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class TallavoScan extends CustomActivity {
    public static final int DEFAULT_VALUE = 0;

    // BLE
    public Liif7BleApi bleApi = null;

    // Handler
    public Handler handler;

    /**
     * Created in onCreate, so null before it. topText also serves as a state marker: resetScan
     * compares it with the initial scanning string.
     */
    public TextView topText, bottomText;
    /**
     * A running animator, if any, is kept in its R.id.tag; resetScan cancels it and clears the
     * tag.
     */
    public ImageView scanButton;

    /**
     * Holds a JSONArray of address and name objects, one per listed device; addScannedTallavo
     * reads it to reject repeats.
     */
    public RecyclerAdapterTallavo adapter;

    // Calls the superclass onBackPressed of the given activity.
    public static void superOnBackPressed(TallavoScan scan) {
        scan.callSuperOnBackPressed();
    }

    /**
     * Binding to the main looper means TallavoScanHandler receives its messages on the UI thread,
     * where it can update this activity's views.
     */
    public final Handler createHandler() {
        return new Handler(Looper.getMainLooper(), new TallavoScanHandler(this));
    }

    /**
     * Appends a row only when the device passes the name filter and its address is in neither the
     * adapter's array nor pillboxes. A null pillboxes leaves only the adapter check.
     */
    public final void addScannedTallavo(BluetoothDevice device, RecyclerAdapterTallavo adapter, JSONArray pillboxes) {
        if (isFinishing()) {
            return;
        }

        // Only devices whose name starts with "Tallavo" are listed.
        String name = device.getName();
        // A null or empty name is rejected too; "Tallavo-01" passes, "Pill Tallavo" does not.
        if (TextUtils.isEmpty(name) || !name.startsWith("Tallavo")) {
            return;
        }

        JSONObject tallavoJSONObject = new JSONObject();
        // Each put has its own try, so a failure on one key still leaves the other key in place.
        try {
            tallavoJSONObject.put("address", device.getAddress());
        } catch (Exception ignored) {
        }
        try {
            tallavoJSONObject.put("name", name);
        } catch (Exception ignored) {
        }

        // Skip the device if it is already listed or already added.
        JSONArray tallavoJSONArray = adapter.getJSONArray();
        boolean isAdd = false;
        boolean isPaired = false;
        // A null array counts as empty.
        int tallavoCount = tallavoJSONArray == null? 0 : tallavoJSONArray.length();
        for (int i = 0; i < tallavoCount; i++) {
            JSONObject jsonObject = tallavoJSONArray.optJSONObject(i);
            if (jsonObject != null) {
                // An empty address on the new device matches any non-null entry, so such a device
                // is skipped whenever either list has an entry; with both lists empty it is still
                // added.
                if (TextUtils.isEmpty(tallavoJSONObject.optString("address"))
                        || jsonObject.optString("address")
                        .equals(tallavoJSONObject.optString("address"))) {
                    isPaired = true;
                    break;
                }
            }
        }

        // The same counter is reused for pillboxes, and a match there sets isAdd instead of
        // isPaired.
        tallavoCount = pillboxes == null? 0 : pillboxes.length();
        for (int i = 0; i < tallavoCount; i++) {
            JSONObject jsonObject = pillboxes.optJSONObject(i);
            if (jsonObject != null) {
                if (TextUtils.isEmpty(tallavoJSONObject.optString("address"))
                        || jsonObject.optString("address")
                        .equals(tallavoJSONObject.optString("address"))) {
                    isAdd = true;
                    break;
                }
            }
        }

        if (!isPaired && !isAdd) {
            // Inserting at getItemCount() appends the row: with 2 rows the item goes in at 2, the
            // count becomes 3, and notifyItemInserted(2) animates it.
            adapter.addItemInJSONArray(tallavoJSONObject, adapter.getItemCount());
            adapter.notifyItemInserted(adapter.getItemCount() - 1);

            topText.setText(getString(R.string.tallavo_scan_text_top));
        }

        // Runs even when nothing was added, so a call for a filtered or repeated device still
        // switches the top text once the list has any row.
        if (adapter.getItemCount() > 0) {
            topText.setText(getString(R.string.tallavo_scan_text_top));
        }
    }

    /**
     * isEnd true also stops both the shared TallavoBLE scan and bleApi. False only resets the UI,
     * as after a refused Bluetooth or permission request. Nothing happens if there is no adapter
     * or BLE is unsupported.
     */
    public final void resetScan(boolean isEnd) {
        // Check the device supports BLE.
        BluetoothAdapter bluetoothAdapter = NetworkUtils.getBluetoothAdapter(getApplicationContext());
        if (bluetoothAdapter == null || !NetworkUtils.isBluetoothLeSupported(getApplicationContext())) {
            return;
        }

        // With Bluetooth off, no stop call is made.
        if (isEnd && bluetoothAdapter.isEnabled()) {
            if (TallavoBLE.getInstance().getLiif7BleApi() != null) {
                TallavoBLE.getInstance().stopScanTallavo();
            }

            if (bleApi != null) {
                bleApi.stopScan();
            }
        }

        // Cancelling the stored animator and setting alpha back to 1 restores the button's look
        // even if it was stopped mid-fade.
        if (scanButton.getTag(R.id.tag) != null) {
            ((Animator)scanButton.getTag(R.id.tag)).cancel();
            scanButton.setTag(R.id.tag, null);
            scanButton.setAlpha(1);
        }

        // The animator is cleared before this check, so it stops even while finishing, but a
        // closing screen's views are left alone.
        if (isFinishing()) {
            return;
        }

        scanButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.tallavo_scan_again));
        // Re-enables the button that onCreate left disabled, so the user can scan again.
        scanButton.setEnabled(true);
        // The top text changes only if it still shows the initial scanning text. Once
        // addScannedTallavo has replaced it, that text is kept.
        if (topText.getText().toString().equals(
                getString(R.string.tallavo_scan))) {
            topText.setText(
                    getString(R.string.tallavo_scan_text_top_again));
        }
        bottomText.setText(getString(R.string.tallavo_scan_text_bottom_again));
    }

    /* public method group {{ */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 1 is the Bluetooth enable request sent by the reset menu item. Accepting restarts
        // the scan through the button; refusing resets the UI without stopping a scan.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    scanButton.performClick();
                } else {
                    resetScan(false);
                    Toast.makeText(TallavoScan.this, getString(R.string.tallavo_bluetooth_not_ready), Toast.LENGTH_SHORT).show();
                }
                break;
            // For code 11, a successful result is passed unchanged to this activity's caller and
            // the screen closes; other results are ignored.
            case 11:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Only delegates, so the system back path and superOnBackPressed end in the same behavior.
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Global.requestOrientation(this);

        setContentView(R.layout.layout_relative);
        RelativeLayout layout = findViewById(R.id.relative_layout);

        // lp, margin and value are reused for each view in turn, so each block must set them
        // before use.
        RelativeLayout.LayoutParams lp;
        int margin;
        int value;

        // Get the resource
        Resources resources = getResources();
        // Get the width and height from system.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // These metrics drive every size below: the fill-screen check, the navigation bar margin
        // and the width fractions.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Check the screen is fill the screen or not.
        boolean isFillScreen = DisplayUtils.isFillScreen(displayMetrics, 480);
        // Keep the layout above the navigation bar.
        value = DisplayUtils.measureNavigationBarHeight(this, displayMetrics);
        ((ViewGroup.MarginLayoutParams) layout.getLayoutParams()).bottomMargin = value;

        // Create and set the toolbar.
        Toolbar toolbar = Global.getToolbar(this,
                ContextCompat.getDrawable(this, R.color.Transparent), true);
        layout.addView(toolbar);

        setSupportActionBar(toolbar);
        // Set the custom toolbar title.
        Objects.requireNonNull(getSupportActionBar());
        Global.setCustomToolbarTitle(getSupportActionBar(),
                resources.getString(R.string.tallavo_setup), toolbar);

        // Set the top text.
        margin = resources.getDimensionPixelSize(R.dimen.dip16);
        // Compute the useable width.
        value = (int)(displayMetrics.widthPixels * .8f);
        // Text width is 80% of the screen width, clamped between the dip280 and dip480 dimensions.
        // A 1080 px screen gives 864 px, which is used as is when it lies between them.
        if (value > resources.getDimensionPixelSize(R.dimen.dip480)) {
            value = resources.getDimensionPixelSize(R.dimen.dip480);
        } else if (value < resources.getDimensionPixelSize(R.dimen.dip280)) {
            value = resources.getDimensionPixelSize(R.dimen.dip280);
        }
        lp = new RelativeLayout.LayoutParams(
                value,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.BELOW, toolbar.getId());
        lp.topMargin = margin;

        topText = new TextView(this);
        // Generated ids let the BELOW and ABOVE rules refer to these views.
        topText.setId(View.generateViewId());
        topText.setLayoutParams(lp);
        topText.setGravity(Gravity.CENTER);
        topText.setTextColor(ContextCompat.getColor(this, R.color.ThemeColor));
        topText.setTextSize(Utils.getTextSize(18f, isFillScreen));
        layout.addView(topText);

        //  Set the BLE scan button.
        // Compute the useable width.
        value = (int)(displayMetrics.widthPixels * .25f);
        // The button is a square 25% of the screen width, clamped between the dip90 and dip152
        // dimensions. A 400 px screen gives 100 px before clamping.
        if (value > resources.getDimensionPixelSize(R.dimen.dip152)) {
            value = resources.getDimensionPixelSize(R.dimen.dip152);
        } else if (value < resources.getDimensionPixelSize(R.dimen.dip90)) {
            value = resources.getDimensionPixelSize(R.dimen.dip90);
        }
        lp = new RelativeLayout.LayoutParams(
                value,
                value);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Shifting left by one doubles the dip16 margin.
        lp.bottomMargin = (margin << 1);

        scanButton = new ImageView(this);
        scanButton.setId(View.generateViewId());
        // Use the borderless ripple background, or the fallback drawable.
        scanButton.setBackground(ContextCompat.getDrawable(
                this,
                Utils.getAttributeResource(
                        this,
                        android.R.attr.selectableItemBackgroundBorderless,
                        R.drawable.selector_background_btn_rect_none_light_corners3)));
        scanButton.setLayoutParams(lp);
        scanButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Disabled until resetScan ends the first scan. The performClick at the end of onCreate
        // still starts it, because performClick calls the listener without checking the enabled
        // state.
        scanButton.setEnabled(false);
        layout.addView(scanButton);

        // Set the bottom text.
        value = (int)(displayMetrics.widthPixels * .8f);
        if (value > resources.getDimensionPixelSize(R.dimen.dip480)) {
            value = resources.getDimensionPixelSize(R.dimen.dip480);
        } else if (value < resources.getDimensionPixelSize(R.dimen.dip280)) {
            value = resources.getDimensionPixelSize(R.dimen.dip280);
        }
        lp = new RelativeLayout.LayoutParams(
                value,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // bottomText sits above the button, and the list fills the space between topText and
        // bottomText. The button's id must therefore exist before these rules are built.
        lp.addRule(RelativeLayout.ABOVE, scanButton.getId());
        lp.bottomMargin = margin;

        bottomText = new TextView(this);
        bottomText.setId(View.generateViewId());
        bottomText.setLayoutParams(lp);
        bottomText.setGravity(Gravity.CENTER);
        bottomText.setTextColor(ContextCompat.getColor(this, R.color.ThemeColor));
        bottomText.setTextSize(Utils.getTextSize(18f, isFillScreen));
        layout.addView(bottomText);

        // Set the RecyclerView sets for Bluetooth devices.
        lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.BELOW, topText.getId());
        lp.addRule(RelativeLayout.ABOVE, bottomText.getId());

        // The parent is passed only so inflation can produce layout params, which lp then
        // replaces; the view is attached by addView.
        RecyclerView recyclerView = (RecyclerView)LayoutInflater.from(this).inflate(
                R.layout.view_recycler_vertical_scrollbar, layout, false);
        recyclerView.setLayoutParams(lp);
        recyclerView.setMinimumHeight(DisplayUtils.getWidthPixels(displayMetrics, true));
        layout.addView(recyclerView);

        // Set the LinearLayoutManager.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);

        // Set the RecyclerView.
        adapter = new RecyclerAdapterTallavo(this, RecyclerAdapterTallavo.FLAG_TALLAVO_SCAN);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // Set the transition name.
        ViewCompat.setTransitionName(toolbar, "toolbar");

        // Initialize the texts and the scan button.
        topText.setText(resources.getString(R.string.tallavo_scan));
        bottomText.setText(resources.getString(R.string.tallavo_scan_text_bottom));
        scanButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.tallavo_scan));

        // Set the listeners.
        toolbar.setNavigationOnClickListener(new ScanRetryClickListener(this));
        // The toolbar's navigation button goes to ScanRetryClickListener rather than a default up
        // action.
        adapter.setOnItemClickListener(new ScanItemClickListener(this, toolbar));
        // Must be set before the performClick that follows, since that click starts the first scan
        // through this listener.
        scanButton.setOnClickListener(new ScanStartClickListener(this));

        // Start scan the tallavo.
        scanButton.performClick();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_tallavo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Stops any running scan with isEnd true and turns Bluetooth off if it is on. It then
            // asks the system to turn Bluetooth back on with request code 1, which
            // onActivityResult handles.
            case R.id.menu_reset_bluetooth:
                resetScan(true);
                // Close Bluetooth.
                if (NetworkUtils.isBluetoothEnabled(this, null)) {
                    NetworkUtils.setBluetoothEnabled(this, false, 0, null);
                }
                // Open Bluetooth.
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
                break;
        }
        // Every item also reaches super, including the one handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop the scan when the activity is finishing.
        if (isFinishing()) {
            // Only a finishing pause ends the scan; a pause for another screen leaves it running.
            resetScan(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // For request 3, [GRANTED, DENIED] resets the UI at index 1 and shows the location toast.
        // [GRANTED, GRANTED] clicks the scan button at index 1. An empty array does nothing.
        for (int i = 0; i < grantResults.length; i++) {
            // Check the permissions be granted or not.
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                switch (requestCode) {
                    // Location permission.
                    case 3:
                        resetScan(false);
                        Toast.makeText(
                                this,
                                getString(R.string.tallavo_bluetooth_scan_need_location_permission),
                                Toast.LENGTH_SHORT).show();
                        return;
                }
            } else if (i == (grantResults.length - 1) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                switch (requestCode) {
                    // Location permission.
                    case 3:
                        scanButton.performClick();
                        break;
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get the devices already found by TallavoBLE.
        SparseArray<BluetoothDevice> bluetoothDevices = TallavoBLE.getInstance().getFoundDevice();
        // This runs on every onStart, so devices already found are offered again after each
        // return. The duplicate checks in addScannedTallavo keep them from appearing twice.
        if (bluetoothDevices.size() > 0) {
            for (int i = 0; i < bluetoothDevices.size(); i++) {
                // The pillboxes extra is parsed again for each device. It supplies the
                // already-added entries that addScannedTallavo must skip.
                JSONArray tallavoJSONArray = Utils.newJSONArray(getIntent().getStringExtra("pillboxes"));
                addScannedTallavo(bluetoothDevices.valueAt(i), adapter, tallavoJSONArray);
            }
        }
    }
    /* }} public method group */

    private void callSuperOnBackPressed() {
        // A static method cannot use super, so superOnBackPressed reaches the superclass behavior
        // through this instance method.
        super.onBackPressed();
    }
}
