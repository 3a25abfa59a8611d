/*
 * Shows the stored devices as a list inside a swipe-to-refresh container and, when the view is
 * built, asks for Bluetooth or location permission and may start a BLE scan. Screens opened for a
 * result send back added, renamed or deleted devices, and onActivityResult applies those changes
 * to the adapter's JSON array. The Handler made in onViewCreated is registered for each listed
 * device address by refreshDeviceStates in onStart and removed again in onStop. Several callbacks
 * set the shared Global home-page flags.
 */
package com.velvivio.tallavo.view.fragment;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.family.ui.TallavoAddClickListener;
import app.family.ui.TallavoItemClickListener;
import app.family.ui.TallavoRefreshListener;
import app.family.ui.TallavoStateHandler;

import com.flyingwing.android.net.NetworkUtils;
import com.flyingwing.android.util.DisplayUtils;
import com.flyingwing.android.util.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.connect.TallavoBLE;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.Main;
import com.velvivio.tallavo.view.widget.RecyclerAdapterTallavo;

import org.json.JSONArray;
import org.json.JSONObject;

@Deprecated
public class FragmentTallavo extends Fragment {

	/**
	 * Result code for the add-device screen; the edit result (12) and the location permission
	 * request (3) use literal numbers elsewhere in this class.
	 */
	public static final int REQUEST_CODE_ADD_DEVICE = 11;

	/**
	 * Created in onCreateView; its JSON array is the list that onActivityResult, onStop and
	 * refreshDeviceStates read and change.
	 */
	public RecyclerAdapterTallavo adapter;

	/**
	 * One instance serves every device: it is registered per address in refreshDeviceStates and
	 * removed with the same reference in onStop.
	 */
	public Handler handler;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		StorageInteractor storage = StorageInteractor.getInstance();
		if (requestCode == Main.REQUEST_CODE_BLUETOOTH_ENABLE) {
			Global.shouldIgnoreForGoHomePage = true;
			// Only a cancel shows the toast; an accepted request needs no action here.
			if (resultCode == Activity.RESULT_CANCELED) {
				Context context = getActivity().getApplicationContext();
				String toastText = getString(R.string.tallavo_bluetooth_not_ready);
				Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == REQUEST_CODE_ADD_DEVICE) {
			// A cancelled add leaves the list untouched.
			if (resultCode != Activity.RESULT_OK) {
				return;
			}
			getActivity().findViewById(R.id.drawer_layout).setVisibility(View.INVISIBLE);

			// The new device arrives as a JSON string in the "device" extra.
			JSONObject device = Utils.newJSONObject(intent.getStringExtra("device"));
			// If the state lookup throws, the device is still added, just without a stored state.
			try {
				String address = storage.optAddress(device);
				TallavoBLE bluetooth = TallavoBLE.getInstance();
				int deviceStatus = bluetooth.getDeviceState(address);
				storage.putAppDefineDeviceState(device, deviceStatus);
			} catch (Exception ignored) {
			}
			// Appends at the end, because the position equals the current count: with 3 items the
			// new one goes to index 3.
			adapter.addItemInJSONArray(device, adapter.getItemCount());
			// Stores the new device's uuid on the activity's intent under addScheduleFromDeviceId
			// before switching to the schedule tab.
			getActivity().getIntent().putExtra("addScheduleFromDeviceId", storage.optUuid(device));
			Main.gotoBottomTab(R.id.drawer_schedule);
		} else if (requestCode == 12) {
			if (resultCode != Activity.RESULT_OK) {
				return;
			}
			JSONArray devices = adapter.getJSONArray();
			int i = storage.findPositionByAddress(devices, intent.getStringExtra("address"));
			// A negative position means the address is not in the list, so nothing is changed.
			if (i < 0) {
				return;
			}

			String rename = intent.getStringExtra("rename");
			if (TextUtils.isEmpty(rename)) {
				// no new name returned: the device was deleted
				adapter.removeItemFromJSONArray(i);
				return;
			}

			JSONObject device = devices.optJSONObject(i);
			if (device == null) {
				return;
			}
			try {
				storage.putName(device, rename);
			} catch (Exception ignored) {
			}
			// The local edit time is written only when the extra is present, so the default 0 is
			// never stored.
			if (intent.hasExtra(storage.getAppDefineTimestampKey())) {
				long lastEdit = intent.getLongExtra(storage.getAppDefineTimestampKey(), 0);
				try {
					storage.putAppDefineLocalEdit(device, lastEdit);
				} catch (Exception ignored) {
				}
			}
			// Present extra overwrites the device timestamp; if it is absent, any old value is
			// removed from the JSON so a stale one does not remain.
			if (intent.hasExtra(storage.getAppDefineTimestampForDeviceKey())) {
				long lastEdit = intent.getLongExtra(storage.getAppDefineTimestampForDeviceKey(), 0);
				try {
					storage.putAppDefineTimestampForDevice(device, lastEdit);
				} catch (Exception ignored) {
				}
			} else if (device.has(storage.getAppDefineTimestampForDeviceKey())) {
				storage.deleteAppDefineTimestampForDevice(device);
			}
			// Redraws row i with the changed object.
			adapter.updateItemFormJSONArray(device, i);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_tallavo, menu);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Without an adapter or BLE support the Bluetooth setup is skipped, but the list is still
		// built.
		BluetoothAdapter bluetoothAdapter = NetworkUtils.getBluetoothAdapter(getContext());
		if (bluetoothAdapter != null && NetworkUtils.isBluetoothLeSupported(getContext())) {
			if (!bluetoothAdapter.isEnabled()) {
				Global.shouldIgnoreForGoHomePage = true;
				// REQUEST_CODE_BLUETOOTH_ENABLE is the request code, so the answer lands in the
				// first branch of onActivityResult, which shows a toast if the user declines.
				startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Main.REQUEST_CODE_BLUETOOTH_ENABLE);
			} else if (!Utils.requestPermissionsWaitResult(this, 3, true,
					Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_BACKGROUND_LOCATION) && TallavoBLE.getInstance().obtainLiif7BleApi(getContext()) != null) {
				// When the permission call returns true, scanning is left to
				// onRequestPermissionsResult, which handles the same request code 3.
				TallavoBLE.getInstance().startScanTallavo();
			}
		}

