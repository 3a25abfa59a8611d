/*
 * Keeps a blood-pressure list row in step with a bound Record. setRecord stores the record, sets a
 * dirty bit under the instance lock and schedules a rebind. executeBindings then copies the
 * record's time, systolic, diastolic and heart-rate values into text views and tints the level
 * icon with the record's colour. The dirty bits are the only shared state; executeBindings reads
 * and clears them in one step. The constructor must call invalidateAll so that the first pass also
 * writes the two unit labels, which are set only on a full rebind.
 */
package com.velvivio.tallavo.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.Converters;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.api.response.Record;

public class ListItemBpRecordBindingImpl extends ListItemBpRecordBinding {

    // dirty flags: 0x1 = record changed, 0x2 = full rebind
    public long mDirtyFlags = -1;
    @NonNull
    public final LinearLayout rootLayout;
    @NonNull
    public final TextView timeText;
    @NonNull
    public final ImageView levelIcon;
    @NonNull
    public final TextView systolicText;
    @NonNull
    public final TextView systolicLabel;
    @NonNull
    public final TextView diastolicText;
    @NonNull
    public final TextView diastolicLabel;
    @NonNull
    public final TextView heartRateText;

    public ListItemBpRecordBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the inflated tree and returns 8 views: index 0 is the root and 1 to 7
        // are the children the private constructor unpacks in order.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 8, null, null));
    }
    private ListItemBpRecordBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero observed local fields are registered, which is why onFieldChange has nothing to
        // react to and returns false.
        super(bindingComponent, root, 0
            );
        this.rootLayout = (LinearLayout) bindings[0];
        // Each mapped view's tag is cleared once the view has been located, and the same is done
        // for every view below.
        this.rootLayout.setTag(null);
        this.timeText = (TextView) bindings[1];
        this.timeText.setTag(null);
        this.levelIcon = (ImageView) bindings[2];
        this.levelIcon.setTag(null);
        this.systolicText = (TextView) bindings[3];
        this.systolicText.setTag(null);
        this.systolicLabel = (TextView) bindings[4];
        this.systolicLabel.setTag(null);
        this.diastolicText = (TextView) bindings[5];
        this.diastolicText.setTag(null);
        this.diastolicLabel = (TextView) bindings[6];
        this.diastolicLabel.setTag(null);
        this.heartRateText = (TextView) bindings[7];
        this.heartRateText.setTag(null);
        setRootTag(root);
        // This replaces the initial -1 flags with the full-rebind bit and schedules the first
        // executeBindings, so both record views and labels are filled.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Plain assignment drops any pending record bit, which loses nothing because
                // executeBindings refreshes the record views for either bit under mask 0x3.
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
        // Only variable id 3 is handled, the same id setRecord notifies. A value that is not a
        // Record makes the cast throw ClassCastException, and any other id returns false to tell
        // the caller nothing was set.
        if (3 == variableId) {
            setRecord((Record) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setRecord(@Nullable Record Record) {
        this.mRecord = Record;
        synchronized(this) {
            // OR keeps a pending full-rebind bit, so if invalidateAll ran first the unit labels
            // are still written on the next pass.
            mDirtyFlags |= 0x1L;
        }
        // Property listeners hear of the change at once, but the views only change later when the
        // scheduled executeBindings runs.
        notifyPropertyChanged(3);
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
            // Copying and zeroing the flags inside one lock means a setRecord that lands during
            // this pass sets a fresh bit and gets its own pass.
            mDirtyFlags = 0;
        }
        int recordLevelColorRes = 0;
        String recordRecordTime = null;
        String stringValueOfRecordDiastolic = null;
        int androidxContextCompatGetColorLevelIconAndroidColorRecordLevelColorRes = 0;
        Integer recordDiastolic = null;
        Integer recordHeart_rate = null;
        String stringValueOfRecordHeart_rate = null;
        // The record is read once into a local so the whole pass works from a single snapshot.
        Record recordRecord = mRecord;
        String stringValueOfRecordSystolic = null;
        Integer recordSystolic = null;

        if ((dirtyFlags & 0x3L) != 0) {

                // With no record every value keeps its default, so the four text views end up with
                // null text.
                if (recordRecord != null) {
                    recordLevelColorRes = recordRecord.getLevelColorRes();
                    recordRecordTime = recordRecord.getRecordTime();
                    recordDiastolic = recordRecord.getDiastolic();
                    recordHeart_rate = recordRecord.getHeart_rate();
                    recordSystolic = recordRecord.getSystolic();
                }

                // The record's colour resource id is resolved against the root view's context into
                // a packed colour int, which is used later for the icon tint.
                androidxContextCompatGetColorLevelIconAndroidColorRecordLevelColorRes = ContextCompat.getColor(getRoot().getContext(), recordLevelColorRes);

                // A null Integer leaves its string null rather than being converted, so that view
                // shows no number.
                if (recordDiastolic != null) {
                    // read record.diastolic.toString()
                    stringValueOfRecordDiastolic = recordDiastolic.toString();
                }
                if (recordHeart_rate != null) {
                    // read record.heart_rate.toString()
                    stringValueOfRecordHeart_rate = recordHeart_rate.toString();
                }
                if (recordSystolic != null) {
                    // read record.systolic.toString()
                    stringValueOfRecordSystolic = recordSystolic.toString();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            TextViewBindingAdapter.setText(this.timeText, recordRecordTime);
            TextViewBindingAdapter.setText(this.systolicText, stringValueOfRecordSystolic);
            TextViewBindingAdapter.setText(this.diastolicText, stringValueOfRecordDiastolic);
            TextViewBindingAdapter.setText(this.heartRateText, stringValueOfRecordHeart_rate);
            // setImageTintList exists only from API 21, so on older devices this binding never
            // tints the icon.
            if(getBuildSdkInt() >= 21) {
                this.levelIcon.setImageTintList(Converters.convertColorToColorStateList(androidxContextCompatGetColorLevelIconAndroidColorRecordLevelColorRes));
            }
        }
        if ((dirtyFlags & 0x2L) != 0) {

            // The labels use only string resources, not the record, so they are built only on a
            // full rebind. For example, if the resources read SYS and mmHg, the label becomes
            // SYS(mmHg).
            TextViewBindingAdapter.setText(this.systolicLabel, ((((systolicLabel.getResources().getString(R.string.desc_abbr_systolic)) + "(") + (systolicLabel.getResources().getString(R.string.unit_mmhg))) + ")"));
            TextViewBindingAdapter.setText(this.diastolicLabel, ((((diastolicLabel.getResources().getString(R.string.desc_abbr_diastolic)) + "(") + (diastolicLabel.getResources().getString(R.string.unit_mmhg))) + ")"));
        }
    }
}
