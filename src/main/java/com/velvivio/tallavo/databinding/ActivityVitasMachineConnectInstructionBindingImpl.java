package com.velvivio.tallavo.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvivio.tallavo.R;

/**
 * Binds the title and the instruction image to the device type; the other views only have ids.
 */
public class ActivityVitasMachineConnectInstructionBindingImpl extends ActivityVitasMachineConnectInstructionBinding  {

    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        // The value is the view's slot in the bindings array. Slot 0 is the root, slots 1 (instruction) and 2 (title) are found by their binding tags.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.ok, 3);
        sViewsWithIds.put(R.id.cancel, 4);
    }
    @NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public ActivityVitasMachineConnectInstructionBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, null, sViewsWithIds));
    }
    private ActivityVitasMachineConnectInstructionBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[4]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.Button) bindings[3]
            , (android.widget.TextView) bindings[2]
            );
        this.instruction.setTag(null);
        this.title.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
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
        // 7 is the id of the "type" variable; any other id returns false and stores nothing.
        if (7 == variableId) {
            setType((com.velvivio.tallavo.model.api.response.Device.Type) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setType(@Nullable com.velvivio.tallavo.model.api.response.Device.Type Type) {
        this.mType = Type;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(7);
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
            mDirtyFlags = 0;
        }
        com.velvivio.tallavo.model.api.response.Device.Type Type = mType;
        android.graphics.drawable.Drawable instructionDrawable = null;

        // 0x3 is a type change or a full invalidation; either one recomputes the title and the image.
        if ((dirtyFlags & 0x3L) != 0) {
            // As the image: BP gets the blood pressure title, anything else the blood glucose one.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.title, title.getResources().getString(
                    (Type == com.velvivio.tallavo.model.api.response.Device.Type.BP) ? R.string.vitas_title_blood_pressure_device : R.string.vitas_title_blood_glucose_device));
            // Only BP selects img_bp_device; BG, any other type and null show img_bg_device.
            instructionDrawable = (Type == com.velvivio.tallavo.model.api.response.Device.Type.BP) ? androidx.appcompat.content.res.AppCompatResources.getDrawable(instruction.getContext(), R.drawable.img_bp_device) : androidx.appcompat.content.res.AppCompatResources.getDrawable(instruction.getContext(), R.drawable.img_bg_device);
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.instruction, instructionDrawable);
        }
    }
    // dirty flag
    public  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): type
        flag 1 (0x2L): null
    flag mapping end*/
}
