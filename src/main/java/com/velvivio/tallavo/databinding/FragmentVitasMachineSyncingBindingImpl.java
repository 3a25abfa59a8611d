/*
 * Binds a sync-status screen to two inputs, a nullable Boolean sync result and a device type, and
 * writes them into its views on rebind. Each setter stores its value, sets one dirty bit under the
 * object lock and requests a rebind. The bits are 0x1 for the result, 0x2 for the type and 0x4 for
 * everything. executeBindings later takes and clears those bits and updates only the views that
 * depend on them. A null result shows the syncing title and the pairing animation. TRUE or FALSE
 * shows a success or failure title and icon, and FALSE also swaps the device image for the
 * LinearLayout.
 */
package com.velvivio.tallavo.databinding;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.ImageViewBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.velvivio.tallavo.R;
import com.velvivio.tallavo.view.widget.DataBindingAdapter;

public class FragmentVitasMachineSyncingBindingImpl extends FragmentVitasMachineSyncingBinding  {

    /**
     * Maps view ids to slots 5 to 8 of the bindings array so mapBindings also finds these views by
     * id; slots 0 to 4 hold the views this class updates.
     */
    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.img_phone, 5);
        sViewsWithIds.put(R.id.bottom_wrapper, 6);
        sViewsWithIds.put(R.id.retry, 7);
        sViewsWithIds.put(R.id.cancel, 8);
    }
    // views
    @NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    @NonNull
    public final android.widget.LinearLayout mboundView4;

    public FragmentVitasMachineSyncingBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The array size 9 must cover every slot index used below (0 to 8); the filled array then
        // goes to the private constructor.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, null, sViewsWithIds));
    }
    private FragmentVitasMachineSyncingBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The local field count of 0 means no observable fields are watched, which matches
        // onFieldChange returning false; the slot casts must stay in step with the superclass
        // constructor's parameter order.
        super(bindingComponent, root, 0
            , (android.widget.FrameLayout) bindings[6]
            , (android.widget.TextView) bindings[8]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.Button) bindings[7]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.TextView) bindings[1]
            );
        // Clears the tag by which mapBindings located each bound view.
        this.machine.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView4 = (android.widget.LinearLayout) bindings[4];
        this.mboundView4.setTag(null);
        this.syncingAnim.setTag(null);
        this.title.setTag(null);
        setRootTag(root);
        // Marks everything dirty so the first rebind fills every view even if no setter has run.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs: bit 0x4 is part of both the 0x5 and 0x6 masks, so it
                // alone covers any pending 0x1 or 0x2 bits.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Stays true from a setter or invalidateAll until executeBindings takes and zeroes the
            // flags.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Unknown ids return false so the caller can tell this layout has no such variable; a
        // value of the wrong class throws ClassCastException at the cast.
        boolean variableSet = true;
        if (6 == variableId) {
            setSuccess((java.lang.Boolean) variable);
        }
        else if (7 == variableId) {
            setType((com.velvivio.tallavo.model.api.response.Device.Type) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setSuccess(@Nullable java.lang.Boolean Success) {
        this.mSuccess = Success;
        // The lock guards mDirtyFlags against executeBindings, which reads and clears it under the
        // same lock.
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }
    @Override
    public void setType(@Nullable com.velvivio.tallavo.model.api.response.Device.Type Type) {
        this.mType = Type;
        synchronized(this) {
            // Same pattern with bit 0x2, which only drives the device image.
            mDirtyFlags |= 0x2L;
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
        // Copying and zeroing together means a setter that runs during this pass sets fresh bits
        // and triggers another rebind, so its change is not lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.Boolean Success = mSuccess;
        com.velvivio.tallavo.model.api.response.Device.Type type = mType;

        boolean SuccessNotNull = false;
        boolean SuccessIsNull = false;
        boolean typeBP = false;
        boolean safeUnboxSuccess = false;
        boolean syncFailed = false;
        String StringVitasDeviceSyncResult = null;
        String titleText = null;
        Drawable syncingAnimAnimation = null;
        Drawable syncingAnimImage = null;
        Drawable machineGetContextDrawableImgBpDeviceMachineGetContextDrawableImgBgDevice = null;
        int titleTextColor = 0;
        int mboundView4Visibility = 0;
        int machineVisibility = 0;

        if ((dirtyFlags & 0x5L) != 0) {

            // read Success != null
            SuccessNotNull = (Success) != null;
            // read Success == null
            SuccessIsNull = (Success) == null;
            // These bits are internal markers for later sections: 0x10, 0x200 and 0x80000 all mean
            // the result is non-null.
            if ((dirtyFlags & 0x5L) != 0) {
                if (SuccessNotNull) {
                        dirtyFlags |= 0x10L;
                }
                else {
                        dirtyFlags |= 0x8L;
                }
            }
            if ((dirtyFlags & 0x5L) != 0) {
                if (SuccessIsNull) {
                        dirtyFlags |= 0x400L;
                        dirtyFlags |= 0x1000L;
                        dirtyFlags |= 0x100000L;
                }
                else {
                        dirtyFlags |= 0x200L;
                        dirtyFlags |= 0x800L;
                        dirtyFlags |= 0x80000L;
                }
            }

            // the pairing animation only runs while no result is known
            syncingAnimAnimation = ((SuccessIsNull) ? (AppCompatResources.getDrawable(syncingAnim.getContext(), R.drawable.tallavo_pairing_animation)) : (null));
        }
        if ((dirtyFlags & 0x6L) != 0) {

                // read type == BP
                typeBP = (type) == (com.velvivio.tallavo.model.api.response.Device.Type.BP);
            if ((dirtyFlags & 0x6L) != 0) {
                if (typeBP) {
                        dirtyFlags |= 0x40L;
                }
                else {
                        dirtyFlags |= 0x20L;
                }
            }

            // Any type other than BP, including null, picks img_bg_device.
            machineGetContextDrawableImgBpDeviceMachineGetContextDrawableImgBgDevice = androidx.appcompat.content.res.AppCompatResources.getDrawable(machine.getContext(), ((typeBP) ? (R.drawable.img_bp_device) : (R.drawable.img_bg_device)));
        }
        // 0x80210 combines the three non-null markers, so the success and failure values below are
        // built only when a result exists.
        if ((dirtyFlags & 0x80210L) != 0) {

            // Example: Success FALSE unboxes to false, so the title becomes the failed string,
            // syncFailed becomes true and the icon becomes family_missed.
            safeUnboxSuccess = ViewDataBinding.safeUnbox(Success);
            if ((dirtyFlags & 0x200L) != 0) {
                if (safeUnboxSuccess) {
                        dirtyFlags |= 0x100L;
                }
                else {
                        dirtyFlags |= 0x80L;
                }
            }
            if ((dirtyFlags & 0x80000L) != 0) {
                if (safeUnboxSuccess) {
                        dirtyFlags |= 0x400000L;
                }
                else {
                        dirtyFlags |= 0x200000L;
                }
            }

            if ((dirtyFlags & 0x200L) != 0) {
                StringVitasDeviceSyncResult = ((safeUnboxSuccess) ? (title.getResources().getString(R.string.vitas_device_sync_succssful)) : (title.getResources().getString(R.string.vitas_device_sync_failed)));
            }
            if ((dirtyFlags & 0x10L) != 0) {
                syncFailed = !safeUnboxSuccess;
            }
            if ((dirtyFlags & 0x80000L) != 0) {
                syncingAnimImage = AppCompatResources.getDrawable(syncingAnim.getContext(), ((safeUnboxSuccess) ? (R.drawable.family_taken) : (R.drawable.family_missed)));
            }
        }
        if ((dirtyFlags & 0x5L) != 0) {

            // a failure is only shown once a sync result is known
            if (!SuccessNotNull) {
                syncFailed = false;
            }
            // While the result is null, the title reads the syncing string and the icon is
            // replaced with the pairing animation drawable, because the result block above was
            // skipped.
            titleText = ((SuccessIsNull) ? (title.getResources().getString(R.string.vitas_device_syncing)) : (StringVitasDeviceSyncResult));
            if (SuccessIsNull) {
                syncingAnimImage = AppCompatResources.getDrawable(syncingAnim.getContext(), R.drawable.tallavo_pairing_animation);
            }
            if ((dirtyFlags & 0x5L) != 0) {
                if (syncFailed) {
                        dirtyFlags |= 0x4000L;
                        dirtyFlags |= 0x10000L;
                        dirtyFlags |= 0x40000L;
                }
                else {
                        dirtyFlags |= 0x2000L;
                        dirtyFlags |= 0x8000L;
                        dirtyFlags |= 0x20000L;
                }
            }

            // Example: FALSE gives WarningColor, the LinearLayout VISIBLE and the machine image
            // GONE; TRUE or null gives ThemeColor, the LinearLayout GONE and the machine VISIBLE.
            titleTextColor = ViewDataBinding.getColorFromResource(title, ((syncFailed) ? (R.color.WarningColor) : (R.color.ThemeColor)));
            mboundView4Visibility = ((syncFailed) ? (View.VISIBLE) : (View.GONE));
            machineVisibility = ((syncFailed) ? (View.GONE) : (View.VISIBLE));
        }

        // Views are written only for inputs whose bits were dirty, so a type change leaves the
        // title and animation untouched.
        if ((dirtyFlags & 0x6L) != 0) {
            ImageViewBindingAdapter.setImageDrawable(this.machine, machineGetContextDrawableImgBpDeviceMachineGetContextDrawableImgBgDevice);
        }
        if ((dirtyFlags & 0x5L) != 0) {
            this.machine.setVisibility(machineVisibility);
            this.mboundView4.setVisibility(mboundView4Visibility);
            ImageViewBindingAdapter.setImageDrawable(this.syncingAnim, syncingAnimImage);
            // Receives a drawable only while the result is null and null otherwise, paired with
            // the image set just above.
            DataBindingAdapter.setAnim(this.syncingAnim, syncingAnimAnimation);
            TextViewBindingAdapter.setText(this.title, titleText);
            this.title.setTextColor(titleTextColor);
        }
    }
    // dirty flag
    public  long mDirtyFlags = 0xffffffffffffffffL;
}
