// Stand-in for Play Services' MobileAds, written from the app's calls (AdManager): no ads are served.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String appId) {
    }
}
