/*
 * Concrete add-device binding: the constructor maps the inflated tree into slots, registers the
 * two included device rows as children and forces a first full rebind. The shared state is
 * mDirtyFlags, guarded by synchronized(this). invalidateAll sets it, onFieldChange merges bits
 * into it and executeBindings drains it. executeBindings also drives both children, so one pass of
 * the parent refreshes the whole screen.
 */
package com.velvivio.tallavo.databinding;

import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LifecycleOwner;

import com.velvivio.tallavo.R;

public class ActivityVitasAddDeviceBindingImpl extends ActivityVitasAddDeviceBinding {

    @Nullable
    public static final IncludedLayouts sIncludes;
    static {
        // Four binding slots. The root in slot 0 includes list_item_vitas_device twice, at slots 2
        // and 3, so mapBindings creates a child binding for each of them instead of a plain View.
        sIncludes = new IncludedLayouts(4);
        sIncludes.setIncludes(0, 
            new String[] {"list_item_vitas_device", "list_item_vitas_device"},
            new int[] {2, 3},
            new int[] {R.layout.list_item_vitas_device,
                R.layout.list_item_vitas_device});
    }
    @NonNull
    public final LinearLayout mboundView0;

    public ActivityVitasAddDeviceBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, null));
    }
    private ActivityVitasAddDeviceBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot 3 becomes bloodGlucoseDevice, slot 2 bloodPressureDevice and slot 1 the title. Two
        // local fields are reserved, matching the two cases that onFieldChange handles.
        super(bindingComponent, root, 2
            , (ListItemVitasDeviceBinding) bindings[3]
            , (ListItemVitasDeviceBinding) bindings[2]
            , (TextView) bindings[1]
            );
        // Registers each row as contained in this binding, so the rows are tied to the parent's
        // rebind cycle.
        setContainedBinding(this.bloodGlucoseDevice);
        setContainedBinding(this.bloodPressureDevice);
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.title.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, so only the full-rebind bit 0x4 remains and the
                // all-ones starting value is replaced; each row is invalidated separately
                // afterwards.
                mDirtyFlags = 0x4L;
        }
        bloodPressureDevice.invalidateAll();
        bloodGlucoseDevice.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // The parent's own flags are checked first, then each row, so pending work in either
        // included row counts as pending for the whole screen.
        if (bloodPressureDevice.hasPendingBindings()) {
            return true;
        }
        if (bloodGlucoseDevice.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
            // The layout declares no variables, so the value is not stored and true comes back for
            // any id.
            return true;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onDeviceBindingChanged0(fieldId);
            case 1 :
                return onDeviceBindingChanged1(fieldId);
        }
        return false;
    }
    public final boolean onDeviceBindingChanged0(int fieldId) {
        switch (fieldId) {
            // BR._all
            case 0: {
                synchronized(this) {
                        // Only fieldId 0 marks this bit dirty; any other id returns false and
                        // leaves the flags untouched.
                        mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }
    public final boolean onDeviceBindingChanged1(int fieldId) {
        switch (fieldId) {
            // BR._all
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        bloodPressureDevice.setLifecycleOwner(lifecycleOwner);
        bloodGlucoseDevice.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Only bit 0x4 touches the title. Example: flags 0x5 still set the title once, while 0x1
        // or 0x2 alone go straight to the rows. The text is a string resource formatted with the
        // theme colour and then parsed as HTML.
        if ((dirtyFlags & 0x4L) != 0) {
            TextViewBindingAdapter.setText(this.title, Html.fromHtml(this.title.getResources().getString(R.string.vitas_add_device_title, getColorFromResource(this.title, R.color.ThemeColor))));
        }
        // Runs on every pass, whichever bits were set: blood pressure first, then glucose.
        executeBindingsOn(bloodPressureDevice);
        executeBindingsOn(bloodGlucoseDevice);
    }
    // bits 0x1 and 0x2: included bindings changed, 0x4: full rebind
    public long mDirtyFlags = 0xffffffffffffffffL;
}
