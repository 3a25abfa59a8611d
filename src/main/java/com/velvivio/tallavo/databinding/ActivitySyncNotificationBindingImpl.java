/*
 * Binds a device type to the sync-notification title. setType stores the type and marks it dirty,
 * and executeBindings turns it into the title text: the BG message when the type is BG, and the BP
 * message for every other value, null included. The yes and no buttons are only located by id and
 * never bound. No observable fields are tracked, so every update comes through setType or
 * invalidateAll.
 */
package com.velvivio.tallavo.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.api.response.Device;

public class ActivitySyncNotificationBindingImpl extends ActivitySyncNotificationBinding  {

    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Only the two buttons are looked up by id. The title, which has a binding, sits in slot 1
        // and is found by its tag.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.yes, 2);
        sViewsWithIds.put(R.id.no, 3);
    }
    // views
    @NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public ActivitySyncNotificationBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Four slots: root, title, yes and no.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, null, sViewsWithIds));
    }
    private ActivitySyncNotificationBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[3]
            , (android.widget.TextView) bindings[1]
            , (android.widget.Button) bindings[2]
            );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        // The title is the one bound view, so its tag is cleared once mapping is done.
        this.title.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 falls inside the 0x3 test in executeBindings, so a full invalidate also
                // recomputes the title.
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
        // Variable id 7 is the device type; any other id returns false and changes nothing.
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
        // Null is accepted and later yields the BP text.
        this.mType = Type;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The base class was given zero local fields, so no field change can map to anything here.
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The flags are copied and cleared under the lock so that a type set during this pass
            // schedules another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String androidxDatabindingViewDataBindingSafeUnboxTypeGetReso = null;
        com.velvivio.tallavo.model.api.response.Device.Type mType = this.mType;

        if ((dirtyFlags & 0x3L) != 0) {

                // Example: Device.Type.BG selects vitals_desc_sync_data_notification_bg, while
                // null or any other type selects the bp string.
                boolean typeIsBg = mType == Device.Type.BG;
            if ((dirtyFlags & 0x3L) != 0) {
                if(typeIsBg) {
                        dirtyFlags |= 0x8L;
                }
                else {
                        dirtyFlags |= 0x4L;
                }
            }

                    // read type == Type.BG ? @string/vitals_desc_sync_data_notification_bg : @string/vitals_desc_sync_data_notification_bp
                    androidxDatabindingViewDataBindingSafeUnboxTypeGetReso = (typeIsBg) ? (title.getResources().getString(R.string.vitals_desc_sync_data_notification_bg)) : (title.getResources().getString(R.string.vitals_desc_sync_data_notification_bp));
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // The text is written only when the type or invalidate bits were set.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.title, androidxDatabindingViewDataBindingSafeUnboxTypeGetReso);
        }
    }
    // dirty flag
    public  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        0x1L: type
        0x2L: invalidateAll
        0x4L / 0x8L: type is not / is BG
    flag mapping end*/
}
