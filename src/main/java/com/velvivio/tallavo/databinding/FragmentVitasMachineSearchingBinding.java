/*
 * Gives typed access to four views of the fragment_vitas_machine_searching layout, a cancel text,
 * a description, an image and a title, and carries one bindable Device.Type value. The static
 * inflate and bind methods pass R.layout.fragment_vitas_machine_searching to ViewDataBinding,
 * which returns the concrete subclass with the fields filled. The type changes only through the
 * abstract setType, which the subclass implements to mark the change and schedule a rebind of the
 * image and description. getType only reads the stored field.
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

import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.api.response.Device;

public abstract class FragmentVitasMachineSearchingBinding extends ViewDataBinding {
  @NonNull
  public final TextView cancelAction;

  @NonNull
  public final TextView desc;

  @NonNull
  public final ImageView img;

  @NonNull
  public final TextView title;

  /**
   * Meant to be written only through setType. A direct assignment stores the value, but the image
   * and description are not refreshed.
   */
  @Bindable
  public Device.Type mType;

  /**
   * The views arrive already located in the inflated hierarchy and are stored as given.
   * _localFieldCount passes straight to ViewDataBinding.
   */
  public FragmentVitasMachineSearchingBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView cancelAction, TextView desc, ImageView img, TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cancelAction = cancelAction;
    this.desc = desc;
    this.img = img;
    this.title = title;
  }

  public abstract void setType(@Nullable Device.Type type);

  @Nullable
  public Device.Type getType() {
    return mType;
  }

  @NonNull
  public static FragmentVitasMachineSearchingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses DataBindingUtil's default component. When attachToRoot is false, the root only supplies
    // layout parameters.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FragmentVitasMachineSearchingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Wraps a view already inflated from this layout instead of inflating a new one.
   */
  public static FragmentVitasMachineSearchingBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentVitasMachineSearchingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentVitasMachineSearchingBinding>inflateInternal(inflater, R.layout.fragment_vitas_machine_searching, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static FragmentVitasMachineSearchingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent, so the returned root view is detached.
    return ViewDataBinding.<FragmentVitasMachineSearchingBinding>inflateInternal(inflater, R.layout.fragment_vitas_machine_searching, null, false, component);
  }

  @Deprecated
  public static FragmentVitasMachineSearchingBinding bind(@NonNull View view,
      @Nullable Object component) {
    return (FragmentVitasMachineSearchingBinding)bind(component, view, R.layout.fragment_vitas_machine_searching);
  }
}
