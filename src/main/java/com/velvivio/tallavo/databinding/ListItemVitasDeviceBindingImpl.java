/*
 * Shows a Device in a card row by its type. setDevice stores the device, sets a dirty bit under
 * the instance lock and schedules a rebind. executeBindings then passes the device's type image
 * resource to DataBindingAdapter.setImageResource for the icon and sets the title from its type
 * title string resource. Either dirty bit triggers the same refresh of both views.
 */
package com.velvivio.tallavo.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.velvivio.tallavo.model.api.response.Device;
import com.velvivio.tallavo.view.widget.DataBindingAdapter;

public class ListItemVitasDeviceBindingImpl extends ListItemVitasDeviceBinding {

    // dirty flags: 0x1 = device changed, 0x2 = full rebind
    public long mDirtyFlags = -1;
    @NonNull
    public final CardView rootCard;

    public ListItemVitasDeviceBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Three views come back from mapBindings: index 0 is the card root, 1 the title and 2 the
        // icon, handed to the parent in icon, title order.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, null, null));
    }
    private ListItemVitasDeviceBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (ImageView) bindings[2]
            , (TextView) bindings[1]
            );
        this.icon.setTag(null);
        this.rootCard = (CardView) bindings[0];
        this.rootCard.setTag(null);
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
        // Id 2 is the only one accepted, matching the id setDevice notifies. Other ids return
        // false, and a value that is not a Device makes the cast throw.
        if (2 == variableId) {
            setDevice((Device) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setDevice(@Nullable Device Device) {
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
            // Taking and zeroing the flags under one lock lets a setDevice during this pass set a
            // new bit for a later pass.
            mDirtyFlags = 0;
        }
        int deviceTypeImgRes = 0;
        int deviceTypeTitleRes = 0;
        Device device = mDevice;

        if ((dirtyFlags & 0x3L) != 0) {

                // Both values are resource ids, not text or images, and they are read only when a
                // device is bound.
                if (device != null) {
                    // read device.typeImgRes
                    deviceTypeImgRes = device.getTypeImgRes();
                    // read device.typeTitleRes
                    deviceTypeTitleRes = device.getTypeTitleRes();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            DataBindingAdapter.setImageResource(this.icon, deviceTypeImgRes);
            // The int overload of setText looks up the string resource with that id, unlike the
            // text adapter the other rows use.
            this.title.setText(deviceTypeTitleRes);
        }
    }
}
