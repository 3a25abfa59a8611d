/*
 * Picks the picture shown in img from the bound Device.Type. setType stores the value, sets dirty
 * bit 0x1 and asks for a rebind. executeBindings later takes a snapshot of the dirty bits and
 * clears them under the object's lock. Then, if bit 0x1 or 0x2 is set, it loads img_bp_device when
 * the type is BP and img_bg_device otherwise. invalidateAll sets only 0x2, which forces the image
 * step on the first pass before any type is given, so a null type shows the BG drawable.
 */
package com.velvivio.tallavo.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvivio.tallavo.R;

public class FragmentContactSupportBindingImpl extends FragmentContactSupportBinding  {

    /**
     * title, contact_support and cancel are found by id into slots 2, 3 and 4. Slot 0 holds the
     * root layout and slot 1 holds img, as the casts in the private constructor show.
     */
    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.title, 2);
        sViewsWithIds.put(R.id.contact_support, 3);
        sViewsWithIds.put(R.id.cancel, 4);
    }
    @NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public FragmentContactSupportBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the hierarchy once and returns a 5-slot array, which the private
        // constructor casts into the typed fields.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, null, sViewsWithIds));
    }
    private FragmentContactSupportBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 0 means no observable objects are watched, which is why
        // onFieldChange has no cases.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[4]
            , (android.widget.Button) bindings[3]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.TextView) bindings[2]
            );
        this.img.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Runs last so that the first rebind sees every field assigned.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs. Every step of executeBindings tests the 0x3 mask, so
                // this bit alone is enough to set the image.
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
        // 7 is the same id that setType passes to notifyPropertyChanged. Any other id stores
        // nothing and returns false.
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
        // Listeners hear about the change first. requestRebind then schedules executeBindings
        // instead of updating the image here.
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        // Copying and zeroing the flags under the lock means a setType that arrives during this
        // pass sets a fresh bit and gets its own rebind.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.velvivio.tallavo.model.api.response.Device.Type Type = mType;
        boolean androidxDatabindingViewDataBindingSafeUnboxTypeEqualsTypeBp = false;
        android.graphics.drawable.Drawable imgAndroidxAppCompatContentResResourcesGetDrawableImgAndroidxDatabindingViewDataBindingSafeUnboxTypeEqualsTypeBpImgBpDeviceImgBgDevice = null;

        // Example: setType(BP) leaves 0x1, so the mask matches and img gets img_bp_device. A null
        // or any non-BP type takes the other branch and loads img_bg_device.
        if ((dirtyFlags & 0x3L) != 0) {



                    // read type.Bp
                    androidxDatabindingViewDataBindingSafeUnboxTypeEqualsTypeBp = (Type == com.velvivio.tallavo.model.api.response.Device.Type.BP);
            // Bits 0x4 and 0x8 only record the branch taken, on the local copy. Nothing later in
            // this method reads them.
            if((dirtyFlags & 0x3L) != 0) {
                if(androidxDatabindingViewDataBindingSafeUnboxTypeEqualsTypeBp) {
                        dirtyFlags |= 0x8L;
                }
                else {
                        dirtyFlags |= 0x4L;
                }
            }


                    imgAndroidxAppCompatContentResResourcesGetDrawableImgAndroidxDatabindingViewDataBindingSafeUnboxTypeEqualsTypeBpImgBpDeviceImgBgDevice = androidxDatabindingViewDataBindingSafeUnboxTypeEqualsTypeBp ? androidx.appcompat.content.res.AppCompatResources.getDrawable(img.getContext(), R.drawable.img_bp_device) : androidx.appcompat.content.res.AppCompatResources.getDrawable(img.getContext(), R.drawable.img_bg_device);
        }
        if ((dirtyFlags & 0x3L) != 0) {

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
    flag mapping end*/
}
