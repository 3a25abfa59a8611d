/*
 * Typed handle for the machine connection-instruction screen: a cancel label, an instruction
 * image, an OK button and a title, plus one bindable input, the Device.Type being shown. setType
 * is abstract and left to a concrete subclass; getType only returns the last value stored in
 * mType. Instances are created through the inflate overloads for
 * R.layout.activity_vitas_machine_connect_instruction, which all reach inflateInternal, or through
 * bind on a view that is already inflated.
 */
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

public abstract class ActivityVitasMachineConnectInstructionBinding extends ViewDataBinding {
  @NonNull
  public final TextView cancel;

  @NonNull
  public final ImageView instruction;

  @NonNull
  public final Button ok;

  @NonNull
  public final TextView title;

  /**
   * Stays null until a value is stored; nothing in this class derives any view content from it.
   */
  @Bindable
  public Device.Type mType;

  /**
   * The views arrive already located by the subclass; _localFieldCount tells the base class how
   * many observable slots to reserve.
   */
  public ActivityVitasMachineConnectInstructionBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView cancel, ImageView instruction, Button ok, TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cancel = cancel;
    this.instruction = instruction;
    this.ok = ok;
    this.title = title;
  }

  /**
   * Abstract, so whatever a new type changes on screen is decided in the implementing subclass.
   */
  public abstract void setType(@Nullable Device.Type type);

  @Nullable
  public Device.Type getType() {
    return mType;
  }

  @NonNull
  public static ActivityVitasMachineConnectInstructionBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Goes through the component overload, which inflates with no parent, so the tree comes back
    // detached.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityVitasMachineConnectInstructionBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    // A parent lets the inflater apply its layout params; the tree is attached only when
    // attachToRoot is true.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityVitasMachineConnectInstructionBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityVitasMachineConnectInstructionBinding>inflateInternal(inflater, R.layout.activity_vitas_machine_connect_instruction, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static ActivityVitasMachineConnectInstructionBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable Object component) {
    // No parent and no attach, so the root view is returned detached.
    return ViewDataBinding.<ActivityVitasMachineConnectInstructionBinding>inflateInternal(inflater, R.layout.activity_vitas_machine_connect_instruction, null, false, component);
  }

  public static ActivityVitasMachineConnectInstructionBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityVitasMachineConnectInstructionBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Wraps a view already inflated from this layout and casts the result to this type.
    return (ActivityVitasMachineConnectInstructionBinding)bind(component, view, R.layout.activity_vitas_machine_connect_instruction);
  }
}
