/*
 * Shows a frame-by-frame spinner as this image view's background and keeps the view hidden until
 * started. The XML constructors read a boolean style attribute at index 0 and start the animation
 * at once when it is true. start restarts a running animation and shows the view; stop halts it
 * and hides the view.
 */
package jp.minodex.core.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import jp.minodex.disaster.otsu.R;

public class ActivityIndicatorView extends ImageView {

	public ActivityIndicatorView(Context context) {
		super(context);
		this.setVisibility(GONE);
		this.setBackgroundResource(R.drawable.activity_indicator);

	}

	public ActivityIndicatorView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ActivityIndicatorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setVisibility(GONE);
		this.setBackgroundResource(R.drawable.activity_indicator);

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ActivityIndicatorView,
				defStyle, 0);
		if (typedArray != null) {
			if (typedArray.getBoolean(0, false)) {
				start();
			}
			typedArray.recycle();
		}
	}

	public void start() {
		if( isValid() ){
			stop();
		}
		// The cast requires the activity_indicator resource to be an animation list; isValid
		// relies on the same cast.
		AnimationDrawable animationDrawable = ((AnimationDrawable) this.getBackground());
		animationDrawable.start();
		this.setVisibility(VISIBLE);
	}

	public void stop() {
		if( isValid() ){
			((AnimationDrawable) this.getBackground()).stop();
			this.clearAnimation();
		}
		this.setVisibility(GONE);
	}

	public boolean isValid(){
		return ((AnimationDrawable) this.getBackground()).isRunning();
	}
}
