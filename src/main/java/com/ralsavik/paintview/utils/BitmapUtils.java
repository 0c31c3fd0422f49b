/*
 * Helpers for placing a bitmap in a view. `scaleToFit` returns a new bitmap scaled evenly to fit a
 * box, and `centerInView` writes a centering translation into the caller's matrix.
 */
package com.ralsavik.paintview.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapUtils {

	public static Bitmap scaleToFit(Bitmap bitmap, int destWidth, int destHeight) {
		int srcWidth = bitmap.getWidth();
		int srcHeight = bitmap.getHeight();
		float scaleX = (float) destWidth / srcWidth;
		float scaleY = (float) destHeight / srcHeight;
		// Takes the smaller factor so both sides fit and the aspect ratio holds. For 200x100 into
		// 100x100, the factors are 0.5 and 1.0, so 0.5 is used and the result is 100x50.
		float scale = (scaleX > scaleY ? scaleY : scaleX);
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		return Bitmap.createBitmap(bitmap, 0, 0, srcWidth, srcHeight, matrix, true);
	}
	
	public static void centerInView(Bitmap bitmap, int viewWidth, int viewHeight, Matrix matrix) {
		// Integer division happens before conversion to float, so odd gaps round toward zero; a
		// gap of 51 gives 25.
		float deltaX = (viewWidth - bitmap.getWidth()) / 2;
		float deltaY = (viewHeight - bitmap.getHeight()) / 2;
		// Only axes where the bitmap is smaller get an offset; if the bitmap is at least the
		// view's size on both axes, the matrix is left untouched.
		if (bitmap.getWidth() < viewWidth && bitmap.getHeight() < viewHeight) {
			matrix.setTranslate(deltaX, deltaY);
		} else if (bitmap.getWidth() < viewWidth) {
			matrix.setTranslate(deltaX, 0);
		} else if (bitmap.getHeight() < viewHeight) {
			matrix.setTranslate(0, deltaY);
		}
	}
}
