// Stand-in for Play Services' AdRequest, written from the app's calls: an empty request.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    /**
     * Has no setters such as addKeyword, unlike Play Services' Builder.
     */
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
