package com.pridalio.supertoasts.style;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;

import com.pelrerel.cast.R;
import com.pridalio.supertoasts.SuperToast;

/**Default style of SuperToasts.*/
public class ToastStyle {

	public SuperToast.Animation animation = SuperToast.Animation.FADE;
	/**
	 * The argument is ignored, so icon always starts as chat_row_bg3.
	 */
	public int icon = getIconRes(2);
	public int gravity = Gravity.NO_GRAVITY;
	/**
	 * Both dimensions are MATCH_PARENT, so the toast fills its parent unless overridden.
	 */
	public int width = LayoutParams.MATCH_PARENT;
	public int height = LayoutParams.MATCH_PARENT;
	public int textColor = Color.LTGRAY;

	/** Always returns the same drawable, whatever swatch is passed in. */
	public static int getIconRes(int oldSwatch) {
		return R.drawable.chat_row_bg3;
	}

}
