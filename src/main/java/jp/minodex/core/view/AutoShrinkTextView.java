package jp.minodex.core.view;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text size until the text fits in one line of its width. The size set
 * in the layout (or by setTextSize) is the largest size used; it does not go below MIN_TEXT_SIZE sp.
 */
public class AutoShrinkTextView extends TextView {

	private static final float MIN_TEXT_SIZE = 8;

	/** 最大のテキストサイズ(px) */
	private float maxTextSize;

	/** 縮小中の setTextSize で maxTextSize を上書きしないためのフラグ */
	private boolean isShrinking;

	public AutoShrinkTextView(Context context) {
		super(context);
		this.maxTextSize = this.getTextSize();
	}

	public AutoShrinkTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.maxTextSize = this.getTextSize();
	}

	public AutoShrinkTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.maxTextSize = this.getTextSize();
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		if (!this.isShrinking) {
			this.maxTextSize = this.getTextSize();
			this.shrink(this.getWidth());
		}
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		if (width != oldWidth) {
			this.shrink(width);
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		this.shrink(this.getWidth());
	}

	/**
	 * Steps the size down by 1 px from maxTextSize until the text fits width minus the paddings.
	 * Does nothing before the view has a width (it runs again from onSizeChanged).
	 */
	private void shrink(int width) {
		int available = width - this.getCompoundPaddingLeft() - this.getCompoundPaddingRight();
		if (available <= 0 || this.maxTextSize <= 0) {
			return;
		}

		float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE, this.getResources().getDisplayMetrics());
		String text = this.getText().toString();
		TextPaint paint = new TextPaint(this.getPaint());

		float floor = Math.min(minSize, this.maxTextSize);
		float size = this.maxTextSize;
		paint.setTextSize(size);
		while (size > floor && paint.measureText(text) > available) {
			size = Math.max(size - 1, floor);
			paint.setTextSize(size);
		}

		if (size != this.getTextSize()) {
			this.isShrinking = true;
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			this.isShrinking = false;
		}
	}
}
