/*
 * Drives the schedule tab: onCreateView builds a pull-to-refresh screen around a vertical list
 * whose adapter holds schedules grouped by device, and pairs it with a device-sheet adapter that
 * is linked to the schedule adapter. onActivityResult merges results from the device add, device
 * edit and schedule add/edit screens into those two adapters, then rebuilds the schedule list
 * through refreshSchedules. onCreate and onRequestPermissionsResult start or stop the Bluetooth LE
 * scan depending on adapter state and location permissions. Both adapters and both listeners are
 * public fields set in onCreateView, so the helper classes given `this` and every method that
 * touches them depend on the view having been created first.
 */
package com.velvivio.tallavo.view.fragment;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.layout.UiHelpers;
import app.family.ui.ScheduleSwipeCallback;
import app.family.ui.ScheduleItemClickListener;
import app.family.ui.ScheduleRefresher;
import app.family.ui.AddTallavoClickListener;
import app.family.ui.ScheduleRowClickListener;
import app.family.ui.ItemClickRunnable;

import com.flyingwing.android.graphics.ImageProcessor;
import com.flyingwing.android.net.NetworkUtils;
import com.flyingwing.android.util.DisplayUtils;
import com.flyingwing.android.util.Utils;
import com.flyingwing.android.widget.CustomRecyclerAdapter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.connect.TallavoBLE;
import com.velvivio.tallavo.model.memory.DataHold;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.Main;
import com.velvivio.tallavo.view.widget.ExternalWindow;
import com.velvivio.tallavo.view.widget.RecyclerAdapterSchedule;
import com.velvivio.tallavo.view.widget.RecyclerAdapterSheet;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.app.Activity.RESULT_OK;

public class FragmentSchedule extends Fragment {
    /**
     * Request code for the device-add screen, handled in onActivityResult; codes 1 and 12 there
     * are plain literals.
     */
    public static final int REQUEST_CODE_ADD_DEVICE    = 11;

    /**
     * Adding and editing share one branch in onActivityResult and are told apart there by this
     * value and the next.
     */
    public static final int REQUEST_CODE_ADD_SCHEDULE  = 21;
    public static final int REQUEST_CODE_EDIT_SCHEDULE = 22;

    /**
     * Set in onCreateView and called after a delay from onActivityResult to open a device's sheet
     * row as if it were tapped.
     */
    public CustomRecyclerAdapter.OnItemClickListener onItemClickListener;

    /**
     * Set in onCreateView. It is attached to the root SwipeRefreshLayout and also run once
     * directly when the schedule adapter reports no real item.
     */
    public SwipeRefreshLayout.OnRefreshListener onRefreshListener;

    /**
     * Holds the device list; its array supplies the device order that refreshSchedules uses to
     * group schedules.
     */
    public RecyclerAdapterSheet sheetAdapter;
    public RecyclerAdapterSchedule scheduleAdapter;

    public final void checkEatHistory() {
        StorageInteractor storageInteractor = StorageInteractor.getInstance();
        JSONArray schedules = scheduleAdapter.getJSONArray();
        JSONArray eatHistoryList = storageInteractor.readScheduleEatHistorySync();
        if(schedules != null && storageInteractor.isAppDefineType(schedules.toString()) || eatHistoryList.length() == 0) {

        }
    }


    /**
     * Reloads every device and schedule from storage and replaces the whole schedule list. The
     * device read's return value is not used; the schedules are grouped by the sheet adapter's
     * current devices, so the sheet must be updated before this runs.
     */
    public final void refreshSchedules() {
        StorageInteractor storageInteractor = StorageInteractor.getInstance();
        storageInteractor.readDevicesAllSync(null, true, true);
        JSONArray scheduleResult = storageInteractor.readSchedulesAllSync(null, true, true);


        // Clears every row, including the trailing empty one, before the new set is inserted at
        // index 0.
        scheduleAdapter.removeRangeItemFromJSONArray(0, scheduleAdapter.getItemCount());

        JSONArray sheets = sheetAdapter.getJSONArray();
        scheduleResult = storageInteractor.assortScheduleByDeviceId(sheets, scheduleResult);
        // Appends an empty object as the last row, so the list has the same shape as the one built
        // in onCreateView.
        scheduleResult.put(new JSONObject());
        scheduleAdapter.addRangeItemInJSONArray(scheduleResult, 0);

        scheduleAdapter.refreshWeekdayUnionFormDeviceId();
    }