		// Needed for onCreateOptionsMenu to be called.
		setHasOptionsMenu(true);

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
		CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Top margin is the toolbar height and bottom margin is the navigation bar plus the bottom
		// navigation view, so the list sits between them; for example a 48 px bar plus 56 px
		// bottom view gives 104 px.
		params.topMargin = toolbar.getLayoutParams().height;
		params.bottomMargin = DisplayUtils.measureNavigationBarHeight(getActivity(), dm) + Global.bottomNavigationViewHeight;


		SwipeRefreshLayout swipe = new SwipeRefreshLayout(getActivity());
		swipe.setId(R.id.swipeRefresh);
		swipe.setId(R.id.swipeRefresh);
		swipe.setLayoutParams(params);
		swipe.setColorSchemeResources(android.R.color.holo_blue_light,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);

		ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		RelativeLayout relativeLayout = new RelativeLayout(getActivity());
		relativeLayout.setLayoutParams(layoutParams);
		// The RelativeLayout is the swipe container's single child and holds the list.
		swipe.addView(relativeLayout);


		RelativeLayout.LayoutParams recyclerViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Inflated with attachToRoot false and then added by hand to the RelativeLayout.
		RecyclerView listView = (RecyclerView) inflater.inflate(R.layout.view_recycler_vertical_scrollbar, container, false);
		listView.setLayoutParams(recyclerViewParams);
		relativeLayout.addView(listView);


		FloatingActionButton actionButton = getActivity().findViewById(R.id.floatingActionButton);

		Main.floatingActionButtonVisible(actionButton, swipe);

		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		adapter = new RecyclerAdapterTallavo(getActivity(), RecyclerAdapterTallavo.FLAG_TALLAVO_LIST);
		listView.setHasFixedSize(false);
		listView.setLayoutManager(layoutManager);
		listView.setItemAnimator(new DefaultItemAnimator());
		listView.setAdapter(adapter);

