/*
 * One-time layout hook for sign-up that, once sizes are known, spaces the first two input fields
 * down from the top using the screen height left after six toolbar-height slots and the bottom
 * view.
 */
package app.drawer;

import android.content.res.Resources;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flyingwing.android.util.DisplayUtils;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.view.SignUp;

public class SignUpLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final SignUp activity;
    public final RelativeLayout layout;
    public final EditText[] fields;
    public final Resources resources;
    public final TextView bottomView;

    public SignUpLayoutListener(SignUp activity, RelativeLayout layout, EditText[] fields, Resources res, TextView bottomView) {
        this.activity = activity;
        this.layout = layout;
        this.fields = fields;
        this.resources = res;
        this.bottomView = bottomView;
    }

    @Override
    public void onGlobalLayout() {
        // Removed first so this runs once: the layout requested after the margin change runs again, and the +=
        // below would keep growing.
        layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // Example: usable height 1920 px, toolbarHeight 112 px and a 100 px bottom view leave 1920
        // - 672 - 100 = 1148 px, which goes to getRatioGoldenReverse; the int cast drops any
        // fraction.
        int measuredHeight = DisplayUtils.measureUsableHeightForOnDraw(activity);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fields[0].getLayoutParams();
        // Field 0 gets the result added to its existing margin, while field 1 has its margin
        // replaced by the same value.
        params.topMargin += (int) DisplayUtils.getRatioGoldenReverse(measuredHeight - resources.getDimensionPixelSize(R.dimen.toolbarHeight) * 6 - bottomView.getHeight());
        ((RelativeLayout.LayoutParams) fields[1].getLayoutParams()).topMargin = (int) DisplayUtils.getRatioGoldenReverse(measuredHeight - resources.getDimensionPixelSize(R.dimen.toolbarHeight) * 6 - bottomView.getHeight());
        // The params were changed in place rather than set again, so requestLayout is what makes
        // the new margins take effect.
        layout.requestLayout();
    }
}
