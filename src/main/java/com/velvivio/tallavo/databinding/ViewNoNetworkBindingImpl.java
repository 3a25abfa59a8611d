/*
 * Binds view_no_network by locating views only. The constructor walks the root once, filling slot
 * 0 with the tagged root ConstraintLayout and slots 1 to 4 with the views listed by ID in
 * sViewIdIndexes, then hands them to the parent's fields. No variables are bound, so
 * executeBindings just clears the dirty flags that invalidateAll sets.
 */
package com.velvivio.tallavo.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;

import com.velvivio.tallavo.R;

public class ViewNoNetworkBindingImpl extends ViewNoNetworkBinding {

    /**
     * These slot numbers must match the casts in the private constructor: 1 inner container, 2
     * button, 3 image, 4 text.
     */
    @Nullable
    public static final SparseIntArray sViewIdIndexes;

    static {
        sViewIdIndexes = new SparseIntArray();
        sViewIdIndexes.put(R.id.tallavo_add_traditional_tallavo_no_internet_view, 1);
        sViewIdIndexes.put(R.id.tallavo_add_traditional_no_network_btn_ok, 2);
        sViewIdIndexes.put(R.id.tallavo_add_traditional_no_network_image, 3);
        sViewIdIndexes.put(R.id.tallavo_add_traditional_no_network_text, 4);
    }

    // views
    @NonNull
    public final ConstraintLayout rootLayout;

    public ViewNoNetworkBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Five slots are needed: the root plus the four ID-mapped views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, null, sViewIdIndexes));
    }

    private ViewNoNetworkBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (Button) bindings[2]
                , (ImageView) bindings[3]
                , (TextView) bindings[4]
                , (ConstraintLayout) bindings[1]
        );
        // Slot 0 is the root layout; its tag is cleared once it has been mapped.
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 0x1 only marks a pending pass; with nothing to bind, that pass updates no views.
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Clearing the flags makes hasPendingBindings return false once the pass has run.
     */
    @Override
    public void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    public long mDirtyFlags = 0xffffffffffffffffL;
}
