/*
 * Gives the straight-line distance between the first two pointers; the event needs at least two.
 */
package com.ralsavik.paintview.utils;

import android.view.MotionEvent;

public class TouchUtils {

	public static float pointerDistance(MotionEvent event) {
		float deltaX = (event.getX(0) - event.getX(1));
		float deltaY = (event.getY(0) - event.getY(1));
		return (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
	}
}
