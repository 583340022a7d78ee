/*
 * Schedules the next feed step when a cell's animation ends: any existing feedTimer on the
 * HomeFragment is cancelled and replaced, and a FeedTimerTask for this cell fires after
 * HomeFragment.FEED_DURATION.
 */
package jp.minodex.guide.fragment;

import android.view.View;
import android.view.animation.Animation;

import java.util.Timer;

class FeedAnimationListener implements Animation.AnimationListener {

    final HomeFragment homeFragment;
    final View cell;
    FeedAnimationListener(HomeFragment homeFragment, View cell) {
        super();
        this.homeFragment = homeFragment;
        this.cell = cell;
    }

    public void onAnimationStart(Animation animation) {}

    public void onAnimationRepeat(Animation animation) {}

    public void onAnimationEnd(Animation animation) {
        // Cancelling first keeps only one pending feed timer per fragment.
        if (homeFragment.feedTimer != null) {
            homeFragment.feedTimer.cancel();
        }
        homeFragment.feedTimer = new Timer();
        homeFragment.feedTimer.schedule(new FeedTimerTask(this), HomeFragment.FEED_DURATION);
    }

}