		ViewCompat.setTransitionName(toolbar, "toolbar");
		actionButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_add_white));
		StorageInteractor storage = StorageInteractor.getInstance();
		// Loads the stored devices synchronously before the first draw.
		JSONArray devices = storage.readDevicesAllSync(null, true, true);
		adapter.setJSONArray(devices);


		TallavoRefreshListener refreshListener = new TallavoRefreshListener(this, swipe, storage, actionButton);

		// An empty list triggers one refresh at once rather than waiting for a swipe.
		if (adapter.getItemCount() == 0) {
			refreshListener.onRefresh();
		}

		actionButton.setOnClickListener(new TallavoAddClickListener(this, toolbar));

		swipe.setOnRefreshListener(refreshListener);

		adapter.setOnItemClickListener(new TallavoItemClickListener(this, toolbar));

		// The swipe container is the root view, which onDestroyView relies on when it casts
		// getView().
		return swipe;
	}

	@Override
	public void onDestroyView() {
		Main.floatingActionButtonGone(getActivity());
		View view = getView();
		// The instanceof test also rules out null; the refresh spinner is stopped before the view
		// goes away.
		if (view != null && view instanceof SwipeRefreshLayout) {
			((SwipeRefreshLayout) view).setRefreshing(false);
			view.clearAnimation();
		}
		super.onDestroyView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_reset_bluetooth) {
			Global.shouldIgnoreForGoHomePage = true;
			// Bluetooth is switched off only if it is on, then the user is asked to enable it
			// again; the answer is handled under REQUEST_CODE_BLUETOOTH_ENABLE.
			if (NetworkUtils.isBluetoothEnabled(getActivity(), null)) {
				// Bluetooth is switched off only if it is on, then the enable request follows in
				// either case.
				NetworkUtils.setBluetoothEnabled(getActivity(), false, 0, null);
			}
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Main.REQUEST_CODE_BLUETOOTH_ENABLE);
		}
		// Returns the superclass result even when the reset item was handled.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Global.shouldIgnoreForGoHomePage = true;
		// The first denied permission stops the scan for request 3 and returns; the scan starts
		// only when the last index is reached with every result granted. For example [GRANTED,
		// DENIED, GRANTED] returns at index 1, and an empty array does nothing.
		for (int i = 0; i < grantResults.length; i++) {
			if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
				if (requestCode == 3) {
					if (TallavoBLE.getInstance().obtainLiif7BleApi(getContext()) != null) {
						TallavoBLE.getInstance().stopScanTallavo();
					}
				}
				return;
			} else if (i == grantResults.length - 1) {
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					if (requestCode == 3) {
						// start scanning after the location permissions are granted
						if (TallavoBLE.getInstance().obtainLiif7BleApi(getContext()) != null) {
							TallavoBLE.getInstance().startScanTallavo();
						}
					}
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Brings each row's state up to date and registers the handler for every listed address.
		refreshDeviceStates();
		Global.shouldBackForGoHomePage = true;
	}

	@Override
	public void onStop() {
		// remove the handlers registered in onStart()
		JSONArray devices = adapter.getJSONArray();
		// Uses the same count and address key as refreshDeviceStates, so each handler registered
		// there is removed here.
		int length = adapter.getItemCount();
		for (int i = 0; i < length; i++) {
			JSONObject device = devices.optJSONObject(i);
			if (device == null) {
				continue;
			}
			TallavoBLE.getInstance().removeHandler(device.optString("address"), handler);
		}
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		FragmentActivity activity = getActivity();

		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		toolbar.setVisibility(View.VISIBLE);
		toolbar.bringToFront();
		toolbar.setNavigationIcon(null);

		// Created after onCreateView and before onStart, so refreshDeviceStates has a non-null
		// handler when it first registers it.
		handler = new Handler(new TallavoStateHandler(this));
	}

	/**
	 * For each device in the adapter, reads its current Bluetooth state, stores it in the device
	 * JSON, redraws the row and registers the shared handler under its address.
	 */
	public final void refreshDeviceStates() {
		StorageInteractor storage = StorageInteractor.getInstance();
		JSONArray devices = adapter.getJSONArray();
		int length = adapter.getItemCount();
		for (int i = 0; i < length; i++) {
			JSONObject device = devices.optJSONObject(i);
			if (device != null) {
				try {
					String address = storage.optAddress(device);
					TallavoBLE bluetooth = TallavoBLE.getInstance();
					int deviceStatus = bluetooth.getDeviceState(address);
					storage.putAppDefineDeviceState(device, deviceStatus);
					// If any step in the try throws, that row keeps its old state and is not
					// redrawn, but its handler is still registered below.
					adapter.updateItemFormJSONArray(device, i);
				} catch (Exception ignored) {
				}
				TallavoBLE.getInstance().putHandler(device.optString("address"), handler);
			}
		}
	}

}
