/*
 * Ends one feed cycle: when the cross-dissolve-out animation finishes, it follows the timer task
 * back to its HomeFragment and calls standbyContent().
 */
package jp.minodex.guide.fragment;

import android.view.animation.Animation;

class CrossDissolveListener implements Animation.AnimationListener {

    final FeedTimerTask timerTask;
    CrossDissolveListener(FeedTimerTask timerTask) {
        super();
        this.timerTask = timerTask;
    }

    public void onAnimationStart(Animation animation) {}

    public void onAnimationRepeat(Animation animation) {}

    public void onAnimationEnd(Animation animation) {
        timerTask.animationListener.homeFragment.standbyContent();
    }

}