    // Shows the edit guide over a blurred snapshot of the screen once the list has been laid out
    public final void showScheduleEditGuide(final RecyclerView recyclerView, final ViewGroup viewGroup, final int position, final Runnable onFinish) {
        // The listener removes itself on its first call, so the guide is built once, after the
        // next layout pass has placed the newly inserted row. If no view holder is bound at that
        // position or the container has no children, nothing is shown and onFinish is never run.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForLayoutPosition(position);
                if (viewHolder != null && viewHolder.itemView != null) {
                    if (viewGroup != null && viewGroup.getChildCount() != 0) {
                        View touch = viewHolder.itemView.findViewById(R.id.topLayoutRightView);
                        // The snapshot is taken of the touch view's parent, so the whole
                        // right-hand cell is copied into the overlay.
                        View touchScrap = (View) touch.getParent();
                        Bitmap touchViewBitmap = Bitmap.createBitmap(touchScrap.getWidth(), touchScrap.getHeight(), Bitmap.Config.ARGB_8888);
                        touchScrap.draw(new Canvas(touchViewBitmap));

                        Bitmap backgroundBitmap = Bitmap.createBitmap(viewGroup.getWidth(), viewGroup.getHeight(), Bitmap.Config.ARGB_8888);
                        viewGroup.draw(new Canvas(backgroundBitmap));
                        // Blurs the container snapshot in place with radius 25 before it is used
                        // as the overlay background.
                        ImageProcessor.drawBitmapGaussianBlur(getActivity(), backgroundBitmap, 25.0F);

                        int count = viewGroup.getChildCount();
                        // Hides every child except floating action buttons, so only the overlay
                        // and the FAB remain visible; the click handler below restores the same
                        // set.
                        for(int k = 0; k < count; k++) {
                            if(!(viewGroup.getChildAt(k) instanceof FloatingActionButton)) {
                                viewGroup.getChildAt(k).setVisibility(View.INVISIBLE);
                            }
                        }
                        View externalWindow = ExternalWindow.getScheduleEditGuide(getActivity(), getActivity().findViewById(R.id.toolbar).getLayoutParams().height, new BitmapDrawable(getResources(), touchViewBitmap), new BitmapDrawable(getResources(), backgroundBitmap), ContextCompat.getDrawable(getActivity(), R.color.BlackAlphaA0), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The clicked view's parent is taken to be the overlay root added
                                // to viewGroup below, so removing it closes the whole guide.
                                viewGroup.removeView((View) v.getParent());
                                int childCount = viewGroup.getChildCount();
                                for(int u = 0; u < childCount; u++) {
                                    if(!(viewGroup.getChildAt(u) instanceof FloatingActionButton)) {
                                        viewGroup.getChildAt(u).setVisibility(View.VISIBLE);
                                    }
                                }
                                StorageInteractor storageInteractor = StorageInteractor.getInstance();
                                try {
                                    // Stores the guide-shown flag. onFinish runs when the async
                                    // write reports back through the Handler, or at once if
                                    // building or writing the flag throws, so the caller's
                                    // follow-up runs in both cases.
                                    JSONObject guideFlag = storageInteractor.putGuideScheduleEdit();
                                    storageInteractor.writeFlagAsync(guideFlag, new Handler(new Handler.Callback() {
                                        @Override
                                        public boolean handleMessage(@NonNull Message message) {
                                            if(onFinish != null) {
                                                onFinish.run();
                                            }
                                            return false;
                                        }
                                    }));
                                } catch (Exception e) {
                                    if(onFinish != null) {
                                        onFinish.run();
                                    }
                                }
                            }
                        });
                        viewGroup.addView(externalWindow);
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        StorageInteractor storageInteractor = StorageInteractor.getInstance();
        switch(requestCode) {
            case 1: {
                // Each branch sets this flag before any early return, so it is set even for
                // cancelled results. Request code 1 is the Bluetooth enable request sent from
                // onCreate.
                Global.shouldIgnoreForGoHomePage = true;
                if(resultCode != RESULT_OK) {
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.tallavo_bluetooth_not_ready), Toast.LENGTH_SHORT).show();
                }
                break;
            }

