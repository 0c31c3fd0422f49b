package com.pelrerel.cast.paging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Screen size, view capture, bitmap scaling and time text helpers.
 */
public class BitmapScaler {

    private static DisplayMetrics screenMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    /**
     * Full screen width in pixels, in the current orientation.
     */
    public static int getWidth(Context context) {
        return screenMetrics(context).widthPixels;
    }

    public static int getHeight(Context context) {
        return screenMetrics(context).heightPixels;
    }

    /**
     * The longer side of the screen in pixels.
     */
    public static int getScreenSize(Context context) {
        DisplayMetrics metrics = screenMetrics(context);
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Draws the view at its laid-out size into a new bitmap (RGB_565 when asked, else ARGB_8888).
     * Returns null when the view has no size yet.
     */
    public static Bitmap captureView(View view, boolean rgb565) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                rgb565 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Returns a new bitmap of exactly width x height; the source is left as it is.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Time in ms as local "yyyy-MM-dd HH:mm"; 0 or less gives "".
     */
    public static String formatTime(long timeMs) {
        if (timeMs <= 0) {
            return "";
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(timeMs));
    }
}
