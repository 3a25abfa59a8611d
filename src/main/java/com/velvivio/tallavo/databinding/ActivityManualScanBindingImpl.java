/*
 * Turns the three scan inputs into view state: an animated device image while scanning, then a
 * result title, a hint, a rescan button and list visibility once the scan is done. Each setter
 * stores its value, ORs one bit into mDirtyFlags and schedules a rebind. executeBindings copies
 * and clears the flags under the lock, recomputes only the values whose inputs changed, then
 * writes them to the views. Bit 0x1 is scanFinished, 0x2 type, 0x4 scanFailed and 0x8 a full
 * refresh, so a mask such as 0x9 means that scanFinished changed or everything did.
 */
package com.velvivio.tallavo.databinding;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.ImageViewBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.api.response.Device;
import com.velvivio.tallavo.view.widget.DataBindingAdapter;

public class ActivityManualScanBindingImpl extends ActivityManualScanBinding {

    @NonNull
    public final ConstraintLayout mboundView0;

    public ActivityManualScanBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Six slots: the root at index 0 plus the five child views; no id table is passed here.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, null, null));
    }
    private ActivityManualScanBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (ImageView) bindings[4]
            , (TextView) bindings[3]
            , (RecyclerView) bindings[2]
            , (ImageView) bindings[5]
            , (TextView) bindings[1]
            );
        // Each bound child has its tag reset to null once it is resolved, while the root receives
        // this binding's tag through setRootTag.
        this.animImage.setTag(null);
        this.hint.setTag(null);
        this.mboundView0 = (ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.recyclerview.setTag(null);
        this.rescan.setTag(null);
        this.title.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x8 is part of every mask in executeBindings, so the next pass recomputes and
                // writes all views no matter which setters ran.
                mDirtyFlags = 0x8L;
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
    public void setScanFailed(@Nullable Boolean scanFailed) {
        this.mScanFailed = scanFailed;
        synchronized(this) {
            // The field is written before the flag is set under the lock, so a pass that takes the
            // lock afterwards and sees the bit also sees the new value; 4 is the same id that
            // setVariable routes here.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    @Override
    public void setScanFinished(@Nullable Boolean scanFinished) {
        this.mScanFinished = scanFinished;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    public void setType(@Nullable Device.Type type) {
        this.mType = type;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Ids 5, 7 and 4 map to the three setters, and any other id returns false; a value of the
        // wrong type fails at the cast with a ClassCastException.
        if (5 == variableId) {
            setScanFinished((Boolean) variable);
        }
        else if (7 == variableId) {
            setType((Device.Type) variable);
        }
        else if (4 == variableId) {
            setScanFailed((Boolean) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void executeBindings() {
        // Reading and resetting in one locked step means that a setter running during the pass
        // adds its bit to the fresh mDirtyFlags and triggers another pass, so its bit is not lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Each input is read once into a local, so within one pass every derived value comes from
        // the same snapshot.
        Boolean scanFinished = mScanFinished;
        Device.Type type = mType;
        Boolean scanFailed = mScanFailed;
        boolean scanFinishedUnboxed = false;
        int animImageVisibility = 0;
        Animation animImageAnimation = null;
        String hintText = null;
        int rescanVisibility = 0;
        Drawable animImageDrawable = null;
        int recyclerviewVisibility = 0;
        String scanResultMessage = null;
        String titleText = null;

        // The mask 0xd includes scanFailed as well as scanFinished because the title depends on
        // both; safeUnbox turns a null Boolean into false.
        if ((dirtyFlags & 0xdL) != 0) {
            scanFinishedUnboxed = ViewDataBinding.safeUnbox(scanFinished);
            if ((dirtyFlags & 0x9L) != 0) {
                if (scanFinishedUnboxed) {
                    dirtyFlags |= 0x20L | 0x800L | 0x2000L | 0x20000L;
                }
                else {
                    dirtyFlags |= 0x10L | 0x400L | 0x1000L | 0x10000L;
                }
            }
            if ((dirtyFlags & 0xdL) != 0) {
                // 0x200 marks a finished scan; the block further down tests it to decide whether
                // to load a result message.
                if (scanFinishedUnboxed) {
                    dirtyFlags |= 0x200L;
                }
                else {
                    dirtyFlags |= 0x100L;
                }
            }
            if ((dirtyFlags & 0x9L) != 0) {
                // Example: with scanFinished true, the image is invisible with no animation, the
                // hint shows the not-found button text and rescan is visible; with false or null,
                // the image runs the looping alpha animation, the hint shows the scan hint and
                // rescan is GONE.
                animImageVisibility = scanFinishedUnboxed ? View.INVISIBLE : View.VISIBLE;
                animImageAnimation = ((scanFinishedUnboxed) ? (null)
                    : (AnimationUtils.loadAnimation(getRoot().getContext(), R.anim.looping_alpha)));
                hintText = ((scanFinishedUnboxed) ? (hint.getResources().getString(R.string.vitals_device_manual_scan_not_found_btn))
                    : (hint.getResources().getString(R.string.vitals_device_manual_scan_hint)));
                rescanVisibility = scanFinishedUnboxed ? View.VISIBLE : View.GONE;
            }
        }
        if ((dirtyFlags & 0xaL) != 0) {
            // Only BP selects the BP drawable; every other type, including null, gets the other
            // device drawable.
            boolean typeBP = type == Device.Type.BP;
            if ((dirtyFlags & 0xaL) != 0) {
                if (typeBP) {
                    dirtyFlags |= 0x8000L;
                }
                else {
                    dirtyFlags |= 0x4000L;
                }
            }

            if (typeBP) {
                animImageDrawable = AppCompatResources.getDrawable(animImage.getContext(), R.drawable.button_bp_device);
            }
            else {
                animImageDrawable = AppCompatResources.getDrawable(animImage.getContext(), R.drawable.button_bg_device);
            }
        }
        // The list is hidden only on a confirmed failure; a null scanFailed unboxes to false and
        // leaves the list visible.
        if ((dirtyFlags & 0xcL) != 0) {
            boolean scanFailedUnboxed = ViewDataBinding.safeUnbox(scanFailed);
            if ((dirtyFlags & 0x200L) != 0) {
                if (scanFailedUnboxed) {
                    dirtyFlags |= 0x80L;
                }
                else {
                    dirtyFlags |= 0x40L;
                }
            }
            if ((dirtyFlags & 0xcL) != 0) {
                if (scanFailedUnboxed) {
                    dirtyFlags |= 0x80000L;
                }
                else {
                    dirtyFlags |= 0x40000L;
                }
            }
            recyclerviewVisibility = scanFailedUnboxed ? View.GONE : View.VISIBLE;
        }
        // only set when the scan has finished
        if ((dirtyFlags & 0x200L) != 0) {
            boolean scanFailedUnboxed = ViewDataBinding.safeUnbox(scanFailed);
            if ((dirtyFlags & 0x200L) != 0) {
                if (scanFailedUnboxed) {
                    dirtyFlags |= 0x80L;
                }
                else {
                    dirtyFlags |= 0x40L;
                }
            }
            if ((dirtyFlags & 0xcL) != 0) {
                if (scanFailedUnboxed) {
                    dirtyFlags |= 0x80000L;
                }
                else {
                    dirtyFlags |= 0x40000L;
                }
            }

            // A null scanFailed counts as success here and gives the normal scan message.
            if (scanFailedUnboxed) {
                scanResultMessage = title.getResources().getString(R.string.vitals_device_manual_scan_not_found_message);
            }
            else {
                scanResultMessage = title.getResources().getString(R.string.vitals_device_manual_scan_message);
            }
        }
        // Trace: after setScanFailed(true) alone the flags are 0x4, so scanFinishedUnboxed is
        // still read. If the scan has finished, 0x200 is set and the title becomes the not-found
        // message. The hint and rescan button, gated on 0x9, keep their earlier values.
        if ((dirtyFlags & 0xdL) != 0) {
            titleText = ((scanFinishedUnboxed) ? (scanResultMessage)
                : (title.getResources().getString(R.string.common_scanning)));
        }
        if ((dirtyFlags & 0xaL) != 0) {
            ImageViewBindingAdapter.setImageDrawable(this.animImage, animImageDrawable);
        }
        // Image visibility, animation, hint and rescan visibility all depend only on scanFinished,
        // so they are written together when 0x1 or 0x8 is set.
        if ((dirtyFlags & 0x9L) != 0) {
            this.animImage.setVisibility(animImageVisibility);
            DataBindingAdapter.setAnimation(this.animImage, animImageAnimation);
            TextViewBindingAdapter.setText(this.hint, hintText);
            this.rescan.setVisibility(rescanVisibility);
        }
        if ((dirtyFlags & 0xcL) != 0) {
            this.recyclerview.setVisibility(recyclerviewVisibility);
        }
        if ((dirtyFlags & 0xdL) != 0) {
            TextViewBindingAdapter.setText(this.title, titleText);
        }
    }

    /**
     * Starts with every bit set, and the constructor's invalidateAll then narrows it to 0x8.
     */
    public long mDirtyFlags = 0xffffffffffffffffL;
}
