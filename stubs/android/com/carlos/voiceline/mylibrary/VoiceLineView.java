// Stand-in for the VoiceLineView library (com.carlos.voiceline.mylibrary), which no registry
// serves. Only the members this project calls exist.
package com.carlos.voiceline.mylibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A wave line across the view whose height follows the last volume given (0 to 100, in dB as
 * the caller computes it); a volume of 0 draws a flat line.
 */
public class VoiceLineView extends View {
    private static final int MAX_VOLUME = 100;
    private static final int WAVES = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int volume;

    public VoiceLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setVolume(int volume) {
        this.volume = Math.max(0, Math.min(MAX_VOLUME, volume));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        float middle = getHeight() / 2f;
        float amplitude = middle * volume / MAX_VOLUME;
        path.reset();
        path.moveTo(0, middle);
        for (int x = 1; x <= width; x++) {
            double angle = 2 * Math.PI * WAVES * x / width;
            path.lineTo(x, middle + (float) (amplitude * Math.sin(angle)));
        }
        canvas.drawPath(path, paint);
    }
}
