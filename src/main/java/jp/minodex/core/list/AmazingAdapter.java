package jp.minodex.core.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * Adapter of an {@link AmazingListView}: rows in sections, a pinned header showing the section of
 * the top row, and page-by-page loading.
 *
 * Paging: {@link #getView} asks for page {@code page + 1} through {@link #onNextPageRequested(int)}
 * when the last row is shown, as long as the subclass has said that more pages may follow
 * ({@link #notifyMayHaveMorePages()}). A request is made once; the subclass answers it with
 * notifyMayHaveMorePages or {@link #notifyNoMorePages()} when the page has arrived, and keeps the
 * page counter with {@link #resetPage()} (back to the first page) and {@link #nextPage()}.
 */
public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer, AbsListView.OnScrollListener {

    public static final String TAG = AmazingAdapter.class.getSimpleName();

    public interface HasMorePagesListener {
        void noMorePages();
        void mayHaveMorePages();
    }

    public static final int PINNED_HEADER_GONE = 0;
    public static final int PINNED_HEADER_VISIBLE = 1;
    public static final int PINNED_HEADER_PUSHED_UP = 2;

    /** The first page number. */
    protected static final int INITIAL_PAGE = 1;

    /** The page loaded last. */
    protected int page = INITIAL_PAGE;

    /** Whether the next page is requested when the last row is shown. */
    protected boolean automaticNextPageLoading = false;

    private HasMorePagesListener hasMorePagesListener;

    public AmazingAdapter() {
        super();
    }

    void setHasMorePagesListener(HasMorePagesListener hasMorePagesListener) {
        this.hasMorePagesListener = hasMorePagesListener;
    }

    boolean isAutomaticNextPageLoading() {
        return automaticNextPageLoading;
    }

    public void resetPage() {
        this.page = INITIAL_PAGE;
    }

    public void nextPage() {
        this.page++;
    }

    /**
     * No more pages: the loading row is removed and no page is requested any more.
     */
    public void notifyNoMorePages() {
        this.automaticNextPageLoading = false;
        if (this.hasMorePagesListener != null) {
            this.hasMorePagesListener.noMorePages();
        }
    }

    /**
     * More pages may follow: the loading row is shown and the next page is requested when the last
     * row is shown.
     */
    public void notifyMayHaveMorePages() {
        this.automaticNextPageLoading = true;
        if (this.hasMorePagesListener != null) {
            this.hasMorePagesListener.mayHaveMorePages();
        }
    }

    /**
     * How the pinned header looks with the given row at the top: gone without rows, pushed up by
     * the next section's header on the last row of a section, otherwise visible.
     */
    public int getPinnedHeaderState(int position) {
        if (position < 0 || position >= getCount()) {
            return PINNED_HEADER_GONE;
        }

        int section = getSectionForPosition(position);
        int nextSectionPosition = getPositionForSection(section + 1);
        if (position == nextSectionPosition - 1) {
            return PINNED_HEADER_PUSHED_UP;
        }

        return PINNED_HEADER_VISIBLE;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (view instanceof AmazingListView) {
            ((AmazingListView) view).configureHeaderView(firstVisibleItem);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Builds the row with {@link #getAmazingView}, binds its section header (shown on the first row
     * of each section) and requests the next page on the last row when more may follow.
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = getAmazingView(position, convertView, parent);

        if (position == getCount() - 1 && this.automaticNextPageLoading) {
            // Cleared until the subclass reports the result of this request, so the same page is
            // not requested again while it loads.
            this.automaticNextPageLoading = false;
            onNextPageRequested(this.page + 1);
        }

        int section = getSectionForPosition(position);
        bindSectionHeader(view, position, getPositionForSection(section) == position);

        return view;
    }

    /**
     * Load the given page, then call notifyMayHaveMorePages or notifyNoMorePages.
     */
    protected abstract void onNextPageRequested(int page);

    /**
     * Show the section header in the row when displaySectionHeader is true, hide it otherwise.
     */
    protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

    /**
     * The row view, as getView of a plain adapter.
     */
    public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

    /**
     * Fill the pinned header for the section of the given row; alpha (0-255) fades it while it is
     * pushed up.
     */
    public abstract void configurePinnedHeader(View header, int position, int alpha);
}
