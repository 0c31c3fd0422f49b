package com.pelrerel.cast.paging;

import android.os.Build;

/**
 * Contains helper fields to check which SDK level is being run on.
 * <p>
 * For example, to check if at least Android Lollipop is being run on:
 * <pre>
 * if (SdkLevel.isLollipop) ...
 * </pre>
 */
public class SdkLevel {

    /**
     * Android Oreo.
     */
    public static final boolean isOreo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

    /**
     * Android Nougat.
     */
    public static final boolean isNougat = (isOreo || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);

    /**
     * Android Marshmallow.
     */
    public static final boolean isMarshmallow = (isNougat || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);

    /**
     * Android Lollipop.
     */
    public static final boolean isLollipop = (isMarshmallow || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);

    /**
     * Android KitKat.
     */
    public static final boolean isKitKat = (isLollipop || Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);

    /**
     * Android 4.3 Jelly Bean Mr2.
     */
    public static final boolean isJellyBeanMr2 = (isKitKat || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2);

    /**
     * Android 4.2 Jelly Bean Mr1.
     */
    public static final boolean isJellyBeanMr1 = (isJellyBeanMr2 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1);

    /**
     * Android 4.1 Jelly Bean.
     */
    public static final boolean isJellyBean = (isJellyBeanMr1 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);

    /**
     * Android 4.0 Ice Cream Sandwich.
     */
    public static final boolean isIceCreamSandwich = (isJellyBean || Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);

    /**
     * Android 3.2 Honeycomb Mr2.
     */
    public static final boolean isHoneycombMr2 = (isIceCreamSandwich || Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2);

    /**
     * Android 3.1 Honeycomb Mr1.
     */
    public static final boolean isHoneycombMr1 = (isHoneycombMr2 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1);

    /**
     * Android 3.0 Honeycomb.
     */
    public static final boolean isHoneycomb = (isHoneycombMr1 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
}
