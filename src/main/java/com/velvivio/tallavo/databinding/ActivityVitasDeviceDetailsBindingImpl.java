/*
 * Concrete device-details binding that turns the connection flag and the Device into label text.
 * Each setter stores its value, ORs in a dirty bit under the object lock, fires a property change
 * and asks for a rebind. executeBindings then snapshots and clears the bits and recomputes only
 * the texts whose inputs changed. The full-rebind bit set by invalidateAll, which the constructor
 * calls, covers every output, including the refresh-container theme that no input triggers.
 */
package com.velvivio.tallavo.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.api.response.Device;
import com.velvivio.tallavo.view.widget.DataBindingAdapter;

public class ActivityVitasDeviceDetailsBindingImpl extends ActivityVitasDeviceDetailsBinding {

    @Nullable
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // The replace and remove views have ids but no bound expressions, so they get slots 5 and
        // 6 after the expression-bound views, for 7 mapped slots in total.
        sViewsWithIds.put(R.id.replace_device, 5);
        sViewsWithIds.put(R.id.remove_device, 6);
    }
    @NonNull
    public final TextView mboundView1;
    @NonNull
    public final TextView mboundView2;
    @NonNull
    public final TextView mboundView4;

    public ActivityVitasDeviceDetailsBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, null, sViewsWithIds));
    }
    private ActivityVitasDeviceDetailsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot 0 is the root SwipeRefreshLayout, slot 3 the status label, slot 5 replace and slot
        // 6 remove. Slots 1, 2 and 4 are the nickname, address and firmware labels held in fields
        // below. No observable local fields are used, hence 0.
        super(bindingComponent, root, 0
            , (SwipeRefreshLayout) bindings[0]
            , (TextView) bindings[6]
            , (TextView) bindings[5]
            , (TextView) bindings[3]
            );
        this.mboundView1 = (TextView) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView4 = (TextView) bindings[4];
        this.mboundView4.setTag(null);
        this.refresh.setTag(null);
        this.status.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // variable ids: 1 = connectStatus, 2 = device
        if (1 == variableId) {
            setConnectStatus((Boolean) variable);
        }
        else if (2 == variableId) {
            setDevice((Device) variable);
        }
        else {
            // An unknown id returns false so the caller can tell this binding lacks that variable;
            // a value of the wrong type for id 1 or 2 throws ClassCastException in the cast.
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setConnectStatus(@Nullable Boolean ConnectStatus) {
        this.mConnectStatus = ConnectStatus;
        synchronized(this) {
            // Adds only this input's bit, so the next pass skips the device labels unless bit 0x2
            // or 0x4 is also set.
            mDirtyFlags |= 0x1L;
        }
        // Property id 1 is the same id that setVariable uses for this input.
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    @Override
    public void setDevice(@Nullable Device Device) {
        this.mDevice = Device;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        // Property id 2 is the same id that setVariable uses for the device.
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so there is nothing to react to.
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        Boolean connectStatus = mConnectStatus;
        Device device = mDevice;
        String connectStatusText = null;
        String deviceMacAddress = null;
        String deviceVendorFwVersion = null;
        String deviceNickname = null;
        Device.Vendor deviceVendor = null;

        // Mask 0x5 means connectStatus or a full rebind. Example: after only
        // setConnectStatus(null) the flags are 0x1, 0x1 & 0x5 is non-zero, safeUnbox turns null
        // into false, and the disconnected string is chosen.
        if ((dirtyFlags & 0x5L) != 0) {
                // read connectStatus ? @string/tallavo_info_connected : @string/tallavo_info_disconnected
                connectStatusText = ((ViewDataBinding.safeUnbox(connectStatus)) ? (status.getResources().getString(R.string.tallavo_info_connected)) : (status.getResources().getString(R.string.tallavo_info_disconnected)));
        }
        if ((dirtyFlags & 0x6L) != 0) {
                // A null device leaves all three strings null, which clears the labels. A device
                // without a vendor still shows its nickname and address, but the firmware label is
                // cleared.
                if (device != null) {
                    // read Device.mac_address
                    deviceMacAddress = device.getMac_address();
                    // read Device.vendor
                    deviceVendor = device.getVendor();
                    // read Device.nickname
                    deviceNickname = device.getNickname();
                }

                if (deviceVendor != null) {
                    // read Device.vendor.fw_version
                    deviceVendorFwVersion = deviceVendor.getFw_version();
                }
        }
        // Example: after only setDevice the flags are 0x2. 0x2 & 0x6 is non-zero, so these labels
        // update, while 0x2 & 0x5 is zero, so the status label keeps its text.
        if ((dirtyFlags & 0x6L) != 0) {
            TextViewBindingAdapter.setText(this.mboundView1, deviceNickname);
            TextViewBindingAdapter.setText(this.mboundView2, deviceMacAddress);
            TextViewBindingAdapter.setText(this.mboundView4, deviceVendorFwVersion);
        }
        if ((dirtyFlags & 0x4L) != 0) {
            // Runs only on a full rebind, because no input affects how the refresh container is
            // styled.
            DataBindingAdapter.setTheme(this.refresh, true);
        }
        if ((dirtyFlags & 0x5L) != 0) {
            TextViewBindingAdapter.setText(this.status, connectStatusText);
        }
    }
    // 0x1: connectStatus, 0x2: device, 0x4: full rebind
    public long mDirtyFlags = 0xffffffffffffffffL;
}
