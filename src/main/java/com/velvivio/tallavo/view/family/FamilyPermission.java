/*
 * Builds a screen in code for one family member's two permission switches. An avatar, a phone
 * label, two switches and a done button are stacked in a relative layout inside a scroll view,
 * below a transparent toolbar. The member arrives as a JSON string extra and is read through the
 * shared StorageInteractor instance, which supplies the label text, the avatar URL and each
 * switch's starting state. All views are created first and filled afterwards, then handed to
 * listener objects for layout, avatar loading, back navigation and saving. onBackPressed blanks
 * the toolbar title and navigation icon before the default back handling runs.
 */
package com.velvivio.tallavo.view.family;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import app.layout.UiHelpers;
import app.family.dose.FamilyPermissionAvatarListener;
import app.family.dose.FamilyPermissionBackListener;
import app.family.dose.FamilyPermissionLayoutListener;
import app.family.dose.FamilyPermissionSaveListener;

import com.flyingwing.android.graphics.ImageProcessor;
import com.flyingwing.android.util.DisplayUtils;
import com.flyingwing.android.util.Utils;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.CustomActivity;
import com.velvivio.tallavo.view.fragment.FragmentFamily;

import java.util.Objects;

import org.json.JSONObject;

public class FamilyPermission extends CustomActivity {
    
    @Override
    public void onBackPressed() {
        
        // This work runs before super so the title and icon are cleared while the activity is
        // still on screen; requireNonNull throws if no support action bar has been set.
        Toolbar toolbar = Global.getToolbar(this, ContextCompat.getDrawable(this, R.color.Transparent), true);
        Global.setCustomToolbarTitle(Objects.requireNonNull(getSupportActionBar()), "", toolbar);
        toolbar.setNavigationIcon(null);
        
        super.onBackPressed();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        Global.requestOrientation(this);
        
        setContentView(R.layout.layout_relative_scroll_relative);
        ScrollView scrollView = findViewById(R.id.relative_scroll_view);
        RelativeLayout relativeLayout = findViewById(R.id.relative_scroll_relative_layout);
        Resources resources = getResources();
        // These metrics drive every width below and the isFillScreen flag, which is passed to each
        // getTextSize call so that all texts scale the same way.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        boolean isFillScreen = DisplayUtils.isFillScreen(displayMetrics, 480);
        
        // Index 0 is the receive permission and index 1 the access permission (see the texts set
        // below); the same array goes to the layout and save listeners, so this order must hold.
        Switch[] switchArray = new Switch[2];
        ((RelativeLayout.LayoutParams) scrollView.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.toolbar);
        ((RelativeLayout.LayoutParams) scrollView.getLayoutParams()).bottomMargin = DisplayUtils.measureNavigationBarHeight(this, displayMetrics);
        // The scroll view was anchored below R.id.toolbar and the avatar is anchored below
        // toolbar.getId(), so both rules depend on this toolbar's id.
        Toolbar toolbar = Global.getToolbar(this, ContextCompat.getDrawable(this, R.color.Transparent), true);
        ((RelativeLayout) findViewById(R.id.relative_layout)).addView(toolbar);
        
        setSupportActionBar(toolbar);
        Global.setCustomToolbarTitle(Objects.requireNonNull(getSupportActionBar()), resources.getString(R.string.family_permission), toolbar);
        
        int dip16 = resources.getDimensionPixelSize(R.dimen.dip16);
        // The avatar is a square 30% of the screen width: a 1080 px screen gives 324 x 324. That
        // height is also the size requested when the image is loaded.
        int width = (int) (displayMetrics.widthPixels * 0.3f);
        RelativeLayout.LayoutParams layoutParamsImg = UiHelpers.createRelativeLayoutParams(width, width, RelativeLayout.CENTER_HORIZONTAL);
        layoutParamsImg.addRule(RelativeLayout.BELOW, toolbar.getId());
        layoutParamsImg.topMargin = dip16;
        ImageView imageView = new ImageView(this);
        // A generated id is needed because the phone label is placed with a BELOW rule that
        // references it.
        imageView.setId(View.generateViewId());
        imageView.setLayoutParams(layoutParamsImg);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        relativeLayout.addView(imageView);
        
        // This width is 80% of the screen, clamped between the dip280 and dip480 dimensions; a
        // 1080 px screen gives 864 before clamping. It is reused for the label and both switches
        // so they line up.
        width = (int) (displayMetrics.widthPixels * 0.8f);
        if (width > resources.getDimensionPixelSize(R.dimen.dip480)) {
            width = resources.getDimensionPixelSize(R.dimen.dip480);
        } else {
            if (width < resources.getDimensionPixelSize(R.dimen.dip280))
                width = resources.getDimensionPixelSize(R.dimen.dip280);
        }
        RelativeLayout.LayoutParams layoutParamsPhone = UiHelpers.createRelativeLayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, RelativeLayout.CENTER_HORIZONTAL);
        layoutParamsPhone.addRule(RelativeLayout.BELOW, imageView.getId());
        TextView tvPhone = new TextView(this);
        tvPhone.setId(View.generateViewId());
        tvPhone.setLayoutParams(layoutParamsPhone);
        tvPhone.setGravity(Gravity.CENTER_HORIZONTAL);
        tvPhone.setTextColor(ContextCompat.getColor(this, R.color.TextColor));
        tvPhone.setTextSize(Utils.getTextSize(18.0f, isFillScreen));
        tvPhone.setMaxLines(2);
        tvPhone.setEllipsize(TextUtils.TruncateAt.END);
        relativeLayout.addView(tvPhone);
        
