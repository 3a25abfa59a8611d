/*
 * Gives typed access to the seven views of the fragment_vitas_machine_syncing layout, among them a
 * retry button, a cancel text, phone and machine images and a syncing animation image. It also
 * carries two bindable values, a boxed Boolean success flag and a Device.Type. The static inflate
 * and bind methods pass R.layout.fragment_vitas_machine_syncing to ViewDataBinding, which returns
 * the concrete subclass with the view fields filled. Each value changes through its own abstract
 * setter, and the getters only read the stored fields.
 */
package com.velvivio.tallavo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.api.response.Device;

public abstract class FragmentVitasMachineSyncingBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout bottomWrapper;

  @NonNull
  public final TextView cancel;

  @NonNull
  public final ImageView imgPhone;

  @NonNull
  public final ImageView machine;

  @NonNull
  public final Button retry;

  @NonNull
  public final ImageView syncingAnim;

  @NonNull
  public final TextView title;

  /**
   * Boxed, so it may hold null as well as true or false. Callers of getSuccess must handle null.
   */
  @Bindable
  public Boolean mSuccess;

  /**
   * Meant to be written through setType. The getter returns whatever was last stored, null
   * included.
   */
  @Bindable
  public Device.Type mType;

  /**
   * The seven views arrive already located in the inflated hierarchy and are stored as given.
   * _localFieldCount passes straight to ViewDataBinding.
   */
  public FragmentVitasMachineSyncingBinding(Object _bindingComponent, View _root,
      int _localFieldCount, FrameLayout bottomWrapper, TextView cancel, ImageView imgPhone,
      ImageView machine, Button retry, ImageView syncingAnim, TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bottomWrapper = bottomWrapper;
    this.cancel = cancel;
    this.imgPhone = imgPhone;
    this.machine = machine;
    this.retry = retry;
    this.syncingAnim = syncingAnim;
    this.title = title;
  }

  public abstract void setSuccess(@Nullable Boolean success);

  @Nullable
  public Boolean getSuccess() {
    return mSuccess;
  }

  public abstract void setType(@Nullable Device.Type type);

  @Nullable
  public Device.Type getType() {
    return mType;
  }

  @NonNull
  public static FragmentVitasMachineSyncingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses DataBindingUtil's default component. When attachToRoot is false, the root only supplies
    // layout parameters and the view is not added to it.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FragmentVitasMachineSyncingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Wraps a view already inflated from this layout instead of inflating a new one.
   */
  public static FragmentVitasMachineSyncingBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentVitasMachineSyncingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentVitasMachineSyncingBinding>inflateInternal(inflater, R.layout.fragment_vitas_machine_syncing, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static FragmentVitasMachineSyncingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent, so the returned root view is detached.
    return ViewDataBinding.<FragmentVitasMachineSyncingBinding>inflateInternal(inflater, R.layout.fragment_vitas_machine_syncing, null, false, component);
  }

  @Deprecated
  public static FragmentVitasMachineSyncingBinding bind(@NonNull View view,
      @Nullable Object component) {
    return (FragmentVitasMachineSyncingBinding)bind(component, view, R.layout.fragment_vitas_machine_syncing);
  }
}
