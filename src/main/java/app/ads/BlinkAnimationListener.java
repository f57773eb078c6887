/*
 * Loops a view animation with a pause. Each time a run ends, the same animation is started again
 * on the same view 900 ms later, so it keeps blinking for as long as the listener stays attached.
 */
package app.ads;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;

public class BlinkAnimationListener implements Animation.AnimationListener {

    public View view;

    public BlinkAnimationListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(final Animation animation) {
        // Start again after 900 ms
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The Handler is bound to the looper of the thread that ends the animation, so the
                // restart runs on that same thread.
                view.startAnimation(animation);
            }
        }, 900L);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
