/*
 * Renders one Record into a list row. setRecord stores the record, sets dirty bit 0x1 and requests
 * a rebind, while invalidateAll sets bit 0x2. executeBindings clears both bits under the lock,
 * reads the record's getters once and uses further flag bits to choose branches for each view's
 * value. A null record hides the row and blanks its type and status texts. Otherwise the record
 * type decides whether the status line shows the situation or a level text, and which unit the
 * unit view shows.
 */
package com.velvivio.tallavo.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.api.response.Record;
import com.velvivio.tallavo.view.widget.DataBindingAdapter;

public class ListItemBgRecordBindingImpl extends ListItemBgRecordBinding {

  // views
  @NonNull
  public final android.widget.LinearLayout mboundView0;

  @NonNull
  public final android.widget.TextView mboundView1;

  public ListItemBgRecordBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // The null id map means all seven views (slots 0 to 6) are found through their layout tags.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 7, null, null));
  }

  private ListItemBgRecordBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // The slot order 3, 5, 6, 2, 4 must match the superclass parameter order recordContent,
    // statusIcon, statusText, type, unit.
    super(bindingComponent, root, 0
        , (android.widget.TextView) bindings[3]
        , (android.widget.ImageView) bindings[5]
        , (android.widget.TextView) bindings[6]
        , (android.widget.TextView) bindings[2]
        , (android.widget.TextView) bindings[4]
        );
    this.mboundView0 = (android.widget.LinearLayout) bindings[0];
    this.mboundView0.setTag(null);
    this.mboundView1 = (android.widget.TextView) bindings[1];
    this.mboundView1.setTag(null);
    this.recordContent.setTag(null);
    this.statusIcon.setTag(null);
    this.statusText.setTag(null);
    this.type.setTag(null);
    this.unit.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      // Bit 0x2 alone stands for every view, since each section is gated by mask 0x3 or by bits
      // derived inside it.
      mDirtyFlags = 0x2L;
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
    // Only variable id 3 is accepted and other ids return false; a non-Record value throws
    // ClassCastException.
    if (3 == variableId) {
      setRecord((com.velvivio.tallavo.model.api.response.Record) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setRecord(@Nullable Record Record) {
    this.mRecord = Record;
    synchronized(this) {
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(3);
    super.requestRebind();
  }

  @Override
  public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  public void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      // Because the flags are taken and zeroed under the lock, a setRecord during this pass queues
      // another rebind.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    java.lang.String RecordRecordTime = null;
    java.lang.String RecordValueBG = null;
    com.velvivio.tallavo.model.api.response.Record.Type RecordType = null;
    boolean RecordTypeTypeGKI = false;
    boolean RecordTypeTypeBG = false;
    boolean recordTypeTypeKetone = false;
    com.velvivio.tallavo.model.api.response.Record Record = mRecord;
    java.lang.Integer RecordTypeString = null;
    int androidxDatabindingViewDataBindingSafeUnboxRecordTypeString = 0;
    boolean androidxDatabindingViewDataBindingSafeUnboxRecordTypeStringZero = false;
    boolean RecordIsNull = false;
    int RecordStatusIconBg = 0;
    int RecordIsNullViewGONEViewVISIBLE = 0;
    int recordTypeTypeGKIViewGONEViewVISIBLE = 0;
    int typeTextColor = 0;
    java.lang.String typeText = null;
    java.lang.String recordTypeTypeKetoneUnitMmolUnitMgdl = null;
    java.lang.String RecordSituation = null;
    java.lang.String recordKTLevelText = null;
    java.lang.String statusTextText = null;

    if ((dirtyFlags & 0x3L) != 0) {

        // With a null record these locals stay null, 0 or false, and the null handling further
        // down relies on that.
        if (Record != null) {
          // read Record.getRecordTime()
          RecordRecordTime = Record.getRecordTime();
          // read Record.getValueBG()
          RecordValueBG = Record.getValueBG();
          // read Record.getType()
          RecordType = Record.getType();
          // read Record.getTypeString()
          RecordTypeString = Record.getTypeString();
          // read Record.getStatusIconBg()
          RecordStatusIconBg = Record.getStatusIconBg();
        }

        // read Record == null
        RecordIsNull = (Record) == null;
      // These are internal markers: 0x100, 0x400 and 0x4000 mean a non-null record, and 0x200,
      // 0x800 and 0x8000 mean a null one.
      if ((dirtyFlags & 0x3L) != 0) {
          if (RecordIsNull) {
                  dirtyFlags |= 0x200L;
                  dirtyFlags |= 0x800L;
                  dirtyFlags |= 0x8000L;
          }
          else {
                  dirtyFlags |= 0x100L;
                  dirtyFlags |= 0x400L;
                  dirtyFlags |= 0x4000L;
          }
      }

      // read Record.getType() == Record.Type.GKI
      RecordTypeTypeGKI = (RecordType) == (com.velvivio.tallavo.model.api.response.Record.Type.GKI);
      // A null type string unboxes to 0, which takes the empty-text branch below instead of
      // calling getString.
      androidxDatabindingViewDataBindingSafeUnboxRecordTypeString = ViewDataBinding.safeUnbox(RecordTypeString);
      // read Record == null ? View.GONE : View.VISIBLE
      RecordIsNullViewGONEViewVISIBLE = ((RecordIsNull) ? (View.GONE) : (View.VISIBLE));
      if ((dirtyFlags & 0x3L) != 0) {
          if (RecordTypeTypeGKI) {
                  dirtyFlags |= 0x8L;
                  dirtyFlags |= 0x2000L;
          }
          else {
                  dirtyFlags |= 0x4L;
                  dirtyFlags |= 0x1000L;
          }
      }
      // The unit view is hidden only for GKI records; a null type counts as not GKI.
      recordTypeTypeGKIViewGONEViewVISIBLE = ((RecordTypeTypeGKI) ? (View.GONE) : (View.VISIBLE));

      // read androidx.databinding.ViewDataBinding.safeUnbox(Record.getTypeString()) == 0
      androidxDatabindingViewDataBindingSafeUnboxRecordTypeStringZero = (androidxDatabindingViewDataBindingSafeUnboxRecordTypeString) == (0);
      if ((dirtyFlags & 0x3L) != 0) {
          if (androidxDatabindingViewDataBindingSafeUnboxRecordTypeStringZero) {
                  dirtyFlags |= 0x80L;
          }
          else {
                  dirtyFlags |= 0x40L;
          }
      }
    }
    if ((dirtyFlags & 0x40L) != 0) {
      // The Integer is used as a string resource id here, so any non-zero value must be a valid
      // id.
      typeText = getRoot().getContext().getString(androidxDatabindingViewDataBindingSafeUnboxRecordTypeString);
    }
    // This runs only for a non-null record; 0x20 marks a BG type, and 0x10 marks any other type,
    // including null.
    if ((dirtyFlags & 0x100L) != 0) {

      // read Record.getType() == Record.Type.BG
      RecordTypeTypeBG = (RecordType) == (com.velvivio.tallavo.model.api.response.Record.Type.BG);
      if ((dirtyFlags & 0x100L) != 0) {
          if (RecordTypeTypeBG) {
                  dirtyFlags |= 0x20L;
          }
          else {
                  dirtyFlags |= 0x10L;
          }
      }
    }
    if ((dirtyFlags & 0x5000L) != 0) {

      if ((dirtyFlags & 0x4000L) != 0) {
          // The record supplies a colour resource id, which the context's getColor resolves.
          typeTextColor = getRoot().getContext().getColor(((Record) != null) ? (Record.getTypeTextColor()) : (0));
      }
      if ((dirtyFlags & 0x1000L) != 0) {
          // read Record.getType() == Record.Type.Ketone
          recordTypeTypeKetone = (((Record) != null) ? (Record.getType()) : (null)) == (com.velvivio.tallavo.model.api.response.Record.Type.Ketone);
          if ((dirtyFlags & 0x1000L) != 0) {
              if (recordTypeTypeKetone) {
                      dirtyFlags |= 0x20000L;
              }
              else {
                      dirtyFlags |= 0x10000L;
              }
          }
          recordTypeTypeKetoneUnitMmolUnitMgdl = ((recordTypeTypeKetone) ? (unit.getResources().getString(R.string.unit_mmol)) : (unit.getResources().getString(R.string.unit_mgdl)));
      }
    }
    // These overrides apply after the normal values: a zero type string blanks the type text, GKI
    // empties the unit text, and a null record makes the type text colour Transparent.
    if ((dirtyFlags & 0x3L) != 0) {
      if (androidxDatabindingViewDataBindingSafeUnboxRecordTypeStringZero) {
          typeText = this.type.getResources().getString(R.string.empty);
      }
      if (RecordTypeTypeGKI) {
          recordTypeTypeKetoneUnitMmolUnitMgdl = "";
      }
      if (RecordIsNull) {
          typeTextColor = ViewDataBinding.getColorFromResource(this.type, R.color.Transparent);
      }
    }
    else {
      typeText = null;
      typeTextColor = 0;
      recordTypeTypeKetoneUnitMmolUnitMgdl = null;
    }
    if ((dirtyFlags & 0x30L) != 0) {

      // BG records show their situation text; other types go through getKTLevelText, which is
      // treated as a string resource id.
      if ((dirtyFlags & 0x20L) != 0 && Record != null) {
          // read Record.getSituation()
          RecordSituation = Record.getSituation();
      }
      if ((dirtyFlags & 0x10L) != 0) {
          // read Record.getKTLevelText()
          recordKTLevelText = getRoot().getContext().getString(((Record) != null) ? (Record.getKTLevelText()) : (0));
      }
    }
    if ((dirtyFlags & 0x100L) != 0) {
      // Example: a Ketone record takes the 0x10 path, so the status shows the level text and the
      // unit shows unit_mmol; a BG record shows getSituation and unit_mgdl.
      statusTextText = ((RecordTypeTypeBG) ? (RecordSituation) : (recordKTLevelText));
    }
    if ((dirtyFlags & 0x3L) != 0) {
      if (RecordIsNull) {
          // A null record gets the empty string resource as its status text.
          statusTextText = statusText.getResources().getString(R.string.empty);
      }
    }
    else {
      statusTextText = null;
    }

    if ((dirtyFlags & 0x3L) != 0) {
      this.mboundView0.setVisibility(RecordIsNullViewGONEViewVISIBLE);
      TextViewBindingAdapter.setText(this.mboundView1, RecordRecordTime);
      TextViewBindingAdapter.setText(this.recordContent, RecordValueBG);
      // statusIcon gets the record's icon resource, or 0 when the record is null, in which case
      // the row is hidden anyway.
      DataBindingAdapter.setImageResource(this.statusIcon, RecordStatusIconBg);
      TextViewBindingAdapter.setText(this.statusText, statusTextText);
      this.type.setTextColor(typeTextColor);
      // The type text goes through DataBindingAdapter.setStartBiggerFont with the argument 1
      // rather than a plain setText.
      DataBindingAdapter.setStartBiggerFont(this.type, 1, typeText);
      this.unit.setVisibility(recordTypeTypeGKIViewGONEViewVISIBLE);
      TextViewBindingAdapter.setText(this.unit, recordTypeTypeKetoneUnitMmolUnitMgdl);
    }
  }
  // dirty flag
  public  long mDirtyFlags = 0xffffffffffffffffL;
}
