package jp.minodex.core.view;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates the layout height of a view from one value to another. The animation may be started on
 * any view that is drawn while it runs (for example the screen's root); only the target's height
 * changes, and the target keeps the final height afterwards.
 */
public class ViewHeightAnimation extends Animation {

	private final View view;
	private final int fromHeight;
	private final int toHeight;

	public ViewHeightAnimation(View view, int fromHeight, int toHeight) {
		this.view = view;
		this.fromHeight = fromHeight;
		this.toHeight = toHeight;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		this.view.getLayoutParams().height = (int) (this.fromHeight + (this.toHeight - this.fromHeight) * interpolatedTime);
		this.view.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
