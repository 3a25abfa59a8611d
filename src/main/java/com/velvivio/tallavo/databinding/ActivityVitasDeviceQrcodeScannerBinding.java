/*
 * Typed handle for the QR-code scanner screen: an embedded barcode view, a title, the manualScan
 * label, a warning label and a check image, all captured once in the constructor. It declares no
 * bindable inputs. Its job is to expose these views and to create instances, either through the
 * inflate overloads for R.layout.activity_vitas_device_qrcode_scanner or through bind on an
 * existing view.
 */
package com.velvivio.tallavo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.velvivio.tallavo.R;

public abstract class ActivityVitasDeviceQrcodeScannerBinding extends ViewDataBinding {
  @NonNull
  public final ImageView checked;

  @NonNull
  public final TextView manualScan;

  /**
   * Barcode view from the journeyapps scanner library; this binding only holds the reference and
   * never starts or stops it.
   */
  @NonNull
  public final DecoratedBarcodeView qrcodeScannerView;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView warning;

  /**
   * The views arrive already located by the subclass; _localFieldCount is the number of observable
   * slots the base class reserves.
   */
  public ActivityVitasDeviceQrcodeScannerBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ImageView checked, TextView manualScan,
      DecoratedBarcodeView qrcodeScannerView, TextView title, TextView warning) {
    super(_bindingComponent, _root, _localFieldCount);
    this.checked = checked;
    this.manualScan = manualScan;
    this.qrcodeScannerView = qrcodeScannerView;
    this.title = title;
    this.warning = warning;
  }

  @NonNull
  public static ActivityVitasDeviceQrcodeScannerBinding inflate(@NonNull LayoutInflater inflater) {
    // Goes through the component overload, which inflates with no parent and does not attach the
    // tree.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityVitasDeviceQrcodeScannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With a parent given, the inflater can apply the parent's layout params even when
    // attachToRoot is false.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityVitasDeviceQrcodeScannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityVitasDeviceQrcodeScannerBinding>inflateInternal(inflater, R.layout.activity_vitas_device_qrcode_scanner, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static ActivityVitasDeviceQrcodeScannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityVitasDeviceQrcodeScannerBinding>inflateInternal(inflater, R.layout.activity_vitas_device_qrcode_scanner, null, false, component);
  }

  public static ActivityVitasDeviceQrcodeScannerBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityVitasDeviceQrcodeScannerBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Wraps a view already inflated from this layout, using the given component, and casts the
    // result to this type.
    return (ActivityVitasDeviceQrcodeScannerBinding)bind(component, view, R.layout.activity_vitas_device_qrcode_scanner);
  }
}
