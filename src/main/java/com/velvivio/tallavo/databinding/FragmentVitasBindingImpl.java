/*
 * Binding for fragment_vitas whose only work is a one-time theme call on the swipe refresh view.
 * The constructor maps the four views and sets dirty bit 0x1 through invalidateAll. The first
 * executeBindings pass then calls DataBindingAdapter.setTheme(swipeRefresh, true) and clears the
 * flags. No variable or observed field sets the bit again; only another invalidateAll does.
 */
package com.velvivio.tallavo.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvivio.tallavo.R;

public class FragmentVitasBindingImpl extends FragmentVitasBinding  {

    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // list_vitas_device and btn_add_device are found by id into slots 2 and 3. The root layout
        // fills slot 0 and swipeRefresh fills slot 1, matching the casts below.
        sViewsWithIds.put(R.id.list_vitas_device, 2);
        sViewsWithIds.put(R.id.btn_add_device, 3);
    }

    public FragmentVitasBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, null, sViewsWithIds));
    }
    private FragmentVitasBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // With 0 local fields, no observable objects are watched, so onFieldChange never reports a
        // change.
        super(bindingComponent, root, 0
            , (androidx.cardview.widget.CardView) bindings[3]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (androidx.recyclerview.widget.RecyclerView) bindings[2]
            , (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[1]
            );
        this.layoutFragmentHome.setTag(null);
        this.swipeRefresh.setTag(null);
        // setRootTag links the root view to this binding. invalidateAll comes last so that the
        // first pass sees every field assigned.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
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
        return variableSet;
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
        // Copies and zeroes the flags under the lock, so a concurrent invalidateAll is not lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Only invalidateAll sets 0x1, so setTheme runs on the first pass and again only after a
        // later invalidateAll.
        if ((dirtyFlags & 0x1L) != 0) {

            com.velvivio.tallavo.view.widget.DataBindingAdapter.setTheme(this.swipeRefresh, true);
        }
    }
    // dirty flag
    public  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): null
    flag mapping end*/
}
