package jp.minodex.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView of the place screen, whose content starts with the street view panorama. Touches that
 * begin on the panorama are left to it, so it can be dragged round without the screen scrolling;
 * the rest of the content scrolls as usual.
 */
public class PlaceScrollView extends ScrollView {

	/** パノラマの高さ(px)。null はパノラマなし */
	private Integer panoramaViewHeight;

	public PlaceScrollView(Context context) {
		super(context);
	}

	public PlaceScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PlaceScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @param height height of the panorama at the top of the content in px, or null when there is
	 *               none
	 */
	public void setPanoramaViewHeight(Integer height) {
		this.panoramaViewHeight = height;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// ev.getY() is relative to the visible area, so the scrolled amount is added to get the
		// position in the content.
		if (this.panoramaViewHeight != null && event.getY() + this.getScrollY() < this.panoramaViewHeight) {
			return false;
		}
		return super.onInterceptTouchEvent(event);
	}
}
