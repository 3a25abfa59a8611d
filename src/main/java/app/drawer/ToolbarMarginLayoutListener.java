/*
 * One-shot layout listener for the password-reset screen that sets a text view's top margin once
 * view sizes are known.
 */
package app.drawer;

import android.content.res.Resources;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flyingwing.android.util.DisplayUtils;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.view.PasswordForgot;

public class ToolbarMarginLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	public final RelativeLayout layout;
	public final TextView textView;
	public final Resources resources;
	public final PasswordForgot activity;
	
	public ToolbarMarginLayoutListener(
			PasswordForgot activityArg,
			RelativeLayout layoutArg,
			TextView textViewArg,
			Resources resourcesArg) {
		activity = activityArg;
		layout = layoutArg;
		textView = textViewArg;
		resources = resourcesArg;
	}

	@Override
	public void onGlobalLayout() {
		
		// Removing itself first makes this run once, because setLayoutParams below starts another
		// layout pass that would otherwise call it again.
		layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		
		// The usable height is measured here rather than earlier, because it is read during
		// layout.
		final int height =
				DisplayUtils.measureUsableHeightForOnDraw(activity);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) 
                textView.getLayoutParams();
        // The space left is the usable height minus three toolbar heights and the text's own
        // height, then scaled by getRatioGoldenReverse and truncated to int. Example before
        // scaling: 1800 − 3×168 − 60 = 1236.
        params.topMargin =
				(int)DisplayUtils.getRatioGoldenReverse(
				height - resources.getDimensionPixelSize(
								R.dimen.toolbarHeight) *
						3 -
						textView.getHeight());
        textView.setLayoutParams(params);
    }
}