            case REQUEST_CODE_ADD_DEVICE: {
                Global.shouldIgnoreForGoHomePage = true;
                if(resultCode != RESULT_OK) {
                    // A cancelled result returns here, before the null-able data Intent is read.
                    return;
                }
                String json = data.getStringExtra("device");
                JSONObject device = Utils.newJSONObject(json);
                // Fill in the device state from the BLE scan
                try {
                    String address = storageInteractor.optAddress(device);
                    int deviceState = TallavoBLE.getInstance().getDeviceState(address);
                    storageInteractor.putAppDefineDeviceState(device, deviceState);
                } catch (Exception e) {

                }
                // Appended at the end of the sheet before refreshSchedules, because that refresh
                // groups schedules by the sheet's devices.
                sheetAdapter.addItemInJSONArray(device, sheetAdapter.getItemCount());
                refreshSchedules();

                // The extra is stored on the Activity intent and cleared once the device is found,
                // so onCreateView's matching check does not open the same device again when the
                // view is rebuilt.
                getActivity().getIntent().putExtra("addScheduleFromDeviceId", storageInteractor.optUuid(device));
                String deviceId = storageInteractor.optUuid(device);
                if(!TextUtils.isEmpty(deviceId)) {
                    getActivity().findViewById(R.id.drawer_layout).setVisibility(View.VISIBLE);
                    final int position = storageInteractor.findPositionByUuid(sheetAdapter.getJSONArray(), deviceId);
                    if(position > -1) {
                        getActivity().getIntent().putExtra("addScheduleFromDeviceId", "");
                        // Opens the new device's sheet row 500 ms later, on the main looper,
                        // through the same listener a tap would use.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onItemClickListener.onItemClick(sheetAdapter, null, "itemView", position);
                            }
                        }, 500);
                    }
                }
                break;
            }

            // Request code 12 returns a device by "address". An empty "rename" removes that device
            // from the sheet; otherwise the name and timestamps are updated in place. An unknown
            // address returns early without refreshing.
            case 12: {
                Global.shouldIgnoreForGoHomePage = true;
                if(resultCode != RESULT_OK) {
                    return;
                }
                JSONArray sheets = sheetAdapter.getJSONArray();
                String address = data.getStringExtra("address");
                int position = storageInteractor.findPositionByAddress(sheets, address);
                if(position < 0) {
                    return;
                }
                String rename = data.getStringExtra("rename");
                if(TextUtils.isEmpty(rename)) {
                    sheetAdapter.removeItemFromJSONArray(position);
                } else {
                    JSONObject device = sheets.optJSONObject(position);
                    if(device != null && device.length() > 0) {
                        try {
                            storageInteractor.putName(device, rename);
                        } catch (Exception e) {

                        }
                        // Each timestamp is copied only when its extra is present, read with 0 as
                        // the default. Failures are ignored so the rename still applies.
                        if(data.hasExtra(storageInteractor.getAppDefineTimestampKey())) {
                            try {
                                storageInteractor.putAppDefineLocalEdit(device, data.getLongExtra(storageInteractor.getAppDefineTimestampKey(), 0));
                            } catch (Exception e) {

                            }
                        }
                        if(data.hasExtra(storageInteractor.getAppDefineTimestampForDeviceKey())) {
                            try {
                                storageInteractor.putAppDefineTimestampForDevice(device, data.getLongExtra(storageInteractor.getAppDefineTimestampForDeviceKey(), 0));
                            } catch (Exception e) {

                            }
                        } else if(device.has(storageInteractor.getAppDefineTimestampForDeviceKey())) {
                            storageInteractor.deleteAppDefineTimestampForDevice(device);
                        }
                        sheetAdapter.updateItemFormJSONArray(device, position);
                    }
                }
                // Runs after either the removal or the update, so schedules of a removed device
                // drop out of the grouped list.
                refreshSchedules();
                break;
            }

            case REQUEST_CODE_ADD_SCHEDULE:
            case REQUEST_CODE_EDIT_SCHEDULE: {
                Global.shouldIgnoreForGoHomePage = true;
                if(resultCode != RESULT_OK) {
                    return;
                }
                // A schedule held in DataHold takes priority over the Intent's "schedule" string
                // and is cleared once taken, so a later result cannot pick up the same object.
                JSONObject schedule = DataHold.getInstance().getHoldSchedule();
                if(schedule == null) {
                    schedule = Utils.newJSONObject(data.getStringExtra("schedule"));
                } else {
                    DataHold.getInstance().setHoldSchedule(null);
                }
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        checkEatHistory();
                    }
                };
                if(requestCode == REQUEST_CODE_ADD_SCHEDULE) {
                    // Evaluated before the insert, so it reflects the list as it was before the
                    // new schedule was added.
                    boolean shouldShowGuide = storageInteractor.isGuideScheduleEdit() && scheduleAdapter.getRealItemPosition() < 0;
                    int position = 0;
                    if(scheduleAdapter.getItemCount() == 0) {
                        scheduleAdapter.addItemInJSONArray(schedule, 0);
                    } else {
                        String deviceId = storageInteractor.optDeviceId(schedule);
                        // Finds the last row of the schedule's device group. For example, if that
                        // group ends at position 3 and row 3 belongs to the same device but has no
                        // time value, row 3 is replaced; otherwise the schedule is inserted at 4.
                        // When the lookup gives -1, no row is added.
                        position = storageInteractor.findScheduleLastPositionByDeviceIdGroup(scheduleAdapter.getJSONArray(), deviceId);
                        if(position > -1) {
                            JSONObject item = Utils.getJSONObjectInJA(scheduleAdapter.getJSONArray(), position);
                            if(deviceId.equals(storageInteractor.optDeviceId(item)) && !storageInteractor.hasScheduleTimeValue(item)) {
                                scheduleAdapter.updateItemFormJSONArray(schedule, position);
                            } else {
                                scheduleAdapter.addItemInJSONArray(schedule, position + 1);
                            }
                        }
                    }
                    if(shouldShowGuide) {
                        // The guide is given the insert position and the follow-up runnable, so
                        // checkEatHistory runs only after the guide is dismissed.
                        showScheduleEditGuide(Objects.requireNonNull(getActivity()).findViewById(R.id.recycler_view_vertical_scrollbar), getActivity().findViewById(R.id.coordinator_layout), position, run);
                    } else {
                        run.run();
                    }
                } else if(requestCode == REQUEST_CODE_EDIT_SCHEDULE) {
                    // Edits are matched by uuid. An unmatched uuid changes nothing and skips the
                    // follow-up.
                    int position = storageInteractor.findPositionByUuid(scheduleAdapter.getJSONArray(), storageInteractor.optUuid(schedule));
                    if(position > -1) {
                        scheduleAdapter.updateItemFormJSONArray(schedule, position);
                        // Besides updating the row, the full rebind and weekday refresh redraw
                        // other rows of the same device that depend on the changed schedule.
                        scheduleAdapter.notifyDataSetChanged();
                        scheduleAdapter.refreshWeekdayUnionFormDeviceId();
                        run.run();
                    }
                }
                break;
            }

            default: {
                break;
            }
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs only when an adapter exists and LE is supported. A disabled adapter triggers the
        // enable request (code 1); an enabled one moves on to the location-permission step.
        final BluetoothAdapter bluetoothAdapter = NetworkUtils.getBluetoothAdapter(getContext());
        if(bluetoothAdapter != null && NetworkUtils.isBluetoothLeSupported(getContext())) {
            if (!bluetoothAdapter.isEnabled()) {
                Global.shouldIgnoreForGoHomePage = true;
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
            } else {
                // Request code 3 matches the check in onRequestPermissionsResult. The scan starts
                // here only when the helper returns false and the BLE API can be obtained.
                boolean shouldRequest = !Utils.requestPermissionsWaitResult(this, 3, true, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
                if(shouldRequest && TallavoBLE.getInstance().obtainLiif7BleApi(getContext()) != null) {
                    TallavoBLE.getInstance().startScanTallavo();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Resources resources = getActivity().getResources();

        DisplayMetrics screen = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(screen);
        final boolean isFillScreen = DisplayUtils.isFillScreen(screen, 480);

        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);

        CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT);
        if(toolbar != null) {
            // The top margin equals the toolbar height, so the content starts below the toolbar.
            // The bottom margin adds the navigation bar height and the bottom navigation view
            // height.
            lp.topMargin = toolbar.getLayoutParams().height;
            ViewCompat.setTransitionName(toolbar, "toolbar");
        }
        lp.bottomMargin = DisplayUtils.measureNavigationBarHeight(getActivity(), screen) + Global.bottomNavigationViewHeight;

        SwipeRefreshLayout root = new SwipeRefreshLayout(getActivity());
        root.setId(R.id.swipeRefresh);
        root.setLayoutParams(lp);
        root.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);

        ViewGroup.MarginLayoutParams wlp = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, ViewGroup.MarginLayoutParams.MATCH_PARENT);
        RelativeLayout layout = new RelativeLayout(getActivity());
        layout.setLayoutParams(wlp);
        root.addView(layout);

        int margin = resources.getDimensionPixelSize(R.dimen.dip16);

        int textWidthMax = resources.getDimensionPixelSize(R.dimen.dip480);
        int textWidthMin = resources.getDimensionPixelSize(R.dimen.dip280);
        // The text takes 80% of the screen width, clamped to the dip280–dip480 range in pixels.
        // For example, a 1080 px wide screen asks for 864 px, which is kept only if it lies inside
        // that range.
        int textWidth = (int) (screen.widthPixels * 0.8f);
        if(textWidth > textWidthMax) {
            textWidth = textWidthMax;
        } else if(textWidth < textWidthMin) {
            textWidth = textWidthMin;
        }
        RelativeLayout.LayoutParams textLp = UiHelpers.createRelativeLayoutParams(textWidth, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.CENTER_HORIZONTAL);
        textLp.topMargin = margin;
        TextView textView = new TextView(getActivity());
        textView.setId(View.generateViewId());
        textView.setLayoutParams(textLp);
        textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.TextColor));
        textView.setTextSize(24.f);
        layout.addView(textView);

        int buttonWidthMax = resources.getDimensionPixelSize(R.dimen.dip320);
        int buttonWidthMin = resources.getDimensionPixelSize(R.dimen.dip160);
        // The button takes half the screen width, clamped to the dip160–dip320 range in pixels.
        int buttonWidth = (int) (screen.widthPixels * 0.5f);
        if(buttonWidth > buttonWidthMax) {
            buttonWidth = buttonWidthMax;
        } else if(buttonWidth < buttonWidthMin) {
            buttonWidth = buttonWidthMin;
        }
        int buttonHeight = resources.getDimensionPixelSize(R.dimen.toolbarHeight);
        RelativeLayout.LayoutParams buttonLp = UiHelpers.createRelativeLayoutParams(buttonWidth, buttonHeight, RelativeLayout.CENTER_HORIZONTAL);
        buttonLp.addRule(RelativeLayout.BELOW, textView.getId());
        buttonLp.topMargin = margin;
        buttonLp.bottomMargin = margin;
        Button button = new Button(getActivity());
        button.setBackground(Global.getTouchBackground(getActivity(), screen));
        button.setLayoutParams(buttonLp);
        button.setTextColor(ContextCompat.getColor(getActivity(), R.color.ColorControlNormal));
        button.setTextSize(Utils.getTextSize(18.f, isFillScreen));
        layout.addView(button);

        RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.view_recycler_vertical_scrollbar, container, false);
        recyclerView.setLayoutParams(clp);
        layout.addView(recyclerView);

        scheduleAdapter = new RecyclerAdapterSchedule(getActivity());
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(scheduleAdapter);


        int widthMax = resources.getDimensionPixelSize(R.dimen.dip320);
        int widthMin = resources.getDimensionPixelSize(R.dimen.dip160);
        // Sheet items use the same half-width rule and clamp as the button.
        int itemWidth = (int) (screen.widthPixels * 0.5f);
        if(itemWidth > widthMax) {
            itemWidth = widthMax;
        } else if(itemWidth < widthMin) {
            itemWidth = widthMin;
        }
        sheetAdapter = new RecyclerAdapterSheet(getActivity());
        // Links the sheet to the schedule adapter, so the sheet adapter can work with the schedule
        // list.
        sheetAdapter.setRecyclerAdapterSchedule(scheduleAdapter);
        sheetAdapter.setItemWidth(itemWidth);

        final StorageInteractor storageInteractor = StorageInteractor.getInstance();

        // Swipe handling on the schedule list goes through the callback, which receives this
        // fragment and so reaches its public adapters.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ScheduleSwipeCallback(this, resources, storageInteractor));
        itemTouchHelper.attachToRecyclerView(recyclerView);

        textView.setText(resources.getString(R.string.tallavo_no_have));
        button.setText(resources.getString(R.string.common_go));

        JSONArray devices = storageInteractor.readDevicesAllSync(null, true, true);
        JSONArray schedules = storageInteractor.readSchedulesAllSync(null, true, true);
        // The schedules are ordered by device from the fresh device read, not by the sheet
        // adapter, which is filled only afterwards.
        schedules = storageInteractor.assortScheduleByDeviceId(devices, schedules);

        schedules.put(new JSONObject());

        scheduleAdapter.setJSONArray(schedules);
        sheetAdapter.setJSONArray(devices);

        if(getActivity().getIntent().hasExtra("addDeviceFromHome")) {
            recyclerView.setVisibility(View.GONE);
            button.performClick();
        } else {
            recyclerView.setVisibility(View.VISIBLE);
        }

        textView.setVisibility(View.GONE);
        button.setVisibility(View.GONE);

        onItemClickListener = new ScheduleItemClickListener(this, storageInteractor, toolbar);
        onRefreshListener = new ScheduleRefresher(this, root, storageInteractor, textView, button, recyclerView);

        // A negative real-item position makes the refresher run once immediately, instead of
        // waiting for a pull gesture.
        if(scheduleAdapter.getRealItemPosition() < 0) {
            onRefreshListener.onRefresh();
        }
        checkEatHistory();

        root.setOnRefreshListener(onRefreshListener);
        button.setOnClickListener(new AddTallavoClickListener(this, recyclerView, toolbar));
        scheduleAdapter.setOnItemClickListener(new ScheduleRowClickListener(this, toolbar, storageInteractor, resources));

        // An intent extra can ask for a device's sheet to open. It is cleared once the device is
        // found, and the click is posted to root so it runs after the view is attached.
        String deviceId = getActivity().getIntent().getStringExtra("addScheduleFromDeviceId");
        if(!TextUtils.isEmpty(deviceId)) {
            getActivity().findViewById(R.id.drawer_layout).setVisibility(View.VISIBLE);
            final int position = storageInteractor.findPositionByUuid(sheetAdapter.getJSONArray(), deviceId);
            if(position > -1) {
                getActivity().getIntent().putExtra("addScheduleFromDeviceId", "");
                root.post(new ItemClickRunnable(this, position));
            }
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        // Hides the floating action button and stops the refresh spinner and any animation on the
        // root before the view is released.
        Main.floatingActionButtonGone(getActivity());
        View view = getView();
        if(view != null && view instanceof SwipeRefreshLayout) {
            ((SwipeRefreshLayout) view).setRefreshing(false);
            view.clearAnimation();
        }
        super.onDestroyView();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Global.shouldIgnoreForGoHomePage = true;
        boolean shouldHandle = false;
        // Granted entries before the last are skipped. The scan starts only at the last entry, if
        // it is also granted, so it starts only when every entry is granted. The first denied
        // entry stops the scan for request 3 and ends the loop. For example, [GRANTED, DENIED]
        // skips index 0, then stops the scan at index 1; an empty array does nothing.
        for (int i = 0; i < grantResults.length; i++) {
            if(grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                if(i == grantResults.length - 1) {
                    shouldHandle = true;
                } else {
                    continue;
                }
            }
            // Start scanning once every permission has been granted
            if(shouldHandle && grantResults[i] == PackageManager.PERMISSION_GRANTED && requestCode == 3) {
                if(TallavoBLE.getInstance().obtainLiif7BleApi(getContext()) != null) {
                    TallavoBLE.getInstance().startScanTallavo();
                }
            }
            if(grantResults[i] == PackageManager.PERMISSION_DENIED) {
                if(requestCode == 3) {
                    if(TallavoBLE.getInstance().obtainLiif7BleApi(getContext()) != null) {
                        TallavoBLE.getInstance().stopScanTallavo();
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set on every start of this fragment, which puts this flag into the same state each time
        // the tab becomes visible.
        Global.shouldBackForGoHomePage = true;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The toolbar belongs to the Activity. This tab makes it visible, transparent and free of
        // a navigation icon, and brings it to the front so it is drawn above the list.
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.bringToFront();
        toolbar.setBackground(ContextCompat.getDrawable(getActivity(), R.color.Transparent));
        toolbar.setNavigationIcon(null);
    }
}
