package jp.minodex.core.list;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView for an {@link AmazingAdapter}: keeps the header of the top row's section pinned above
 * the rows, and shows a loading row at the end while more pages may follow.
 */
public class AmazingListView extends ListView implements AmazingAdapter.HasMorePagesListener {

    private View listFooter;
    private boolean footerViewAttached = false;

    private View headerView;
    private boolean headerViewVisible;
    private int headerViewWidth;
    private int headerViewHeight;

    private AmazingAdapter adapter;

    public AmazingListView(Context context) {
        super(context);
    }

    public AmazingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AmazingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The view drawn over the top of the list for the section of the top row. It is not a child of
     * the list; the adapter fills it in configurePinnedHeader.
     */
    public void setPinnedHeaderView(View view) {
        this.headerView = view;

        // The pinned header replaces the top fading edge.
        if (this.headerView != null) {
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    /**
     * The row shown at the end of the list while more pages may follow.
     */
    public void setLoadingView(View listFooter) {
        this.listFooter = listFooter;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (this.headerView != null) {
            measureChild(this.headerView, widthMeasureSpec, heightMeasureSpec);
            this.headerViewWidth = this.headerView.getMeasuredWidth();
            this.headerViewHeight = this.headerView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (this.headerView != null) {
            this.headerView.layout(0, 0, this.headerViewWidth, this.headerViewHeight);
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    /**
     * Places and fills the pinned header for the given top row. On the last row of a section the
     * header is pushed up by that row's bottom edge and fades out.
     */
    public void configureHeaderView(int position) {
        if (this.headerView == null || this.adapter == null) {
            return;
        }

        switch (this.adapter.getPinnedHeaderState(position)) {
            case AmazingAdapter.PINNED_HEADER_GONE: {
                this.headerViewVisible = false;
                break;
            }

            case AmazingAdapter.PINNED_HEADER_VISIBLE: {
                this.adapter.configurePinnedHeader(this.headerView, position, 255);
                if (this.headerView.getTop() != 0) {
                    this.headerView.layout(0, 0, this.headerViewWidth, this.headerViewHeight);
                }
                this.headerViewVisible = true;
                break;
            }

            case AmazingAdapter.PINNED_HEADER_PUSHED_UP: {
                View firstView = getChildAt(0);
                if (firstView == null) {
                    break;
                }
                int bottom = firstView.getBottom();
                int headerHeight = this.headerView.getHeight();
                int y;
                int alpha;
                if (bottom < headerHeight) {
                    y = bottom - headerHeight;
                    alpha = 255 * (headerHeight + y) / headerHeight;
                } else {
                    y = 0;
                    alpha = 255;
                }
                this.adapter.configurePinnedHeader(this.headerView, position, alpha);
                if (this.headerView.getTop() != y) {
                    this.headerView.layout(0, y, this.headerViewWidth, this.headerViewHeight + y);
                }
                this.headerViewVisible = true;
                break;
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (this.headerViewVisible) {
            drawChild(canvas, this.headerView, getDrawingTime());
        }
    }

    /**
     * The adapter must be an {@link AmazingAdapter}; the list registers itself for its paging state
     * and the adapter for the scroll position.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        if (!(adapter instanceof AmazingAdapter)) {
            throw new IllegalArgumentException(AmazingListView.class.getSimpleName() + " must use adapter of type " + AmazingAdapter.class.getSimpleName());
        }

        if (this.adapter != null) {
            this.adapter.setHasMorePagesListener(null);
            setOnScrollListener(null);
        }

        this.adapter = (AmazingAdapter) adapter;
        this.adapter.setHasMorePagesListener(this);
        setOnScrollListener(this.adapter);

        super.setAdapter(adapter);

        // The adapter may have learnt its paging state before it was set here.
        if (this.adapter.isAutomaticNextPageLoading()) {
            mayHaveMorePages();
        } else {
            noMorePages();
        }
    }

    @Override
    public AmazingAdapter getAdapter() {
        return this.adapter;
    }

    @Override
    public void noMorePages() {
        if (this.listFooter != null && this.footerViewAttached) {
            removeFooterView(this.listFooter);
        }
        this.footerViewAttached = false;
    }

    @Override
    public void mayHaveMorePages() {
        if (this.listFooter != null && !this.footerViewAttached) {
            addFooterView(this.listFooter);
            this.footerViewAttached = true;
        }
    }
}
