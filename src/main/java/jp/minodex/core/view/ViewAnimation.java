/*
 * Static helpers that play cross-dissolve animations on a view from animation resources, and
 * cancel whatever animation a view is running.
 */
package jp.minodex.core.view;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import jp.minodex.disaster.otsu.R;

public class ViewAnimation {

	// Reports only the start and the end of an animation; repeats are ignored.
	public static abstract class AnimationCallback implements Animation.AnimationListener {
		public abstract void onStart();
		public abstract void onFinish();
		public void onAnimationStart(Animation animation) { onStart(); }
		public void onAnimationEnd(Animation animation) { onFinish(); }
		public void onAnimationRepeat(Animation animation) {}
	}

	public static void cancel( View view ){
		// Acts only on the animation attached to this view; a view without one is left untouched.
		Animation animation = view.getAnimation();
		if( null != animation ) {
			animation.cancel();
		}
	}

	/**
	 * Each call loads a new Animation instance, so the listener applies to this run only, and
	 * startAnimation replaces any animation already on the view.
	 */
	public static void transitionCrossDissolveIn(Context context, View view,
			Animation.AnimationListener listener) {
		// アニメーションをセット
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.transition_cross_dissolve_in);
		animation.setAnimationListener(listener);
		view.startAnimation(animation);
	}

	public static void transitionCrossDissolveOut(Context context, View view,
			Animation.AnimationListener listener) {
		// アニメーションをセット
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.transition_cross_dissolve_out);
		animation.setAnimationListener(listener);
		view.startAnimation(animation);
	}
}
