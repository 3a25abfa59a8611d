/*
 * Binding for the device-searching layout that derives both the image and the description text
 * from the bound Device.Type. setType stores the type, sets dirty bit 0x1 and requests a rebind.
 * invalidateAll sets 0x2. executeBindings takes a snapshot of the flags and clears them under the
 * lock. Then, for either bit, it picks img_bp_device or img_bg_device by testing for BP, and the
 * BG or BP searching text by testing for BG. The underline on cancelAction depends on 0x2 alone,
 * so it is applied on the first pass and after each invalidateAll, never by a type change.
 */
package com.velvivio.tallavo.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvivio.tallavo.R;

public class FragmentVitasMachineSearchingBindingImpl extends FragmentVitasMachineSearchingBinding  {

    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Only title is looked up by id, into slot 4. The root, desc, img and cancelAction fill
        // slots 0 to 3, as the casts in the private constructor show.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.title, 4);
    }
    @NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public FragmentVitasMachineSearchingBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Five slots are filled in one walk of the hierarchy.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, null, sViewsWithIds));
    }
    private FragmentVitasMachineSearchingBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[1]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.TextView) bindings[4]
            );
        // Tags on the views filled without an id entry are cleared after mapping. setRootTag then
        // links the root view to this binding.
        this.cancelAction.setTag(null);
        this.desc.setTag(null);
        this.img.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Runs last so that the first pass sees all fields assigned.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns 0x2 rather than OR-ing it. This one bit drives both the underline step
                // and the type-dependent steps.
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
        // 7 is the id that setType passes to notifyPropertyChanged. Any other id stores nothing
        // and returns false.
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
        // Listeners hear of the change before requestRebind schedules executeBindings.
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With no local fields watched, there are no cases and every call returns false.
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        // Zeroing the flags under the lock means a setType arriving mid-pass sets a fresh bit and
        // gets its own rebind.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String descResourcesGetStringDescAndroidxDatabindingViewDataBindingSafeUnboxTypeEqualsTypeBgVitasBgDeviceSearchingDescVitasBpDeviceSearchingDesc = null;
        com.velvivio.tallavo.model.api.response.Device.Type Type = mType;
        boolean androidxDatabindingViewDataBindingSafeUnboxTypeEqualsTypeBp = false;
        android.graphics.drawable.Drawable imgAndroidxAppCompatContentResResourcesGetDrawableImgAndroidxDatabindingViewDataBindingSafeUnboxTypeEqualsTypeBpImgBpDeviceImgBgDevice = null;
        boolean androidxDatabindingViewDataBindingSafeUnboxTypeEqualsTypeBg = false;

        // Example: setType(BG) gives Bp false and Bg true, so img shows img_bg_device and desc
        // shows the BG searching text. setType(BP) gives the BP drawable and the BP text. A null
        // type matches neither, so img falls to img_bg_device while desc falls to the BP text.
        if ((dirtyFlags & 0x3L) != 0) {



                    // read type.Bp
                    androidxDatabindingViewDataBindingSafeUnboxTypeEqualsTypeBp = (Type == com.velvivio.tallavo.model.api.response.Device.Type.BP);
                    // read type.Bg
                    androidxDatabindingViewDataBindingSafeUnboxTypeEqualsTypeBg = (Type == com.velvivio.tallavo.model.api.response.Device.Type.BG);
            // Bits 0x4 to 0x20 only record which branches were taken, on the local copy. Nothing
            // later in this method reads them.
            if((dirtyFlags & 0x3L) != 0) {
                if(androidxDatabindingViewDataBindingSafeUnboxTypeEqualsTypeBp) {
                        dirtyFlags |= 0x8L;
                }
                else {
                        dirtyFlags |= 0x4L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(androidxDatabindingViewDataBindingSafeUnboxTypeEqualsTypeBg) {
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x10L;
                }
            }


                    // The drawable is loaded through AppCompatResources using img's own context.
                    imgAndroidxAppCompatContentResResourcesGetDrawableImgAndroidxDatabindingViewDataBindingSafeUnboxTypeEqualsTypeBpImgBpDeviceImgBgDevice = androidxDatabindingViewDataBindingSafeUnboxTypeEqualsTypeBp ? androidx.appcompat.content.res.AppCompatResources.getDrawable(img.getContext(), R.drawable.img_bp_device) : androidx.appcompat.content.res.AppCompatResources.getDrawable(img.getContext(), R.drawable.img_bg_device);

                    // The string is read from desc's resources.
                    descResourcesGetStringDescAndroidxDatabindingViewDataBindingSafeUnboxTypeEqualsTypeBgVitasBgDeviceSearchingDescVitasBpDeviceSearchingDesc = androidxDatabindingViewDataBindingSafeUnboxTypeEqualsTypeBg ? desc.getResources().getString(R.string.vitas_bg_device_searching_desc) : desc.getResources().getString(R.string.vitas_bp_device_searching_desc);
        }
        // Tested with 0x2 alone, so setType, which sets only 0x1, never reapplies the underline.
        if ((dirtyFlags & 0x2L) != 0) {

            com.velvivio.tallavo.view.widget.DataBindingAdapter.setUnderline(this.cancelAction, true);
        }
        // desc and img are updated together whenever the type bit or the full-invalidate bit is
        // set.
        if ((dirtyFlags & 0x3L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.desc, descResourcesGetStringDescAndroidxDatabindingViewDataBindingSafeUnboxTypeEqualsTypeBgVitasBgDeviceSearchingDescVitasBpDeviceSearchingDesc);
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.img, imgAndroidxAppCompatContentResResourcesGetDrawableImgAndroidxDatabindingViewDataBindingSafeUnboxTypeEqualsTypeBpImgBpDeviceImgBgDevice);
        }
    }
    // dirty flag
    public  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): type
        flag 1 (0x2L): null
        flag 2 (0x4L): type == BP false
        flag 3 (0x8L): type == BP true
        flag 4 (0x10L): type == BG false
        flag 5 (0x20L): type == BG true
    flag mapping end*/
}
