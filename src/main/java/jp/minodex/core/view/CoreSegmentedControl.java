/*
 * Styles the buttons of a radio group as a segmented control with joined segments.
 * updateBackground picks edge, middle or single-segment shapes from each child's position and the
 * group's orientation. It also overlaps neighbours by one dp and gives each button tint-coloured
 * state-list backgrounds and text colours. It runs once after XML inflation and again on every
 * tint change, so children added in code need an explicit call.
 */
package jp.minodex.core.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import jp.minodex.core.application.AppUtil;
import jp.minodex.disaster.otsu.R;

public class CoreSegmentedControl extends RadioGroup {

	private int mCheckedTextColor = Color.WHITE;
	private Resources resources = getResources();
	private int mTintColor = resources.getColor(R.color.blue);

	/**
	 * One density-independent pixel converted to pixels; used both for the overlap margin and for
	 * the width of the unchecked outline.
	 */
	private int oneDP = (int) TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, 1, this.resources.getDisplayMetrics());

	public CoreSegmentedControl(Context context) {
		super(context);
	}

	public CoreSegmentedControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		updateBackground();
	}

	public void setTintColor( int tintColor ){
		this.mTintColor = tintColor;
		this.updateBackground();
	}
	public void setTintColor( int tintColor,int checkedTextColor ){
		this.mTintColor = tintColor;
		this.mCheckedTextColor = checkedTextColor;
		this.updateBackground();
	}

	public void updateBackground() {
		int count = super.getChildCount();
		if (count > 1) {
			// first
			View child = getChildAt(0);
			RadioGroup.LayoutParams params = (RadioGroup.LayoutParams) child.getLayoutParams();
			// The new params copy only width, height and weight, so any other margins set on the
			// child are dropped. The negative trailing margin pulls the next segment over this
			// one's border, so adjacent outlines form a single line.
			LayoutParams newParams = new LayoutParams(params.width, params.height, params.weight);
			if (this.getOrientation() == LinearLayout.HORIZONTAL) {
				newParams.setMargins(0, 0, -oneDP, 0);
			}else{
				newParams.setMargins(0, 0, 0, -oneDP);
			}
			child.setLayoutParams(newParams);

			if (this.getOrientation() == LinearLayout.HORIZONTAL) {
				updateBackground(getChildAt(0),
						R.drawable.radio_checked_left, R.drawable.radio_unchecked_left);
			}else{
				updateBackground(getChildAt(0),
						R.drawable.radio_checked_top, R.drawable.radio_unchecked_top);
			}

			// middle
			for (int i = 1; i < count - 1; i++) {
				if (this.getOrientation() == LinearLayout.HORIZONTAL) {
					updateBackground(getChildAt(i),
							R.drawable.radio_checked_middle, R.drawable.radio_unchecked_middle);
				}else{
					updateBackground(getChildAt(i),
							R.drawable.radio_checked_middle, R.drawable.radio_unchecked_middle_vertical);
				}
				child = getChildAt(i);
				params = (RadioGroup.LayoutParams) child.getLayoutParams();
				newParams = new LayoutParams(params.width, params.height, params.weight);

				if (this.getOrientation() == LinearLayout.HORIZONTAL) {
					newParams.setMargins(0, 0, -oneDP, 0);
				}else{
					newParams.setMargins(0, 0, 0, -oneDP);
				}
				child.setLayoutParams(newParams);
			}

			// last
			if (this.getOrientation() == LinearLayout.HORIZONTAL) {
				// Example: three horizontal children get left, middle and right shapes; the last
				// child keeps its own params, so only the first two overlap their neighbour.
				updateBackground(getChildAt(count - 1),
						R.drawable.radio_checked_right, R.drawable.radio_unchecked_right);
			}else{
				updateBackground(getChildAt(count - 1),
						R.drawable.radio_checked_bottom, R.drawable.radio_unchecked_bottom);
			}
		} else if (count == 1) {
			updateBackground(getChildAt(0), R.drawable.radio_checked_default,
					R.drawable.radio_unchecked_default);
		}
	}

	private void updateBackground(View child, int resIdChecked, int resIdUnChecked) {
		// A child may be a FrameLayout wrapping the button, in which case only its first child is
		// styled, and a non-button there is logged and skipped. Any other child must itself be a
		// Button, or the cast below throws.
		if (child instanceof FrameLayout) {
			View button = ((FrameLayout) child).getChildAt(0);
			if (!(button instanceof Button)) {
				Log.e(AppUtil.getTag(), child.getClass().toString());
				return;
			}
			child = button;
		}
		Log.e(AppUtil.getTag(), child.getClass().toString());
		// States are matched in order, so a pressed button shows gray text. Otherwise unchecked
		// text uses the tint, and checked text uses mCheckedTextColor, white by default.
		ColorStateList colorStateList = new ColorStateList(new int[][]{
				new int[]{android.R.attr.state_pressed},
				new int[]{-android.R.attr.state_pressed, -android.R.attr.state_checked},
				new int[]{-android.R.attr.state_pressed, android.R.attr.state_checked},
		}, new int[]{Color.GRAY, mTintColor, mCheckedTextColor});
		((Button) child).setTextColor(colorStateList);

		// mutate gives each segment its own drawable state, so recolouring one leaves other uses
		// of the resource alone. The casts need both resources to be shape drawables: checked ones
		// are filled with the tint, and unchecked ones get a one-dp tint outline.
		Drawable drawableChecked = resources.getDrawable(resIdChecked).mutate();
		Drawable drawableUnChecked = resources.getDrawable(resIdUnChecked).mutate();
		((GradientDrawable) drawableChecked).setColor(mTintColor);
		((GradientDrawable) drawableUnChecked).setStroke(oneDP, mTintColor);
		StateListDrawable stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(new int[]{-android.R.attr.state_checked },
				drawableUnChecked);
		stateListDrawable.addState(new int[]{android.R.attr.state_checked }, drawableChecked);
		child.setBackgroundDrawable(stateListDrawable);
	}
}
