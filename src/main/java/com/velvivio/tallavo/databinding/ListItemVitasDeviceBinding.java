package com.velvivio.tallavo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.api.response.Device;

/**
 * Binding for the <code>list_item_vitas_device</code> layout resource.
 */
public abstract class ListItemVitasDeviceBinding extends ViewDataBinding {

    // views
    @NonNull
    public final ImageView icon;
    /**
     * Both views come from the subclass's bindings array through the constructor below.
     */
    @NonNull
    public final TextView title;
    // variables
    @Bindable
    public Device mDevice;

    /**
     * The subclass passes 0 for _localFieldCount, so no fields of the Device are observed.
     */
    public ListItemVitasDeviceBinding(Object _bindingComponent, View _root, int _localFieldCount, @NonNull ImageView icon, @NonNull TextView title) {
        super(_bindingComponent, _root, _localFieldCount);
        this.icon = icon;
        this.title = title;
    }

    /**
     * @return The bound device.
     */
    @Nullable
    public Device getDevice() {
        // Returns the last value given to setDevice, or a direct write to mDevice; it is null
        // until one is made.
        return mDevice;
    }

    /**
     * Sets the variable value.
     * @param device The value to set.
     */
    public abstract void setDevice(@Nullable Device device);

    // static methods

    /**
     * Inflate the data binding layout <code>list_item_vitas_device</code>.
     * This uses the default binding component.
     * @param inflater The LayoutInflater used to inflate the layout into.
     * @return The new data binding.
     */
    @NonNull
    public static ListItemVitasDeviceBinding inflate(@NonNull LayoutInflater inflater) {
        // Uses the default component with no parent and without attaching.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Inflate the data binding layout <code>list_item_vitas_device</code>.
     * This uses the default binding component.
     * @param inflater The LayoutInflater used to inflate the layout into.
     * @param parent The parent view that the inflated layout will be attached to.
     * @param attachToParent if the inflated layout will be attached to the parent
     * @return The new data binding.
     */
    @NonNull
    public static ListItemVitasDeviceBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Forwards to the deprecated overload with the default component.
        return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Inflate the data binding layout <code>list_item_vitas_device</code>.
     * @param inflater The LayoutInflater used to inflate the layout into.
     * @param bindingComponent An optional component to supply custom binding information.
     * @return The new data binding.
     */
    @Deprecated
    @NonNull
    public static ListItemVitasDeviceBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object bindingComponent) {
        // With a null root and false, the inflated view has no parent, and LayoutInflater ignores
        // its root layout params.
        return (ListItemVitasDeviceBinding) ViewDataBinding.inflateInternal(inflater, R.layout.list_item_vitas_device, null, false, bindingComponent);
    }

    /**
     * Inflate the data binding layout <code>list_item_vitas_device</code>.
     * @param inflater The LayoutInflater used to inflate the layout into.
     * @param root The parent view that the inflated layout will be attached to.
     * @param attachToRoot If <code>true</code>, the inflated layout will be attached to the
     * `root` view.
     * @param bindingComponent An optional component to supply custom binding information.
     * @return The new data binding.
     */
    @Deprecated
    @NonNull
    public static ListItemVitasDeviceBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        // The cast holds only while this layout's binding class is this type.
        return (ListItemVitasDeviceBinding) ViewDataBinding.inflateInternal(inflater, R.layout.list_item_vitas_device, root, attachToRoot, bindingComponent);
    }

    /**
     * Bind a view to an already inflated ListItemVitasDeviceBinding.
     * This uses the default binding component.
     * @param view The root view of the inflated binding layout.
     */
    public static ListItemVitasDeviceBinding bind(@NonNull View view) {
        // The view must be the root inflated from list_item_vitas_device.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Bind a view to an already inflated ListItemVitasDeviceBinding.
     * @param view The root view of the inflated binding layout.
     * @param bindingComponent An optional component to supply custom binding information.
     */
    @Deprecated
    public static ListItemVitasDeviceBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
        // The cast assumes the view was inflated from list_item_vitas_device.
        return (ListItemVitasDeviceBinding) ViewDataBinding.bind(bindingComponent, view, R.layout.list_item_vitas_device);
    }
}
