package jp.minodex.core.view;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import jp.minodex.disaster.otsu.R;

public class ViewAnimation {

	/**
	 * Cancels only the animation currently attached to the view; does nothing if none is attached.
	 */
	public static void cancel( View view ){
		Animation animation = view.getAnimation();
		if( null != animation ) {
			animation.cancel();
		}
	}

	/**
	 * Loads a new animation on each call, so every view gets its own instance and listener.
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
