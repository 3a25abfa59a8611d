/*
 * Back button handler for sign-up that restores the sign-up button's touch background and text
 * colours before closing the screen with finishAfterTransition.
 */
package app.drawer;

import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.flyingwing.android.util.Utils;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.view.SignUp;

public class SignUpBackListener implements View.OnClickListener {

    public final SignUp activity;

    public SignUpBackListener(SignUp activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The drawable id comes from Utils.getAttributeResource, given the theme's
        // selectableItemBackgroundBorderless attribute and a light rectangular selector as
        // fallback.
        activity.signUpButton.setBackground(ContextCompat.getDrawable(
                activity, Utils.getAttributeResource(activity, android.R.attr.selectableItemBackgroundBorderless, R.drawable.selector_background_btn_rect_none_light_corners3)
        ));
        activity.signUpButton.setTextColor(Global.getTouchColorStateList(activity));
        ActivityCompat.finishAfterTransition(activity);
    }
}
