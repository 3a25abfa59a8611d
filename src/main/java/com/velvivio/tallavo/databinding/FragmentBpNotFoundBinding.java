package com.velvivio.tallavo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.api.response.Device;

/**
 * Binding for fragment_bp_not_found, shown when no device was found; the device type picks its
 * image.
 */
public abstract class FragmentBpNotFoundBinding extends ViewDataBinding {
  @NonNull
  public final TextView cancel;

  @NonNull
  public final ImageView img;

  @NonNull
  public final Button retry;

  @NonNull
  public final TextView title;

  /**
   * The device type the screen is shown for. It may be null.
   */
  @Bindable
  public Device.Type mType;

  public FragmentBpNotFoundBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView cancel, ImageView img, Button retry, TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cancel = cancel;
    this.img = img;
    this.retry = retry;
    this.title = title;
  }

  public abstract void setType(@Nullable Device.Type type);

  @Nullable
  public Device.Type getType() {
    return mType;
  }

  @NonNull
  public static FragmentBpNotFoundBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FragmentBpNotFoundBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  public static FragmentBpNotFoundBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentBpNotFoundBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentBpNotFoundBinding>inflateInternal(inflater, R.layout.fragment_bp_not_found, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static FragmentBpNotFoundBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentBpNotFoundBinding>inflateInternal(inflater, R.layout.fragment_bp_not_found, null, false, component);
  }

  /**
   * The cast holds only for a view inflated from fragment_bp_not_found.
   */
  @Deprecated
  public static FragmentBpNotFoundBinding bind(@NonNull View view, @Nullable Object component) {
    return (FragmentBpNotFoundBinding)bind(component, view, R.layout.fragment_bp_not_found);
  }
}
