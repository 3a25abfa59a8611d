/*
 * Adds a guide overlay to the history calendar once its layout has been measured. It snapshots the
 * grid row at adapter position 7 and a Gaussian-blurred copy of the whole container into bitmaps.
 * It then adds an ExternalWindow guide view built from those images and the row's on-screen top.
 * Tapping the guide removes it and writes a guide flag through StorageInteractor; the supplied
 * callback runs when the write reports back or when it throws.
 */
package app.history.calendar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.flyingwing.android.graphics.ImageProcessor;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.history.HistoryCalendar;
import com.velvivio.tallavo.view.widget.ExternalWindow;

import java.util.Objects;

/*
 * 供“使用指导”加载监听
 */
public class HistoryTabGuideLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final HistoryCalendar calendar;
    public final RelativeLayout layout;
    public final ViewGroup container;
    public final Runnable callback;

    public HistoryTabGuideLayoutListener(HistoryCalendar calendar, RelativeLayout layout, ViewGroup container, Runnable callback) {
        this.calendar = calendar;
        this.layout = layout;
        this.container = container;
        this.callback = callback;
    }

    @Override
    public void onGlobalLayout() {
        // Unregisters first, because global layout fires on every layout pass and the overlay must
        // be added only once.
        layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        int position = 7;    //用于引导的条目位置
        // With a null or empty container, nothing is drawn and the callback is never run.
        if (container != null && container.getChildCount() != 0) {
            @SuppressWarnings("unchecked") @Nullable RecyclerView.ViewHolder holder = (((RecyclerView) calendar.findViewById(R.id.recycler_view_vertical_scrollbar)).findViewHolderForAdapterPosition(position));
            // The row at position 7 must already be laid out; findViewHolderForAdapterPosition
            // returns null otherwise, and this throws NullPointerException.
            Objects.requireNonNull(holder);
            View virtualGrid = ((ViewGroup) holder.itemView).getChildAt(0);
            // Bitmap sizes come from measured dimensions; a zero width or height makes
            // createBitmap throw IllegalArgumentException.
            Bitmap tileMap = Bitmap.createBitmap(virtualGrid.getWidth(), virtualGrid.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas tileCanvas = new Canvas(tileMap);
            virtualGrid.draw(tileCanvas);

            Bitmap gridMap = Bitmap.createBitmap(container.getWidth(), container.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas gridCanvas = new Canvas(gridMap);
            container.draw(gridCanvas);
            // Only the container snapshot is blurred, with radius 25; the row snapshot in tileMap
            // stays sharp.
            ImageProcessor.drawBitmapGaussianBlur(calendar, gridMap, 25);

            Rect tileBounds = new Rect();
            // The global visible rect is in screen coordinates; only its top is passed on to
            // getHistoryTabGuide.
            virtualGrid.getGlobalVisibleRect(tileBounds);
            container.addView(ExternalWindow.getHistoryTabGuide(calendar, tileBounds.top, new BitmapDrawable(calendar.getResources(), tileMap), new BitmapDrawable(calendar.getResources(), gridMap),
                    ContextCompat.getDrawable(calendar, R.color.BlackAlphaA0),
                    /*
                     * 内部匿名class，处理“使用指导”的点击：移除引导视图并记录标志
                     */
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The clicked view's parent is taken as the guide view added above and
                            // is removed from the container.
                            container.removeView((View) view.getParent());
                            StorageInteractor storage = StorageInteractor.getInstance();
                            try {
                                // The callback runs only when the flag write sends a message to
                                // this Handler, which is bound to the looper of the thread that
                                // handles the click.
                                storage.writeFlagAsync(storage.putGuideFamily(), new Handler(new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message msg) {
                                        if (callback != null) callback.run();
                                        return false;
                                    }
                                }));
                            } catch (Exception e) {
                                // If the write throws, the callback still runs, so the caller goes
                                // on either way.
                                if (callback != null) callback.run();
                            }
                        }
                    }));
        }
    }
}
