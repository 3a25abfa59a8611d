/*
 * Shows a scanned Bluetooth device in a list row. setDevice stores the device, sets a dirty bit
 * under the instance lock and schedules a rebind. executeBindings then copies the device name into
 * title and its address into mac. Nothing else is bound, so either dirty bit leads to the same
 * refresh.
 */
package com.velvivio.tallavo.databinding;

import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

public class ListItemManualScanDeviceBindingImpl extends ListItemManualScanDeviceBinding {

    // dirty flags: 0x1 = device changed, 0x2 = full rebind
    public long mDirtyFlags = -1;
    @NonNull
    public final ConstraintLayout rootLayout;

    public ListItemManualScanDeviceBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Three views are mapped: index 0 is the root layout, 1 the title and 2 the mac text. The
        // private constructor hands these to the parent in mac, title order.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, null, null));
    }
    private ListItemManualScanDeviceBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (TextView) bindings[2]
            , (TextView) bindings[1]
            );
        this.mac.setTag(null);
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.title.setTag(null);
        setRootTag(root);
        // This replaces the initial -1 flags with the full-rebind bit and schedules the first
        // bind.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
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
        // Only id 2, the id setDevice notifies, is accepted and other ids return false. A value
        // that is not a BluetoothDevice makes the cast throw.
        if (2 == variableId) {
            setDevice((BluetoothDevice) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setDevice(@Nullable BluetoothDevice Device) {
        this.mDevice = Device;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Reading and clearing the flags in one locked step lets a setDevice that arrives
            // mid-pass schedule a pass of its own.
            mDirtyFlags = 0;
        }
        String deviceDeviceName = null;
        String deviceDeviceAddress = null;
        BluetoothDevice device = mDevice;

        if ((dirtyFlags & 0x3L) != 0) {

                // A null device leaves both strings null, so the row shows an empty title and mac.
                if (device != null) {
                    // read device.name
                    deviceDeviceName = device.getName();
                    // read device.address
                    deviceDeviceAddress = device.getAddress();
                }
        }
        // Mask 0x3 refreshes both text views on either a device change or a full rebind.
        if ((dirtyFlags & 0x3L) != 0) {

            TextViewBindingAdapter.setText(this.mac, deviceDeviceAddress);
            TextViewBindingAdapter.setText(this.title, deviceDeviceName);
        }
    }
}
