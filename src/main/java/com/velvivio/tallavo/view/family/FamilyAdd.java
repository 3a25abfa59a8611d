/*
 * Builds a phone-number entry screen entirely in code: a short calling-code field beside a wider
 * number field, then an "or" label, a contacts entry and an initially disabled confirm button, all
 * stacked in a scroll layout below a toolbar. onCreate creates the views and hands them to
 * separate listener objects. The two fields live in inputFields, which onActivityResult and those
 * listeners share. When every requested permission comes back granted, onRequestPermissionsResult
 * launches the system contact picker. onActivityResult then writes the chosen contact's first
 * number into the number field and, when the contact has more than one number, shows a pop-up list
 * below that field.
 */
package com.velvivio.tallavo.view.family;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.layout.UiHelpers;
import app.family.dose.FamilyAddCloseListener;
import app.family.dose.FamilyAddEditorActionListener;
import app.family.dose.FamilyNumberTextWatcher;
import app.family.dose.FamilyCodeTextWatcher;
import app.family.dose.ContactPickClickListener;
import app.family.dose.FamilyAddConfirmListener;
import app.family.dose.CountryCodeItemClickListener;
import app.family.dose.FamilyPhoneFocusListener;

import com.flyingwing.android.util.DisplayUtils;
import com.flyingwing.android.util.Utils;
import com.flyingwing.android.widget.CustomItemDecoration;
import com.flyingwing.android.widget.CustomRecyclerAdapter;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.view.CustomActivity;
import com.velvivio.tallavo.view.widget.ExternalWindow;
import com.velvivio.tallavo.view.widget.RecyclerAdapterSheet;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class FamilyAdd extends CustomActivity {

    /**
     * Index 0 is the calling-code field (hint "+XXX", at most 8 characters) and index 1 is the
     * number field (at most 16). The array is built in onCreate, so it is null before that, and
     * onActivityResult and the listeners rely on it being set.
     */
    public EditText[] inputFields;

    public static final int REQUEST_CODE_READ_CONTACTS_PERMISSIONS = 301;
    /**
     * Matched in onActivityResult; onRequestPermissionsResult launches the picker with it.
     */
    public static final int REQUEST_CODE_SELECTED_CONTACT = 302;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any other request code, or a cancelled pick, falls through with no change.
        if (requestCode == REQUEST_CODE_SELECTED_CONTACT && resultCode == RESULT_OK) {
            Uri contactUri = intent.getData();
            String id = null;
            // The first query reads the _ID column of the picked row. Because the picker was
            // launched on Contacts.CONTENT_URI, this is the contact's id, which is used below to
            // find its phone rows.
            Cursor cursor1 = getContentResolver().query(contactUri, new String[]{ContactsContract.CommonDataKinds.Phone._ID}, null, null, null);
            // A null cursor here, or no row (id then stays null and is checked below), leaves the
            // fields unchanged.
            if (cursor1 == null) {return;}
            if (cursor1.moveToFirst()) {id = cursor1.getString(cursor1.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));}
            cursor1.close();
            if (id == null) {return;}
            // The selection is built as CONTACT_ID = <id>, so cursor2 holds one row per phone
            // number stored for that contact.
            String where = UiHelpers.concatTwoStrings(ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ", id);
            Cursor cursor2 = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, where, null, null);
            if (cursor2 == null) {return;}
            JSONArray jaObj = new JSONArray();
            // When at least one number exists, the first is written to the number field at once,
            // trimmed and merged onto one line, with the cursor placed at its end. It is read back
            // from jaObj, so it matches entry 0 of the list. Every number, the first included, is
            // stored in jaObj under the key name.
            if (cursor2.moveToFirst()) {
                try {
                    jaObj.put(new JSONObject().put("name", cursor2.getString(cursor2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))));
                    inputFields[1].setText(Utils.trimAndMergeLines(Utils.getJSONObjectInJA(jaObj, 0).optString("name")));
                    inputFields[1].setSelection(inputFields[1].getText().length());
                } catch (Exception ignored) {}
                // The remaining rows only go into jaObj. A row that throws is skipped. With no
                // rows at all, jaObj stays empty and no sheet is shown.
                while (cursor2.moveToNext()) {
                    try {
                        jaObj.put(new JSONObject().put("name", cursor2.getString(cursor2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))));
                    } catch (Exception ignored) {}
                }
            }
            cursor2.close();
            // The contact has several numbers: let the user pick one from a sheet
            if (jaObj.length() > 1) {
                // With exactly one number nothing more happens, because the field already holds
                // it.
                CustomRecyclerAdapter recyclerAdapter = new RecyclerAdapterSheet(this);
                recyclerAdapter.setItemWidth(RecyclerView.LayoutParams.WRAP_CONTENT);
                recyclerAdapter.setJSONArray(jaObj);
                // Inflated against the number field's parent for its layout params but not
                // attached (attachToRoot false); the pop-up window holds it instead.
                RecyclerView recyclerView = (RecyclerView) LayoutInflater.from(this).inflate(R.layout.view_recycler_vertical_scrollbar, (ViewGroup) inputFields[1].getParent(), false);
                recyclerView.setHasFixedSize(true);
                recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
                // The divider between rows is one density unit tall in Gray; for example, density
                // 2.75 gives (int) 2.75 = 2 pixels.
                recyclerView.addItemDecoration(new CustomItemDecoration(new ColorDrawable(ContextCompat.getColor(this, R.color.Gray)), (int) (getResources().getDisplayMetrics().density * 1.0f)));
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                recyclerView.setAdapter(recyclerAdapter);
                // The pop-up is anchored to the number field and dropped below it. The item click
                // listener is created with this window, so it is attached only after the window
                // exists.
                PopupWindow popupWindow = ExternalWindow.getPopupSheet(this, recyclerView, inputFields[1], null);
                popupWindow.showAsDropDown(inputFields[1]);
                recyclerAdapter.setOnItemClickListener(new CountryCodeItemClickListener(this, popupWindow));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Global.requestOrientation(this);
        setContentView(R.layout.layout_relative_scroll_relative);
        ScrollView scrollView = findViewById(R.id.relative_scroll_view);
        RelativeLayout relativeScrollRelativeLayout = findViewById(R.id.relative_scroll_relative_layout);
        Resources res = getResources();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // isPad only feeds Utils.getTextSize for the size-18 texts below.
        boolean isPad = DisplayUtils.isFillScreen(displayMetrics, 480);
        // Two fields; the loop below and onActivityResult address them as 0 and 1.
        inputFields = new EditText[2];
        ((RelativeLayout.LayoutParams) scrollView.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.toolbar);
        ((RelativeLayout.LayoutParams) scrollView.getLayoutParams()).bottomMargin = DisplayUtils.measureNavigationBarHeight(this, displayMetrics);
        Toolbar toolbar = Global.getToolbar(this, ContextCompat.getDrawable(this, R.color.Transparent), true);
        ((RelativeLayout) findViewById(R.id.relative_layout)).addView(toolbar);
        setSupportActionBar(toolbar);
        // A missing isAddCaregiver extra counts as false and gives the family title.
        if (getIntent().getBooleanExtra("isAddCaregiver", false)) {
            Global.setCustomToolbarTitle(Objects.requireNonNull(getSupportActionBar()), res.getString(R.string.family_caregiver_add), toolbar);
        } else {
            Global.setCustomToolbarTitle(Objects.requireNonNull(getSupportActionBar()), res.getString(R.string.family_family_add), toolbar);
        }
        int margin = res.getDimensionPixelSize(R.dimen.dip16);
        // Row width is 80% of the screen, clamped between the dip280 and dip480 sizes; for
        // example, 1080 pixels gives 864 before the clamp.
        int maxLayoutWidth = (int) (displayMetrics.widthPixels * 0.8f);
        if (maxLayoutWidth > res.getDimensionPixelSize(R.dimen.dip480)) {
            maxLayoutWidth = res.getDimensionPixelSize(R.dimen.dip480);
        } else if (maxLayoutWidth < res.getDimensionPixelSize(R.dimen.dip280)) {
            maxLayoutWidth = res.getDimensionPixelSize(R.dimen.dip280);
        }
        // Row height is the toolbar height; the code field below uses 80% of it.
        int maxLayoutHeight = res.getDimensionPixelSize(R.dimen.toolbarHeight);
        for (int i = 0; i < inputFields.length; i++) {
            RelativeLayout.LayoutParams layoutParams;
            if (i == 0) {
                // The code field is one toolbar height wide and 80% of the row height tall; a
                // 168-pixel row gives (int) 134.4 = 134 pixels.
                layoutParams = new RelativeLayout.LayoutParams(res.getDimensionPixelSize(R.dimen.toolbarHeight), (int) (maxLayoutHeight * 0.8f));
                layoutParams.addRule(RelativeLayout.BELOW, toolbar.getId());
            } else if (i == 1) {
                // The number field takes the rest of the row width, so the two together span
                // maxLayoutWidth. It sits at the end side of the code field.
                layoutParams = new RelativeLayout.LayoutParams(maxLayoutWidth - res.getDimensionPixelSize(R.dimen.toolbarHeight), maxLayoutHeight);
                layoutParams.addRule(RelativeLayout.END_OF, inputFields[i - 1].getId());
                layoutParams.addRule(RelativeLayout.BELOW, toolbar.getId());
            } else {
                layoutParams = UiHelpers.createRelativeLayoutParams(maxLayoutWidth, maxLayoutHeight, RelativeLayout.CENTER_HORIZONTAL);
                layoutParams.addRule(RelativeLayout.BELOW, inputFields[i - 1].getId());
            }
            if (i == 0) {
                // The start margin centres the pair; for example, (1080 - 864) >> 1 = 108 pixels
                // on each side.
                layoutParams.setMarginStart((displayMetrics.widthPixels - maxLayoutWidth) >> 1);
            } else if (i == 1) {
                layoutParams.setMarginEnd(layoutParams.getMarginStart());
            }
            layoutParams.topMargin = margin;
            if (i == 0) {
                // The extra 10% of row height pushes the 80%-tall code field down so it is centred
                // against the full-height number field; a 168-pixel row adds (int) 16.8 = 16
                // pixels.
                layoutParams.topMargin = margin + (int) (maxLayoutHeight * 0.1f);
            }
            inputFields[i] = new EditText(this);
            // Generated ids are needed because the END_OF and BELOW rules and setNextFocusDownId
            // refer to these fields by id.
            inputFields[i].setId(View.generateViewId());
            if (i == 0) {
                inputFields[i].setBackground(Global.getBackgroundForPhoneCountryCallingCodes(displayMetrics, ContextCompat.getColor(this, R.color.ThemeColor)));
            } else {
                // The number field keeps its default background, tinted gray; the code field gets
                // its background from Global instead.
                inputFields[i].getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
            }
            inputFields[i].setLayoutParams(layoutParams);
            if (i == 0) {
                inputFields[i].setGravity(Gravity.CENTER);
                inputFields[i].setTextColor(ContextCompat.getColor(this, R.color.ColorControlNormal));
            } else {
                inputFields[i].setGravity(Gravity.CENTER_VERTICAL);
                inputFields[i].setTextColor(ContextCompat.getColor(this, R.color.ThemeColor));
            }
            inputFields[i].setTextSize(Utils.getTextSize(18, isPad));
            inputFields[i].setSingleLine(true);
            if (i == 0) {
                // Length caps are 8 characters for the code and 16 for the number.
                inputFields[i].setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
            } else if (i == 1) {
                inputFields[i].setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
            }
            inputFields[i].setInputType(InputType.TYPE_CLASS_PHONE);
            // Only the last field, the number field, shows Done on the keyboard; its editor action
            // listener is set near the end of onCreate.
            if (i == inputFields.length - 1) {
                inputFields[i].setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
            relativeScrollRelativeLayout.addView(inputFields[i]);
            // The focus listener is given the field index, so one class serves both fields.
            inputFields[i].setOnFocusChangeListener(new FamilyPhoneFocusListener(this, i));
        }
        // Moving focus down from the code field goes to the number field.
        inputFields[0].setNextFocusDownId(inputFields[1].getId());
        RelativeLayout.LayoutParams orLayoutParams = UiHelpers.createRelativeLayoutParams(maxLayoutWidth, res.getDimensionPixelSize(R.dimen.dip48), RelativeLayout.CENTER_HORIZONTAL);
        // The "or" label, the contacts entry and the button stack below the last field in this
        // order, each anchored to the previous view's generated id.
        orLayoutParams.addRule(RelativeLayout.BELOW, inputFields[inputFields.length - 1].getId());
        TextView orTextView = new TextView(this);
        orTextView.setId(View.generateViewId());
        orTextView.setLayoutParams(orLayoutParams);
        orTextView.setGravity(Gravity.CENTER);
        orTextView.setTextColor(ContextCompat.getColor(this, R.color.TextColor));
        orTextView.setTextSize(Utils.getTextSize(18, isPad));
        relativeScrollRelativeLayout.addView(orTextView);
        // Button width is half the screen, clamped between dip160 and dip320; for example, 1080
        // pixels gives 540 before the clamp.
        int maxOkButtonLayoutWidth = (int) (displayMetrics.widthPixels * 0.5f);
        if (maxOkButtonLayoutWidth > res.getDimensionPixelSize(R.dimen.dip320)) {
            maxOkButtonLayoutWidth = res.getDimensionPixelSize(R.dimen.dip320);
        } else if (maxOkButtonLayoutWidth < res.getDimensionPixelSize(R.dimen.dip160)) {
            maxOkButtonLayoutWidth = res.getDimensionPixelSize(R.dimen.dip160);
        }
        RelativeLayout.LayoutParams layoutParams = UiHelpers.createRelativeLayoutParams(maxOkButtonLayoutWidth, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.BELOW, orTextView.getId());
        TextView contactsTextView = new TextView(this);
        contactsTextView.setId(View.generateViewId());
        contactsTextView.setBackground(ContextCompat.getDrawable(this, Utils.getAttributeResource(this, android.R.attr.selectableItemBackgroundBorderless, R.drawable.selector_background_btn_rect_none_light_corners3)));
        contactsTextView.setLayoutParams(layoutParams);
        contactsTextView.setGravity(Gravity.CENTER);
        contactsTextView.setTextColor(ContextCompat.getColor(this, R.color.ThemeColor));
        contactsTextView.setTextSize(Utils.getTextSize(18, isPad));
        relativeScrollRelativeLayout.addView(contactsTextView);
        RelativeLayout.LayoutParams okButtonLayoutParams = UiHelpers.createRelativeLayoutParams(maxOkButtonLayoutWidth, res.getDimensionPixelSize(R.dimen.toolbarHeight), RelativeLayout.CENTER_HORIZONTAL);
        okButtonLayoutParams.addRule(RelativeLayout.BELOW, contactsTextView.getId());
        okButtonLayoutParams.topMargin = margin;
        okButtonLayoutParams.bottomMargin = margin;
        Button okButton = new Button(this);
        okButton.setBackground(Global.getTouchBackground(new int[]{0x596CD3C4, ContextCompat.getColor(this, R.color.ThemeColor), ContextCompat.getColor(this, R.color.ThemeColor), ContextCompat.getColor(this, R.color.ThemeColor)}, Global.getRoundNarrowRadius(displayMetrics), ContextCompat.getColorStateList(this, R.color.ColorControlNormal), null));
        okButton.setLayoutParams(okButtonLayoutParams);
        okButton.setTextColor(ContextCompat.getColor(this, R.color.ColorControlNormal));
        okButton.setTextSize(Utils.getTextSize(18, isPad));
        relativeScrollRelativeLayout.addView(okButton);
        // Starts disabled; the text watchers and editor action listener attached below are the
        // objects that receive this button.
        okButton.setEnabled(false);
        // These names let a shared-element transition keyed on toolbar and sharedElement map onto
        // these views.
        ViewCompat.setTransitionName(toolbar, "toolbar");
        ViewCompat.setTransitionName(okButton, "sharedElement");
        inputFields[0].setHint("+XXX");
        inputFields[1].setHint(res.getString(R.string.phone_number_hint));
        // The code field is pre-filled from Global.getCountryCode, with "+1" passed in.
        inputFields[0].setText(Global.getCountryCode(this, "+1"));
        // Focus starts in the number field; its focus listener is already attached, so it sees
        // this change.
        inputFields[1].requestFocus();
        orTextView.setText(res.getString(R.string.family_add_or));
        contactsTextView.setText(res.getString(R.string.family_add_contacts));
        okButton.setText(res.getString(R.string.family_add_invite));
        int sideLength = res.getDimensionPixelSize(R.dimen.dip80);
        Drawable contactDrawable = ContextCompat.getDrawable(this, R.drawable.family_contact);
        // setCompoundDrawables draws with the drawable's own bounds, so they are set to a
        // dip80-sized square first; without bounds the icon would have no size.
        contactDrawable.setBounds(0, 0, sideLength, sideLength);
        contactsTextView.setCompoundDrawables(null, contactDrawable, null, null);
        toolbar.setNavigationOnClickListener(new FamilyAddCloseListener(this));
        inputFields[1].setOnEditorActionListener(new FamilyAddEditorActionListener(this, okButton));
        // The watchers are added after the pre-fill above, so that initial text does not reach
        // them.
        inputFields[0].addTextChangedListener(new FamilyNumberTextWatcher(this, okButton));
        inputFields[1].addTextChangedListener(new FamilyCodeTextWatcher(this, okButton));
        contactsTextView.setOnClickListener(new ContactPickClickListener(this));
        okButton.setOnClickListener(new FamilyAddConfirmListener(this, res, toolbar, okButton));
    }

    @Override
    public void onPause() {
        super.onPause();
        isFinishing();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Open the contact picker only when every requested permission was granted
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                break;
            } else if (i == grantResults.length - 1 && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                // ACTION_PICK on Contacts.CONTENT_URI returns a contact URI, which
                // onActivityResult queries under REQUEST_CODE_SELECTED_CONTACT.
                startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), REQUEST_CODE_SELECTED_CONTACT);
            }
        }
    }

}
