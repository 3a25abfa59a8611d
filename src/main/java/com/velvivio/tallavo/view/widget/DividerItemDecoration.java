/*
 * Draws a drawable as a horizontal divider under each visible RecyclerView child except the last,
 * spanning the width inside the list's left and right padding.
 */
package com.velvivio.tallavo.view.widget;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

	public Drawable divider;

	public DividerItemDecoration(final Drawable divider) {
		this.divider = divider;
	}

	@Override
	public void onDrawOver(final Canvas canvas, final RecyclerView parent, final RecyclerView.State state) {
		final int left = parent.getPaddingLeft();
		final int right = parent.getWidth() - parent.getPaddingRight();

		final int childCount = parent.getChildCount();

		// Stops one short of the last child: 5 visible children get 4 dividers, and 0 or 1
		// children get none.
		for (int i = 0; i <= childCount - 2; i++) {
			final View child = parent.getChildAt(i);

			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

			final int top = child.getBottom() + params.bottomMargin;
			// The divider is as tall as its intrinsic height, starting just below the child's
			// bottom margin.
			final int bottom = top + divider.getIntrinsicHeight();

			divider.setBounds(left, top, right, bottom);
			divider.draw(canvas);
		}
	}

}