        // Each switch sits below the view before it, the first below the phone label and the
        // second below switchArray[0], so the switches must be built in index order.
        for (int i = 0; i < 2; i++) {
            RelativeLayout.LayoutParams layoutParams = UiHelpers.createRelativeLayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, RelativeLayout.CENTER_HORIZONTAL);
            if (i == 0) {
                layoutParams.addRule(RelativeLayout.BELOW, tvPhone.getId());
            } else {
                layoutParams.addRule(RelativeLayout.BELOW, switchArray[i - 1].getId());
            }
            // Shifting left by one doubles the spacing: 16 px becomes 32 px.
            layoutParams.topMargin = dip16 << 1;
            switchArray[i] = new Switch(this);
            switchArray[i].setId(View.generateViewId());
            switchArray[i].setLayoutParams(layoutParams);
            switchArray[i].setGravity(Gravity.CENTER_VERTICAL);
            switchArray[i].setTextColor(ContextCompat.getColor(this, R.color.TextColor));
            switchArray[i].setTextSize(Utils.getTextSize(18.0f, isFillScreen));
            switchArray[i].setMaxLines(2);
            switchArray[i].setEllipsize(TextUtils.TruncateAt.END);
            relativeLayout.addView(switchArray[i]);
        }
        
        // The button is half the screen width, clamped between the dip160 and dip320 dimensions
        // (1080 px gives 540 before clamping), and is as tall as the toolbar.
        width = (int) (displayMetrics.widthPixels * 0.5f);
        if (width > resources.getDimensionPixelSize(R.dimen.dip320)) {
            width = resources.getDimensionPixelSize(R.dimen.dip320);
        } else {
            if (width < resources.getDimensionPixelSize(R.dimen.dip160))
                width = resources.getDimensionPixelSize(R.dimen.dip160);
        }
        RelativeLayout.LayoutParams layoutParamsSave = UiHelpers.createRelativeLayoutParams(width, resources.getDimensionPixelSize(R.dimen.toolbarHeight), RelativeLayout.CENTER_HORIZONTAL);
        // The bottom margin leaves space under the last view in the scroll area.
        layoutParamsSave.addRule(RelativeLayout.BELOW, switchArray[1].getId());
        layoutParamsSave.topMargin = dip16;
        layoutParamsSave.bottomMargin = dip16;
        Button button = new Button(this);
        button.setBackground(Global.getTouchBackground(this, displayMetrics));
        button.setLayoutParams(layoutParamsSave);
        button.setTextColor(ContextCompat.getColor(this, R.color.ColorControlNormal));
        button.setTextSize(Utils.getTextSize(18.0f, isFillScreen));
        relativeLayout.addView(button);
        // The listener runs on global layout passes of the button's view tree and is given the
        // metrics, toolbar and switches alongside the button.
        button.getViewTreeObserver().addOnGlobalLayoutListener(new FamilyPermissionLayoutListener(this, button, displayMetrics, toolbar, switchArray));
        
        // These names pair the toolbar and button with shared-element transitions to or from other
        // screens.
        ViewCompat.setTransitionName(toolbar, "toolbar");
        ViewCompat.setTransitionName(button, "sharedElement");
        
        StorageInteractor storageInteractor = StorageInteractor.getInstance();
        Intent intent = getIntent();
        // A missing extra gives 0, which is not REQUEST_CODE_REVIEW, the code that forces both switches on.
        int requestCode = intent.getIntExtra("requestCode", 0);
        JSONObject member = Utils.newJSONObject(intent.getStringExtra("member"));
        String avatar = storageInteractor.optFamiliesMemberAvatarUrl(member);
        // A member without a uuid shows a separately stored phone if one exists, or else the
        // member phone with a null name argument; a member with a uuid passes its name as that
        // argument.
        if (TextUtils.isEmpty(storageInteractor.optFamiliesMemberUuid(member))) {
            if (storageInteractor.hasFamiliesPhone(member)) {
                tvPhone.setText(storageInteractor.optFamiliesPhone(member));
            } else {
                tvPhone.setText(storageInteractor.optFamiliesMemberPhone(member, null));
            }
        } else {
            tvPhone.setText(storageInteractor.optFamiliesMemberPhone(member, storageInteractor.optFamiliesMemberName(member)));
        }
        // REQUEST_CODE_REVIEW turns both permissions on regardless of the stored values
        switchArray[0].setChecked(storageInteractor.optFamiliesPermissionCanReceive(member, getIntent().getBooleanExtra("isAddCaregiver", false)) || requestCode == FragmentFamily.REQUEST_CODE_REVIEW);
        // Both lookups pass the isAddCaregiver extra, which is false when absent, as their second
        // argument.
        switchArray[1].setChecked(storageInteractor.optFamiliesPermissionCanAccess(member, getIntent().getBooleanExtra("isAddCaregiver", false)) || requestCode == FragmentFamily.REQUEST_CODE_REVIEW);
        switchArray[0].setText(resources.getString(R.string.family_permission_receive));
        switchArray[1].setText(resources.getString(R.string.family_permission_access));
        button.setText(resources.getString(R.string.common_done));
        // The URL is kept in the view's tag, and a placeholder avatar is shown until the async
        // load reports to its listener. The image is requested at the view's layout height.
        imageView.setTag(R.id.tag, avatar);
        imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.common_img_empty_avatar));
        imageView.setBackgroundResource(0);
        ImageProcessor.getImageAsyncRemoteOnly(imageView.getContext(), avatar, imageView.getLayoutParams().height, new FamilyPermissionAvatarListener(this, imageView));
        
        toolbar.setNavigationOnClickListener(new FamilyPermissionBackListener(this));
        // The save listener gets the request code, the member object and both switches, so the
        // choices made here go to it without being copied.
        button.setOnClickListener(new FamilyPermissionSaveListener(this, requestCode, toolbar, button, storageInteractor, member, switchArray));
        
    }
    
    /**
     * Adds nothing beyond the default pause handling.
     */
    @Override
    public void onPause() {
        
        super.onPause();
    }
}
