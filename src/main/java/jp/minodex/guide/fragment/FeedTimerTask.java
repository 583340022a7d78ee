/*
 * Timer callback that hands the feed step to the fragment's handler, then fades the cell out with
 * a CrossDissolveListener that calls standbyContent() when the fade ends.
 */
package jp.minodex.guide.fragment;

import java.util.TimerTask;

import jp.minodex.core.view.ViewAnimation;

class FeedTimerTask extends TimerTask {

    final FeedAnimationListener animationListener;
    FeedTimerTask(FeedAnimationListener animationListener) {
        super();
        this.animationListener = animationListener;
    }

    @Override
    public void run() {
        animationListener.homeFragment.handler.post(() -> {
            // Skips the animation once the fragment has no activity.
            if (animationListener.homeFragment.getActivity() == null) {
                return;
            }
            ViewAnimation.transitionCrossDissolveOut(animationListener.homeFragment.getActivity(), animationListener.cell, new CrossDissolveListener(this));
        });
    }

}
