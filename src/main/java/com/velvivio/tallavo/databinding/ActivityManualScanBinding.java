/*
 * Exposes the manual scan screen's five views and three bindable inputs: whether the scan failed,
 * whether it finished, and the device type. The setters are abstract, so the concrete binding
 * decides how a new value marks views for refresh. The getters return the last stored field, which
 * is null until its setter runs. Static factories bind an existing view or inflate
 * activity_manual_scan, all going through the base class and casting the result.
 */
package com.velvivio.tallavo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.api.response.Device;

public abstract class ActivityManualScanBinding extends ViewDataBinding {
  @NonNull
  public final ImageView animImage;

  @NonNull
  public final TextView hint;

  @NonNull
  public final RecyclerView recyclerview;

  @NonNull
  public final ImageView rescan;

  @NonNull
  public final TextView title;

  /**
   * A boxed Boolean, so null is possible; it starts as null and getScanFailed returns it
   * unchanged.
   */
  @Bindable
  public Boolean mScanFailed;

  @Bindable
  public Boolean mScanFinished;

  @Bindable
  public Device.Type mType;

  /**
   * Views must arrive in this order; two ImageViews and two TextViews share types, so swapped
   * arguments compile but bind the wrong view.
   */
  public ActivityManualScanBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView animImage, TextView hint, RecyclerView recyclerview, ImageView rescan,
      TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.animImage = animImage;
    this.hint = hint;
    this.recyclerview = recyclerview;
    this.rescan = rescan;
    this.title = title;
  }

  public static ActivityManualScanBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityManualScanBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityManualScanBinding)bind(component, view, R.layout.activity_manual_scan);
  }

  @NonNull
  public static ActivityManualScanBinding inflate(@NonNull LayoutInflater inflater) {
    // Ends in inflateInternal with a null parent and attachToRoot false, by way of the component
    // overload.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityManualScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityManualScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return (ActivityManualScanBinding)inflateInternal(inflater, R.layout.activity_manual_scan, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static ActivityManualScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return (ActivityManualScanBinding)inflateInternal(inflater, R.layout.activity_manual_scan, null, false, component);
  }

  /**
   * In the shown implementation the value is stored immediately while the views change only on the
   * next binding pass, so getScanFailed can be ahead of what is on screen.
   */
  public abstract void setScanFailed(@Nullable Boolean scanFailed);

  @Nullable
  public Boolean getScanFailed() {
    return mScanFailed;
  }

  public abstract void setScanFinished(@Nullable Boolean scanFinished);

  @Nullable
  public Boolean getScanFinished() {
    return mScanFinished;
  }

  public abstract void setType(@Nullable Device.Type type);

  @Nullable
  public Device.Type getType() {
    return mType;
  }
}
