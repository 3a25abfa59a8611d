// Stand-in for androidx.percentlayout's PercentRelativeLayout; the build takes it from no registry.
// Only the members this project calls exist.
package androidx.percentlayout.widget;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout whose children may ask for a share of its width: a child whose layout params
 * carry a widthPercent of 0 or more is given that fraction of the width inside the padding.
 */
public class PercentRelativeLayout extends RelativeLayout {
    public PercentRelativeLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int available = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getLayoutParams() instanceof LayoutParams) {
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                if (params.percentLayoutInfo.widthPercent >= 0) {
                    params.width = Math.round(available * params.percentLayoutInfo.widthPercent);
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /** The share of the parent a child asks for; a negative value means none. */
    public static class PercentLayoutInfo {
        public float widthPercent = -1f;
    }

    public static class LayoutParams extends RelativeLayout.LayoutParams {
        private final PercentLayoutInfo percentLayoutInfo = new PercentLayoutInfo();

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public PercentLayoutInfo getPercentLayoutInfo() {
            return percentLayoutInfo;
        }
    }
}
