package app.tallavo.listeners.push;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.velvivio.tallavo.view.pillboxes.TallavoInfo;

/**
 * Draw divider
 */
public class DividerTextViewAlt extends AppCompatTextView {

    public final int lineOffset;
    public final TextView[] views;
    public final Paint paint;

    /**
     * info is not kept, and views is read only for its length.
     */
    public DividerTextViewAlt(TallavoInfo info, Context context, TextView[] views, int lineOffset, Paint paint) {
        super(context);
        this.views = views;
        this.lineOffset = lineOffset;
        this.paint = paint;
    }

    /**
     * Draws the divider lineOffset pixels above the bottom edge, and only when views holds two or
     * more entries. For example, height 48 and offset 2 draw at y 46.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (views.length > 1) {
            canvas.drawLine(0, getHeight() - lineOffset, getWidth(), getHeight() - lineOffset, paint);
        }
    }
}
