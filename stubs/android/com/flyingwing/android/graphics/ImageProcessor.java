// Stand-in for the unpublished com.flyingwing.android library: only the members this app calls.
package com.flyingwing.android.graphics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.res.ResourcesCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImageProcessor {

    /** Status passed to OnLoadImageListener when the image could not be loaded. */
    private static final int LOAD_FAILED = -1;
    /** Status passed to OnLoadImageListener when the image was downloaded and decoded. */
    private static final int LOAD_REMOTE = 1;

    private static final ExecutorService LOADER = Executors.newFixedThreadPool(3);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static boolean sPrintLoadStreamException = true;

    private ImageProcessor() {
    }

    /** Receives the result of an asynchronous load on the main thread; path is the requested address. */
    public interface OnLoadImageListener {
        void onLoadImageComplete(int status, String path, Bitmap bitmap);
    }

    public static void setPrintLoadStreamException(boolean print) {
        sPrintLoadStreamException = print;
    }

    /** An anti-aliased paint with the given stroke width. */
    public static Paint getPaint(float strokeWidth) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(strokeWidth);
        return paint;
    }

    /** One drawable per state set, matched in the given order. */
    public static StateListDrawable getStateListDrawable(int[][] stateSets, Drawable[] drawables) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        for (int i = 0; i < stateSets.length && i < drawables.length; i++) {
            stateListDrawable.addState(stateSets[i], drawables[i]);
        }
        return stateListDrawable;
    }

    /**
     * Decodes a resource at 1/inSampleSize of its size. A resource that is not a bitmap file (e.g.
     * an adaptive icon) is drawn into a bitmap at its intrinsic size instead.
     */
    public static Bitmap getRawBitmap(Resources resources, int resId, int inSampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resId, options);
        if (bitmap != null) {
            return bitmap;
        }
        Drawable drawable = ResourcesCompat.getDrawable(resources, resId, null);
        if (drawable == null) {
            return null;
        }
        int width = Math.max(1, drawable.getIntrinsicWidth() / Math.max(1, inSampleSize));
        int height = Math.max(1, drawable.getIntrinsicHeight() / Math.max(1, inSampleSize));
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The whole bitmap with its corners rounded by radius. */
    public static Bitmap drawBitmapRoundRect(Bitmap bitmap, float radius) {
        return drawBitmapRoundRect(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig(), radius);
    }

    /** The part left..right x top..bottom of bitmap, in a new bitmap of config, with corners rounded by radius. */
    public static Bitmap drawBitmapRoundRect(Bitmap bitmap, int left, int top, int right, int bottom,
                                             Bitmap.Config config, float radius) {
        int width = right - left;
        int height = bottom - top;
        Bitmap output = Bitmap.createBitmap(width, height, config == null ? Bitmap.Config.ARGB_8888 : config);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.setTranslate(-left, -top);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setShader(shader);
        new Canvas(output).drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        return output;
    }

    /**
     * Blurs a mutable bitmap in place (three box-blur passes each way, which approximate a Gaussian
     * of that radius) and returns it.
     */
    public static Bitmap drawBitmapGaussianBlur(Context context, Bitmap bitmap, float radius) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int boxRadius = Math.max(1, Math.round(radius / 3f));
        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, width, height, boxRadius, true);
            boxBlur(buffer, pixels, width, height, boxRadius, false);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /** One box-blur pass along rows (horizontal) or columns, from src into dst. */
    private static void boxBlur(int[] src, int[] dst, int width, int height, int r, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int step = horizontal ? 1 : width;
        int window = r * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * width : line;
            int a = 0, red = 0, green = 0, blue = 0;
            for (int i = -r; i <= r; i++) {
                int p = src[start + clamp(i, length) * step];
                a += p >>> 24; red += (p >> 16) & 0xff; green += (p >> 8) & 0xff; blue += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                dst[start + i * step] = ((a / window) << 24) | ((red / window) << 16) | ((green / window) << 8) | (blue / window);
                int out = src[start + clamp(i - r, length) * step];
                int in = src[start + clamp(i + r + 1, length) * step];
                a += (in >>> 24) - (out >>> 24);
                red += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                green += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                blue += (in & 0xff) - (out & 0xff);
            }
        }
    }

    private static int clamp(int index, int length) {
        return index < 0 ? 0 : (index >= length ? length - 1 : index);
    }

    /**
     * Downloads the image at url on a background thread, decodes it at the smallest power-of-two
     * reduction that keeps both sides at least size pixels, and reports to listener on the main
     * thread with status LOAD_REMOTE, or LOAD_FAILED and a null bitmap.
     */
    public static void getImageAsyncRemoteOnly(Context context, final String url, final int size,
                                               final OnLoadImageListener listener) {
        LOADER.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = TextUtils.isEmpty(url) ? null : loadRemote(url, size);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onLoadImageComplete(bitmap == null ? LOAD_FAILED : LOAD_REMOTE, url, bitmap);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap loadRemote(String url, int size) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            byte[] data = out.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int sample = 1;
            while (size > 0 && options.outWidth / (sample * 2) >= size && options.outHeight / (sample * 2) >= size) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception e) {
            if (sPrintLoadStreamException) {
                e.printStackTrace();
            }
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
