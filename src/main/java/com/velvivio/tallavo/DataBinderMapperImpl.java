/*
 * Resolves Android layout resource IDs and root-view tags to the binding classes for this app's 26
 * layouts, and resolves binding-variable IDs to their names. getDataBinder turns a resource ID
 * into a local ordinal through INTERNAL_LAYOUT_ID_LOOKUP. It then checks the root view's tag
 * against the single tag string expected for that layout and constructs the matching binding.
 * getLayoutId goes the other way, from tag string to resource ID, through InnerLayoutIdLookup, and
 * convertBrIdToString reads InnerBrLookup. All tables are filled in static initializers when their
 * class loads and are only read by the methods shown; collectDependencies supplies one further
 * mapper from the androidx base adapters library.
 */
package com.velvivio.tallavo;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.velvivio.tallavo.databinding.ActivityLoginMainBindingImpl;
import com.velvivio.tallavo.databinding.ActivityManualScanBindingImpl;
import com.velvivio.tallavo.databinding.ActivityMeasurementDetailsBindingImpl;
import com.velvivio.tallavo.databinding.ActivitySyncNotificationBindingImpl;
import com.velvivio.tallavo.databinding.ActivityVitalsDeviceUnpairedBindingImpl;
import com.velvivio.tallavo.databinding.ActivityVitalsReplaceBindingImpl;
import com.velvivio.tallavo.databinding.ActivityVitasAddDeviceBindingImpl;
import com.velvivio.tallavo.databinding.ActivityVitasDeviceDetailsBindingImpl;
import com.velvivio.tallavo.databinding.ActivityVitasDeviceQrcodeScannerBindingImpl;
import com.velvivio.tallavo.databinding.ActivityVitasMachineConnectInstructionBindingImpl;
import com.velvivio.tallavo.databinding.ActivityVitasRecordBpBindingImpl;
import com.velvivio.tallavo.databinding.ActivityVitasSearchingConnectingContainerBindingImpl;
import com.velvivio.tallavo.databinding.FragmentBluetoothOffBindingImpl;
import com.velvivio.tallavo.databinding.FragmentBpNotFoundBindingImpl;
import com.velvivio.tallavo.databinding.FragmentContactSupportBindingImpl;
import com.velvivio.tallavo.databinding.FragmentVitasBindingImpl;
import com.velvivio.tallavo.databinding.FragmentVitasMachineSearchingBindingImpl;
import com.velvivio.tallavo.databinding.FragmentVitasMachineSyncingBindingImpl;
import com.velvivio.tallavo.databinding.ListItemBgRecordBindingImpl;
import com.velvivio.tallavo.databinding.ListItemBpRecordBindingImpl;
import com.velvivio.tallavo.databinding.ListItemManualScanDeviceBindingImpl;
import com.velvivio.tallavo.databinding.ListItemVitasDeviceBindingImpl;
import com.velvivio.tallavo.databinding.ViewMeasurementDetailInfoBpBindingImpl;
import com.velvivio.tallavo.databinding.ViewMeasurementDetailInfoGkiBindingImpl;
import com.velvivio.tallavo.databinding.ViewMeasurementDetailInfoKetBindingImpl;
import com.velvivio.tallavo.databinding.ViewNoNetworkBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Three tables must stay in step: INTERNAL_LAYOUT_ID_LOOKUP, the switch in getDataBinder and
 * InnerLayoutIdLookup. Adding a layout means a new ordinal constant, a put into the lookup, a case
 * with its tag string, and a tag entry; leaving out the lookup entry makes getDataBinder return
 * null instead of a binding.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local ordinals run from 1 to 26 with no gaps and start at 1, not 0, because SparseIntArray.get
   * returns 0 for an absent key. So 0 is reserved to mean "layout not handled here", which the
   * check in getDataBinder relies on.
   */
  private static final int LAYOUT_ACTIVITYLOGINMAIN = 1;

  private static final int LAYOUT_ACTIVITYMANUALSCAN = 2;

  private static final int LAYOUT_ACTIVITYMEASUREMENTDETAILS = 3;

  private static final int LAYOUT_ACTIVITYSYNCNOTIFICATION = 4;

  private static final int LAYOUT_ACTIVITYVITALSDEVICEUNPAIRED = 5;

  private static final int LAYOUT_ACTIVITYVITALSREPLACE = 6;

  private static final int LAYOUT_ACTIVITYVITASADDDEVICE = 7;

  private static final int LAYOUT_ACTIVITYVITASDEVICEDETAILS = 8;

  private static final int LAYOUT_ACTIVITYVITASDEVICEQRCODESCANNER = 9;

  private static final int LAYOUT_ACTIVITYVITASMACHINECONNECTINSTRUCTION = 10;

  private static final int LAYOUT_ACTIVITYVITASRECORDBP = 11;

  private static final int LAYOUT_ACTIVITYVITASSEARCHINGCONNECTINGCONTAINER = 12;

  private static final int LAYOUT_FRAGMENTBLUETOOTHOFF = 13;

  private static final int LAYOUT_FRAGMENTBPNOTFOUND = 14;

  private static final int LAYOUT_FRAGMENTCONTACTSUPPORT = 15;

  private static final int LAYOUT_FRAGMENTVITAS = 16;

  private static final int LAYOUT_FRAGMENTVITASMACHINESEARCHING = 17;

  private static final int LAYOUT_FRAGMENTVITASMACHINESYNCING = 18;

  private static final int LAYOUT_LISTITEMBGRECORD = 19;

  private static final int LAYOUT_LISTITEMBPRECORD = 20;

  private static final int LAYOUT_LISTITEMMANUALSCANDEVICE = 21;

  private static final int LAYOUT_LISTITEMVITASDEVICE = 22;

  private static final int LAYOUT_VIEWMEASUREMENTDETAILINFOBP = 23;

  private static final int LAYOUT_VIEWMEASUREMENTDETAILINFOGKI = 24;

  private static final int LAYOUT_VIEWMEASUREMENTDETAILINFOKET = 25;

  private static final int LAYOUT_VIEWNONETWORK = 26;

  /**
   * Keyed by R.layout resource ID, valued by the local ordinal above. The initial capacity of 26
   * equals the number of puts below, so the array is sized for every entry from the start.
   */
  public static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(26);

  static {
    // Runs once at class initialization, before any getDataBinder call can read the table; each
    // resource ID appears once, so no put overwrites another.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_login_main, LAYOUT_ACTIVITYLOGINMAIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_manual_scan, LAYOUT_ACTIVITYMANUALSCAN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_measurement_details, LAYOUT_ACTIVITYMEASUREMENTDETAILS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_sync_notification, LAYOUT_ACTIVITYSYNCNOTIFICATION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_vitals_device_unpaired, LAYOUT_ACTIVITYVITALSDEVICEUNPAIRED);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_vitals_replace, LAYOUT_ACTIVITYVITALSREPLACE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_vitas_add_device, LAYOUT_ACTIVITYVITASADDDEVICE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_vitas_device_details, LAYOUT_ACTIVITYVITASDEVICEDETAILS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_vitas_device_qrcode_scanner, LAYOUT_ACTIVITYVITASDEVICEQRCODESCANNER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_vitas_machine_connect_instruction, LAYOUT_ACTIVITYVITASMACHINECONNECTINSTRUCTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_vitas_record_bp, LAYOUT_ACTIVITYVITASRECORDBP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_vitas_searching_connecting_container, LAYOUT_ACTIVITYVITASSEARCHINGCONNECTINGCONTAINER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_bluetooth_off, LAYOUT_FRAGMENTBLUETOOTHOFF);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_bp_not_found, LAYOUT_FRAGMENTBPNOTFOUND);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_contact_support, LAYOUT_FRAGMENTCONTACTSUPPORT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_vitas, LAYOUT_FRAGMENTVITAS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_vitas_machine_searching, LAYOUT_FRAGMENTVITASMACHINESEARCHING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_vitas_machine_syncing, LAYOUT_FRAGMENTVITASMACHINESYNCING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_bg_record, LAYOUT_LISTITEMBGRECORD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_bp_record, LAYOUT_LISTITEMBPRECORD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_manual_scan_device, LAYOUT_LISTITEMMANUALSCANDEVICE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_vitas_device, LAYOUT_LISTITEMVITASDEVICE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_measurement_detail_info_bp, LAYOUT_VIEWMEASUREMENTDETAILINFOBP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_measurement_detail_info_gki, LAYOUT_VIEWMEASUREMENTDETAILINFOGKI);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_measurement_detail_info_ket, LAYOUT_VIEWMEASUREMENTDETAILINFOKET);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_no_network, LAYOUT_VIEWNONETWORK);
  }

  /**
   * Example: layoutId R.layout.view_no_network maps to ordinal 26. The root view's tag must equal
   * "layout/view_no_network_0", and then a ViewNoNetworkBindingImpl is returned; any other tag
   * throws. A resource ID missing from the lookup yields ordinal 0 and falls through to null.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Only known layouts reach the tag checks, so a view from an unrelated layout never throws
    // here and simply gets null.
    if(localizedLayoutId > 0) {
      // The tag is read from the root view itself; a known layout with an untagged root is treated
      // as an error rather than as "not mine".
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Every case either returns a new binding or throws, so no case falls through to the next;
      // an ordinal without a case would reach the final return null.
      switch(localizedLayoutId) {
        // Each check compares the tag by equals against one literal ending in "_0", so a tag for
        // any other variant, or a non-String tag, is rejected. The exception message includes the
        // tag's toString for diagnosis.
        case  LAYOUT_ACTIVITYLOGINMAIN: {
          if ("layout/activity_login_main_0".equals(tag)) {
            return new ActivityLoginMainBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_login_main is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYMANUALSCAN: {
          if ("layout/activity_manual_scan_0".equals(tag)) {
            return new ActivityManualScanBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_manual_scan is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYMEASUREMENTDETAILS: {
          if ("layout/activity_measurement_details_0".equals(tag)) {
            return new ActivityMeasurementDetailsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_measurement_details is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSYNCNOTIFICATION: {
          if ("layout/activity_sync_notification_0".equals(tag)) {
            return new ActivitySyncNotificationBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_sync_notification is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYVITALSDEVICEUNPAIRED: {
          if ("layout/activity_vitals_device_unpaired_0".equals(tag)) {
            return new ActivityVitalsDeviceUnpairedBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_vitals_device_unpaired is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYVITALSREPLACE: {
          if ("layout/activity_vitals_replace_0".equals(tag)) {
            return new ActivityVitalsReplaceBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_vitals_replace is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYVITASADDDEVICE: {
          if ("layout/activity_vitas_add_device_0".equals(tag)) {
            return new ActivityVitasAddDeviceBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_vitas_add_device is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYVITASDEVICEDETAILS: {
          if ("layout/activity_vitas_device_details_0".equals(tag)) {
            return new ActivityVitasDeviceDetailsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_vitas_device_details is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYVITASDEVICEQRCODESCANNER: {
          if ("layout/activity_vitas_device_qrcode_scanner_0".equals(tag)) {
            return new ActivityVitasDeviceQrcodeScannerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_vitas_device_qrcode_scanner is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYVITASMACHINECONNECTINSTRUCTION: {
          if ("layout/activity_vitas_machine_connect_instruction_0".equals(tag)) {
            return new ActivityVitasMachineConnectInstructionBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_vitas_machine_connect_instruction is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYVITASRECORDBP: {
          if ("layout/activity_vitas_record_bp_0".equals(tag)) {
            return new ActivityVitasRecordBpBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_vitas_record_bp is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYVITASSEARCHINGCONNECTINGCONTAINER: {
          if ("layout/activity_vitas_searching_connecting_container_0".equals(tag)) {
            return new ActivityVitasSearchingConnectingContainerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_vitas_searching_connecting_container is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTBLUETOOTHOFF: {
          if ("layout/fragment_bluetooth_off_0".equals(tag)) {
            return new FragmentBluetoothOffBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_bluetooth_off is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTBPNOTFOUND: {
          if ("layout/fragment_bp_not_found_0".equals(tag)) {
            return new FragmentBpNotFoundBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_bp_not_found is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTCONTACTSUPPORT: {
          if ("layout/fragment_contact_support_0".equals(tag)) {
            return new FragmentContactSupportBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_contact_support is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTVITAS: {
          if ("layout/fragment_vitas_0".equals(tag)) {
            return new FragmentVitasBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_vitas is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTVITASMACHINESEARCHING: {
          if ("layout/fragment_vitas_machine_searching_0".equals(tag)) {
            return new FragmentVitasMachineSearchingBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_vitas_machine_searching is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTVITASMACHINESYNCING: {
          if ("layout/fragment_vitas_machine_syncing_0".equals(tag)) {
            return new FragmentVitasMachineSyncingBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_vitas_machine_syncing is invalid. Received: " + tag);
        }
        case  LAYOUT_LISTITEMBGRECORD: {
          if ("layout/list_item_bg_record_0".equals(tag)) {
            return new ListItemBgRecordBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for list_item_bg_record is invalid. Received: " + tag);
        }
        case  LAYOUT_LISTITEMBPRECORD: {
          if ("layout/list_item_bp_record_0".equals(tag)) {
            return new ListItemBpRecordBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for list_item_bp_record is invalid. Received: " + tag);
        }
        case  LAYOUT_LISTITEMMANUALSCANDEVICE: {
          if ("layout/list_item_manual_scan_device_0".equals(tag)) {
            return new ListItemManualScanDeviceBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for list_item_manual_scan_device is invalid. Received: " + tag);
        }
        case  LAYOUT_LISTITEMVITASDEVICE: {
          if ("layout/list_item_vitas_device_0".equals(tag)) {
            return new ListItemVitasDeviceBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for list_item_vitas_device is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWMEASUREMENTDETAILINFOBP: {
          if ("layout/view_measurement_detail_info_bp_0".equals(tag)) {
            return new ViewMeasurementDetailInfoBpBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_measurement_detail_info_bp is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWMEASUREMENTDETAILINFOGKI: {
          if ("layout/view_measurement_detail_info_gki_0".equals(tag)) {
            return new ViewMeasurementDetailInfoGkiBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_measurement_detail_info_gki is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWMEASUREMENTDETAILINFOKET: {
          if ("layout/view_measurement_detail_info_ket_0".equals(tag)) {
            return new ViewMeasurementDetailInfoKetBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_measurement_detail_info_ket is invalid. Received: " + tag);
        }
        // Last ordinal, 26; it must match the highest LAYOUT_ constant and the capacity of the
        // lookup tables.
        case  LAYOUT_VIEWNONETWORK: {
          if ("layout/view_no_network_0".equals(tag)) {
            return new ViewNoNetworkBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_no_network is invalid. Received: " + tag);
        }
      }
    }
    // Null tells the caller this mapper does not know the layout, as opposed to the exceptions
    // above, which mean a known layout with a bad tag.
    return null;
  }

  /**
   * With a null or empty array it returns null before any lookup. For a known layout it checks
   * only the first view's tag, throwing if that tag is null, and then returns null as well; no
   * path here constructs a binding.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    // Same ordinal lookup as the single-view overload, so an unknown resource ID skips the tag
    // check entirely.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * Inverse of the tag checks in getDataBinder: for example "layout/fragment_vitas_0" returns
   * R.layout.fragment_vitas. Null or any unknown tag returns 0, and the map's Integer is unboxed
   * only after its null check, so a missing key cannot throw.
   */
  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Looks up the name of a binding-variable ID: 3 gives "record", and an ID outside 0 to 7 gives
   * null, because SparseArray.get returns null for absent keys.
   */
  @Override
  public String convertBrIdToString(int localId) {
   return InnerBrLookup.sKeys.get(localId);
  }

  /**
   * Builds a new one-element list on each call, holding a fresh mapper from the androidx base
   * adapters library to be consulted alongside this one.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * As a static nested class it is initialized on first access, so its table is built only when
   * convertBrIdToString first runs. Its eight entries mirror the BR constants 0 to 7 one for one;
   * renaming or adding a BR variable needs a matching put here.
   */
  public static class InnerBrLookup {
    public static final SparseArray<String> sKeys = new SparseArray<String>(8);

    static {
      // Keys are the BR integer values and values their names, so lookups return exactly the
      // identifiers declared in BR.
      sKeys.put(0, "_all");
      sKeys.put(1, "connect_status");
      sKeys.put(2, "device");
      sKeys.put(3, "record");
      sKeys.put(4, "scanFailed");
      sKeys.put(5, "scanFinished");
      sKeys.put(6, "success");
      sKeys.put(7, "type");
    }
  }

  /**
   * Maps each tag string to its resource ID and is the reverse of the tag literals in
   * getDataBinder. Its capacity of 26 matches the 26 puts, and, being a nested class, it is built
   * on the first getLayoutId call.
   */
  public static class InnerLayoutIdLookup {
    public static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(26);

    static {
      // Keys carry the "layout/" prefix and "_0" suffix exactly as they appear in the tag checks;
      // a tag that differs in any character finds no entry and maps to 0.
      sKeys.put("layout/activity_login_main_0", R.layout.activity_login_main);
      sKeys.put("layout/activity_manual_scan_0", R.layout.activity_manual_scan);
      sKeys.put("layout/activity_measurement_details_0", R.layout.activity_measurement_details);
      sKeys.put("layout/activity_sync_notification_0", R.layout.activity_sync_notification);
      sKeys.put("layout/activity_vitals_device_unpaired_0", R.layout.activity_vitals_device_unpaired);
      sKeys.put("layout/activity_vitals_replace_0", R.layout.activity_vitals_replace);
      sKeys.put("layout/activity_vitas_add_device_0", R.layout.activity_vitas_add_device);
      sKeys.put("layout/activity_vitas_device_details_0", R.layout.activity_vitas_device_details);
      sKeys.put("layout/activity_vitas_device_qrcode_scanner_0", R.layout.activity_vitas_device_qrcode_scanner);
      sKeys.put("layout/activity_vitas_machine_connect_instruction_0", R.layout.activity_vitas_machine_connect_instruction);
      sKeys.put("layout/activity_vitas_record_bp_0", R.layout.activity_vitas_record_bp);
      sKeys.put("layout/activity_vitas_searching_connecting_container_0", R.layout.activity_vitas_searching_connecting_container);
      sKeys.put("layout/fragment_bluetooth_off_0", R.layout.fragment_bluetooth_off);
      sKeys.put("layout/fragment_bp_not_found_0", R.layout.fragment_bp_not_found);
      sKeys.put("layout/fragment_contact_support_0", R.layout.fragment_contact_support);
      sKeys.put("layout/fragment_vitas_0", R.layout.fragment_vitas);
      sKeys.put("layout/fragment_vitas_machine_searching_0", R.layout.fragment_vitas_machine_searching);
      sKeys.put("layout/fragment_vitas_machine_syncing_0", R.layout.fragment_vitas_machine_syncing);
      sKeys.put("layout/list_item_bg_record_0", R.layout.list_item_bg_record);
      sKeys.put("layout/list_item_bp_record_0", R.layout.list_item_bp_record);
      sKeys.put("layout/list_item_manual_scan_device_0", R.layout.list_item_manual_scan_device);
      sKeys.put("layout/list_item_vitas_device_0", R.layout.list_item_vitas_device);
      sKeys.put("layout/view_measurement_detail_info_bp_0", R.layout.view_measurement_detail_info_bp);
      sKeys.put("layout/view_measurement_detail_info_gki_0", R.layout.view_measurement_detail_info_gki);
      sKeys.put("layout/view_measurement_detail_info_ket_0", R.layout.view_measurement_detail_info_ket);
      sKeys.put("layout/view_no_network_0", R.layout.view_no_network);
    }
  }
}
