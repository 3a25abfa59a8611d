/*
 * Shows a confirmation for inviting one family member, built in code from the JSON passed in the
 * member extra. The screen stacks an avatar, a heading capped at three lines, a message line and
 * an OK button, centred in a scroll layout. The texts depend on whether the member has a uuid.
 * Without one, the phone is shown with a not-registered message; with one, a phone-and-name text
 * and an invite message naming the member. The avatar loads remotely and asynchronously over a
 * placeholder, a global-layout listener receives the button, toolbar and texts, and the toolbar
 * navigation and OK button share one FamilyInviteCancelListener.
 */
package com.velvivio.tallavo.view.family;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import app.layout.UiHelpers;
import app.family.dose.FamilyInviteLayoutListener;
import app.family.dose.FamilyInviteAvatarListener;
import app.family.dose.FamilyInviteCancelListener;

import com.flyingwing.android.graphics.ImageProcessor;
import com.flyingwing.android.util.DisplayUtils;
import com.flyingwing.android.util.Utils;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.CustomActivity;

import java.util.Objects;

import org.json.JSONObject;

public class FamilyInvite extends CustomActivity {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the back press has been handled. The OK button carries R.id.anchorView, which
        // is how it is found here.
        ViewCompat.setTransitionName(findViewById(R.id.anchorView), null);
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
        // isPad only feeds the button's text size.
        boolean isPad = DisplayUtils.isFillScreen(displayMetrics, 480);
        // Index 0 is the heading and index 1 the message.
        TextView[] textViews = new TextView[2];
        ((RelativeLayout.LayoutParams)scrollView.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.toolbar);
        ((RelativeLayout.LayoutParams)scrollView.getLayoutParams()).bottomMargin = DisplayUtils.measureNavigationBarHeight(this, displayMetrics);
        Toolbar toolbar = Global.getToolbar(this, ContextCompat.getDrawable(this, R.color.Transparent), true);
        ((RelativeLayout)findViewById(R.id.relative_layout)).addView(toolbar);
        setSupportActionBar(toolbar);
        Global.setCustomToolbarTitle(Objects.requireNonNull(getSupportActionBar()), res.getString(R.string.family_invite_team_member), toolbar);
        int margin = res.getDimensionPixelSize(R.dimen.dip16);
        // The avatar side is a third of the screen width, clamped between dip120 and dip200; for
        // example, 1080 pixels gives (int) 356.4 = 356 before the clamp.
        int imageViewLayoutSideLength = (int) (displayMetrics.widthPixels * 0.33f);
        if (imageViewLayoutSideLength > res.getDimensionPixelSize(R.dimen.dip200)) {
            imageViewLayoutSideLength = res.getDimensionPixelSize(R.dimen.dip200);
        } else if (imageViewLayoutSideLength < res.getDimensionPixelSize(R.dimen.dip120)) {
            imageViewLayoutSideLength = res.getDimensionPixelSize(R.dimen.dip120);
        }
        RelativeLayout.LayoutParams layoutParams = UiHelpers.createRelativeLayoutParams(imageViewLayoutSideLength, imageViewLayoutSideLength, RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.BELOW, toolbar.getId());
        layoutParams.topMargin = margin;
        ImageView imageView = new ImageView(this);
        imageView.setId(View.generateViewId());
        imageView.setLayoutParams(layoutParams);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        relativeScrollRelativeLayout.addView(imageView);
        // Text width is 80% of the screen, clamped between dip280 and dip480.
        int maxLayoutWidth = (int) (displayMetrics.widthPixels * 0.8f);
        if (maxLayoutWidth > res.getDimensionPixelSize(R.dimen.dip480)) {
            maxLayoutWidth = res.getDimensionPixelSize(R.dimen.dip480);
        } else if (maxLayoutWidth < res.getDimensionPixelSize(R.dimen.dip280)) {
            maxLayoutWidth = res.getDimensionPixelSize(R.dimen.dip280);
        }
        // Each text sits below the previous view, the first below the image and the second below
        // the first, both with the same top margin.
        for (int i = 0; i < 2; i++) {
            layoutParams = UiHelpers.createRelativeLayoutParams(maxLayoutWidth, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.CENTER_HORIZONTAL);
            if (i == 0) {
                layoutParams.addRule(RelativeLayout.BELOW, imageView.getId());
                layoutParams.topMargin = margin;
            } else {
                layoutParams.addRule(RelativeLayout.BELOW, textViews[i - 1].getId());
                layoutParams.topMargin = margin;
            }
            textViews[i] = new TextView(this);
            // Generated ids let the next text and the button anchor to these views with BELOW
            // rules.
            textViews[i].setId(View.generateViewId());
            textViews[i].setLayoutParams(layoutParams);
            textViews[i].setGravity(Gravity.CENTER);
            textViews[i].setTextColor(ContextCompat.getColor(this, R.color.TextColor));
            // A fixed size of 24 scaled pixels, not passed through getTextSize as the button's
            // size is.
            textViews[i].setTextSize(24);
            if (i == 0) {
                // Only the heading is capped, at three lines ending in an ellipsis; the message
                // wraps freely.
                textViews[i].setMaxLines(3);
                textViews[i].setEllipsize(TextUtils.TruncateAt.END);
            }
            relativeScrollRelativeLayout.addView(textViews[i]);
        }
        // Button width is half the screen, clamped between dip160 and dip320.
        int maxOkButtonLayoutWidth = (int) (displayMetrics.widthPixels * 0.5f);
        if (maxOkButtonLayoutWidth > res.getDimensionPixelSize(R.dimen.dip320)) {
            maxOkButtonLayoutWidth = res.getDimensionPixelSize(R.dimen.dip320);
        } else if (maxOkButtonLayoutWidth < res.getDimensionPixelSize(R.dimen.dip160)) {
            maxOkButtonLayoutWidth = res.getDimensionPixelSize(R.dimen.dip160);
        }
        RelativeLayout.LayoutParams okButtonLayoutParams = UiHelpers.createRelativeLayoutParams(maxOkButtonLayoutWidth, res.getDimensionPixelSize(R.dimen.toolbarHeight), RelativeLayout.CENTER_HORIZONTAL);
        okButtonLayoutParams.addRule(RelativeLayout.BELOW, textViews[1].getId());
        okButtonLayoutParams.topMargin = margin;
        okButtonLayoutParams.bottomMargin = margin;
        Button okButton = new Button(this);
        // A fixed resource id rather than a generated one, so onBackPressed can look the button
        // up.
        okButton.setId(R.id.anchorView);
        okButton.setBackground(Global.getTouchBackground(this, displayMetrics));
        okButton.setLayoutParams(okButtonLayoutParams);
        okButton.setTextColor(ContextCompat.getColor(this, R.color.ColorControlNormal));
        okButton.setTextSize(Utils.getTextSize(18, isPad));
        relativeScrollRelativeLayout.addView(okButton);
        // Registered on the button's tree observer, so it is called after layout passes with the
        // button, display metrics, toolbar and both texts.
        ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new FamilyInviteLayoutListener(this, okButton, displayMetrics, toolbar, textViews);
        okButton.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        ViewCompat.setTransitionName(toolbar, "toolbar");
        ViewCompat.setTransitionName(okButton, "sharedElement");
        StorageInteractor storageInteractor = StorageInteractor.getInstance();
        JSONObject familiesMember = Utils.newJSONObject(getIntent().getStringExtra("member"));
        String avatarName = storageInteractor.optFamiliesMemberAvatarUrl(familiesMember);
        // An empty or missing uuid selects the not-registered texts.
        if (TextUtils.isEmpty(storageInteractor.optFamiliesMemberUuid(familiesMember))) {
            textViews[0].setText(storageInteractor.optFamiliesPhone(familiesMember));
            textViews[1].setText(res.getString(R.string.family_invite_text_not_register));
        } else {
            // A registered member gets a phone text built with their name and an invite message
            // with the name filled into the format string.
            textViews[0].setText(storageInteractor.optFamiliesMemberPhone(familiesMember, storageInteractor.optFamiliesMemberName(familiesMember)));
            textViews[1].setText(res.getString(R.string.family_invite_text, storageInteractor.optFamiliesMemberName(familiesMember)));
        }
        okButton.setText(res.getString(R.string.common_ok));
        // The view is tagged with the requested avatar name before the load starts.
        imageView.setTag(R.id.tag, avatarName);
        // The placeholder shows until the remote image arrives; background resource 0 removes any
        // background.
        imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.common_img_empty_avatar));
        imageView.setBackgroundResource(0);
        // The requested size is the image's layout height, the clamped side length above;
        // FamilyInviteAvatarListener receives the result.
        ImageProcessor.getImageAsyncRemoteOnly(imageView.getContext(), avatarName, imageView.getLayoutParams().height, new FamilyInviteAvatarListener(this, imageView));
        // One listener instance serves both the toolbar navigation and the OK button, so both
        // paths run the same code.
        FamilyInviteCancelListener charGestureListener = new FamilyInviteCancelListener(this, okButton);
        toolbar.setNavigationOnClickListener(charGestureListener);
        okButton.setOnClickListener(charGestureListener);
    }


    @Override
    public void onPause() {
        super.onPause();
        isFinishing();
    }


}
