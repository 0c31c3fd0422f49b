/*
 * Holds the ad app id and ad unit ids as static strings, plus a singleton made on first request.
 * Building that singleton initializes the mobile ads SDK with `appId`, so the ids must be set
 * before the first `getInstance` call.
 */
package com.pelrerel.cast.ads;

import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class AdManager {

    private static AdManager instance = null;
    private Context context;
    public static String appId = "YOUR_ADMOB_APP_ID";
    public static String interstitialAdUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    public static String rewardedAdUnitId = "YOUR_REWARDED_AD_UNIT_ID";
    public static String nativeAdUnitId = "YOUR_NATIVE_AD_UNIT_ID";
    public static String bannerAdUnitId = "YOUR_BANNER_AD_UNIT_ID";
    public static String popupAdUnitId = "YOUR_BANNER_AD_UNIT_ID";

    public AdManager(Context context){
        this.context = context;
        MobileAds.initialize(context,appId);
    }

    /**
     * Destroys the banners the container holds and empties it, so none keeps loading once its
     * place is reused.
     */
    public static void destroyBanners(ViewGroup container){
        // Only `AdView` children are destroyed; other children are just removed by
        // `removeAllViews`.
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof AdView) {
                ((AdView) container.getChildAt(i)).destroy();
            }
        }
        container.removeAllViews();
    }

    /**
     * The first caller's context is kept and later contexts are ignored. There is no locking, so
     * the check-then-create assumes calls come from one thread.
     */
    public static AdManager getInstance(Context context){
        if(instance == null){
            instance = new AdManager(context);
        }
        return instance;
    }
}
