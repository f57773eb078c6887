/*
 * Tracks the house ad's WebView through static flags in AdManager. A finished page sets adReady to
 * 1, and a load error sets it to 0 and keeps the error code. Every link the ad tries to open is
 * sent to an external app instead, and then reported as a click hit.
 */
package app.ads;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;

/**
 * Follows the house ad loaded by InitAdsTask: a finished page makes it ready, a load error
 * records its code, and a tapped link opens in its own app and is reported as a click.
 */
public class AdWebViewClient extends WebViewClient {

    public AdManager.InitAdsTask task;

    public AdWebViewClient(AdManager.InitAdsTask task) {
        this.task = task;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        AdManager.adReady = 1;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // An error always clears readiness, even if a page finished earlier, so AdActivity only
        // gets an ad whose last load succeeded.
        AdManager.adReady = 0;
        AdManager.interstitialErrorCode = errorCode;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            view.getContext().startActivity(intent);
            // The hit is sent only after startActivity returns. If currentAd has no int
            // "myads_id", the JSONException skips the hit, but the app has already opened.
            AdManager.sendClickHit(String.valueOf(AdManager.currentAd.getInt("myads_id")), "AdActivity", url, "interstitial");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returning true stops the WebView from loading the URL itself, so the ad page stays as it
        // was.
        return true;
    }
}
