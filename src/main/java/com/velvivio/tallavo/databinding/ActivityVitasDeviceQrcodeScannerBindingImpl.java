/*
 * Concrete scanner binding whose only work is one-time styling: it underlines the manualScan label
 * and sets an HTML title coloured with the theme colour. There are no variables and no observed
 * fields, so only invalidateAll sets the single dirty bit, and the constructor calls it. The first
 * executeBindings applies the styling, and later passes do nothing until invalidateAll runs again.
 */
package com.velvivio.tallavo.databinding;

import android.text.Html;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.view.widget.DataBindingAdapter;

public class ActivityVitasDeviceQrcodeScannerBindingImpl extends ActivityVitasDeviceQrcodeScannerBinding  {

    @Nullable
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // The scanner, warning and check image have ids but no expressions. They take slots 3 to
        // 5, after the title in slot 1 and manualScan in slot 2, which gives 6 slots with the root
        // at 0.
        sViewsWithIds.put(R.id.qrcode_scanner_view, 3);
        sViewsWithIds.put(R.id.warning, 4);
        sViewsWithIds.put(R.id.checked, 5);
    }
    @NonNull
    public final ConstraintLayout mboundView0;

    public ActivityVitasDeviceQrcodeScannerBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, null, sViewsWithIds));
    }
    private ActivityVitasDeviceQrcodeScannerBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (ImageView) bindings[5]
            , (TextView) bindings[2]
            , (DecoratedBarcodeView) bindings[3]
            , (TextView) bindings[1]
            , (TextView) bindings[4]
            );
        this.manualScan.setTag(null);
        this.mboundView0 = (ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.title.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces the all-ones starting value with the one bit this layout uses.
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
            // The layout has no variables, so the value is ignored and every id is reported as
            // handled.
            return true;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Zero local fields were reserved, so no change can arrive here.
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // The colour int from R.color.ThemeColor is passed as a format argument to the title
        // string, and the formatted result is parsed as HTML before it is set.
        if ((dirtyFlags & 0x1L) != 0) {
            DataBindingAdapter.setUnderline(this.manualScan, true);
            TextViewBindingAdapter.setText(this.title, Html.fromHtml(this.title.getResources().getString(R.string.vitas_add_device_scan_title, getColorFromResource(this.title, R.color.ThemeColor))));
        }
    }
    // 0x1: full rebind
    public long mDirtyFlags = 0xffffffffffffffffL;
}
