/*
 * Full-screen host for the WebView that InitAdsTask prepared. onCreate adds AdManager.adWebView to
 * ad_container and registers the activity in AdManager. The close button is configured from the
 * intent extras, and a countdown starts. countDown ticks once a second on the activity's Handler.
 * onDestroy cancels pending ticks, detaches the WebView from its parent and clears adReady, so the
 * same WebView can be attached elsewhere later.
 */
package net.privavel.satplus;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ads.AdManager;

/**
 * Shows the house ad that InitAdsTask loaded into AdManager.adWebView. Extras: "back_disable"
 * ignores back, "close_button" shows a close control, and "reverse_timer" counts down the seconds
 * before that control closes the ad.
 */
public class AdActivity extends AppCompatActivity {

    public TextView closeButton;
    public int secondsLeft;
    public Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes this instance reachable from other code through the static field. onDestroy does
        // not clear it.
        AdManager.adActivity = this;
        setContentView(R.layout.activity_ad);
        ((FrameLayout) findViewById(R.id.ad_container)).addView(AdManager.adWebView, 0);

        closeButton = findViewById(R.id.close_bt);
        // The button is only shown when "close_button" is true. With it hidden, back (unless
        // disabled) is the only way out.
        closeButton.setVisibility(getIntent().getBooleanExtra("close_button", false) ? View.VISIBLE : View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps during the countdown are ignored. Closing works only once secondsLeft has
                // reached 0.
                if (secondsLeft <= 0) {
                    finish();
                }
            }
        });
        // A missing extra gives 0, so the close label shows at once and no tick is posted.
        secondsLeft = getIntent().getIntExtra("reverse_timer", 0);
        countDown();
    }

    /**
     * Shows the remaining seconds, or the fixed close label once at 0, and schedules itself every
     * second while time is left. Starting at 3, it shows "3", "2" and "1", then the label after 3
     * s, and stops posting.
     */
    public void countDown() {
        closeButton.setText(secondsLeft > 0 ? String.valueOf(secondsLeft) : "بستن");
        if (secondsLeft > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    secondsLeft--;
                    countDown();
                }
            }, 1000L);
        }
    }

    @Override
    public void onBackPressed() {
        if (!getIntent().getBooleanExtra("back_disable", false)) {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending tick, so no runnable runs against the destroyed activity.
        handler.removeCallbacksAndMessages(null);
        // The WebView is let go and the next trigger loads a new ad.
        ((ViewGroup) AdManager.adWebView.getParent()).removeView(AdManager.adWebView);
        // With readiness cleared, this ad cannot be shown again until a new load finishes.
        AdManager.adReady = 0;
    }
}
