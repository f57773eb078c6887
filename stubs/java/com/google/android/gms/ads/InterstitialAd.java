/*
 * Stand-in for AdMob's InterstitialAd (an ad service, not rebuilt here): only the members the
 * app calls. No ad network is reached, so no ad is ever loaded and show() has nothing to show.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public boolean isLoaded() {
        // Always false here, unlike AdMob, where it turns true once an ad has loaded.
        return false;
    }

    public void show() {
    }
}
