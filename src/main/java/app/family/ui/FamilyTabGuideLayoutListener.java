/*
 * Shows a two-step guide over the family tabs once the radio group has been laid out. Each step
 * checks one tab, draws the radio group into a bitmap and adds a guide view built from that
 * snapshot to the container. The guide view is offset by dip16 plus the status bar height. The
 * click listener removes the current guide view. The first click shows the second step for the
 * second tab, and the next click writes the guide flag, then runs the callback and shows the
 * bottom navigation.
 */
package app.family.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;

import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.memory.DataHold;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.Main;
import com.velvivio.tallavo.view.fragment.FragmentFamily;
import com.velvivio.tallavo.view.widget.ExternalWindow;

public class FamilyTabGuideLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final FragmentFamily fragment;

    public final ViewGroup container;

    public final Runnable callback;

    public final RadioGroup radioGroup;

    public FamilyTabGuideLayoutListener(FragmentFamily fragment, RadioGroup radioGroup, ViewGroup container, Runnable callback) {
        this.fragment = fragment;
        this.radioGroup = radioGroup;
        this.container = container;
        this.callback = callback;
    }

    @Override
    public void onGlobalLayout() {
        // The listener removes itself first so the guide is built only on the first layout pass,
        // even when the container check below returns early.
        this.radioGroup.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        if (this.container == null || this.container.getChildCount() == 0) return;

        this.radioGroup.check(this.radioGroup.getChildAt(0).getId());
        // A group that has not been measured yet gets a 10 by 10 bitmap, because createBitmap
        // rejects zero sizes.
        Bitmap bitmap = Bitmap.createBitmap(this.radioGroup.getWidth() > 0 ? this.radioGroup.getWidth() : 10, this.radioGroup.getHeight() > 0 ? this.radioGroup.getHeight() : 10, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        this.radioGroup.draw(canvas);
        this.container.addView(ExternalWindow.getFamilyTabGuide(this.fragment.getActivity(), this.fragment.getResources().getDimensionPixelSize(R.dimen.dip16) + DataHold.getInstance().getStatusBarHeight(), new BitmapDrawable(this.fragment.getResources(), bitmap), ContextCompat.getDrawable(this.fragment.getActivity(), R.color.BlackGray), 0, new View.OnClickListener() {

            // Counts the guide steps already passed: it is 0 while the first step is shown and 1
            // after that.
            public int clickCount;

            @Override
            public void onClick(View v) {
                // Removes the clicked view's parent from the container before either branch runs.
                FamilyTabGuideLayoutListener.this.container.removeView((View) v.getParent());
                if (this.clickCount > 0) {
                    final StorageInteractor interactor = StorageInteractor.getInstance();
                    try {
                        // The callback and the bottom navigation wait for the reply to the flag
                        // write.
                        interactor.writeFlagAsync(interactor.putGuideFamily(), new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                if (FamilyTabGuideLayoutListener.this.callback != null) FamilyTabGuideLayoutListener.this.callback.run();
                                Main.showBottomNavigation();
                                return false;
                            }
                        }));
                    } catch (Exception e) {
                        // If starting the write throws, only the callback runs, and the bottom
                        // navigation is not shown on this path.
                        if (FamilyTabGuideLayoutListener.this.callback != null) FamilyTabGuideLayoutListener.this.callback.run();
                    }
                } else {
                    clickCount += 1;
                    // The second tab is checked just long enough to draw its snapshot, then the
                    // first tab is checked again, so the visible selection ends unchanged.
                    FamilyTabGuideLayoutListener.this.radioGroup.check(FamilyTabGuideLayoutListener.this.radioGroup.getChildAt(1).getId());
                    Bitmap bitmap = Bitmap.createBitmap(FamilyTabGuideLayoutListener.this.radioGroup.getWidth(), FamilyTabGuideLayoutListener.this.radioGroup.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    FamilyTabGuideLayoutListener.this.radioGroup.draw(canvas);
                    FamilyTabGuideLayoutListener.this.radioGroup.check(FamilyTabGuideLayoutListener.this.radioGroup.getChildAt(0).getId());
                    // Passing this reuses the same listener, so its clickCount of 1 sends the next
                    // click into the flag-writing branch.
                    FamilyTabGuideLayoutListener.this.container.addView(ExternalWindow.getFamilyTabGuide(FamilyTabGuideLayoutListener.this.fragment.getActivity(), FamilyTabGuideLayoutListener.this.fragment.getResources().getDimensionPixelSize(R.dimen.dip16) + DataHold.getInstance().getStatusBarHeight(), new BitmapDrawable(FamilyTabGuideLayoutListener.this.fragment.getResources(), bitmap), ContextCompat.getDrawable(FamilyTabGuideLayoutListener.this.fragment.getActivity(), R.color.BlackGray), clickCount, this));
                }
            }
        }));
    }
}
