/*
 * Loads the list of Commons notices for one category, prefecture and city, and shows them as a
 * single section of tappable rows. The constructor starts fetch, which shows the fragment's
 * indicator and downloads the index on a worker thread. fetchSuccess parses the JSON on that
 * thread and posts hideIndicator and reloadData to the handler, so the list changes only on the UI
 * thread. An empty result becomes one placeholder row, and tapping a real row pushes a
 * CommonsDetailFragment onto the parent container with the selected notice.
 */
package jp.minodex.guide.list.adapter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.json.commons.Commons;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.disaster.otsu.R;
import jp.minodex.guide.fragment.CommonsDetailFragment;
import jp.minodex.guide.fragment.CommonsMoreFragment;
import jp.minodex.guide.list.item.CommonsMoreItem;

public class CommonsMoreAdapter  extends CoreAdapter {
    /**
     * Remains null until a download parses successfully; generateDataSource relies on it.
     */
    private Commons[] moreResponse;
    private String category;
    private String prefecture;
    private String city;

    public CommonsMoreAdapter(Fragment fragment) {
        super(fragment);
    }

    /**
     * Fetching begins immediately, so the fragment must already be a CommonsMoreFragment that can
     * present its indicator.
     */
    public CommonsMoreAdapter(Fragment fragment, String category, String prefecture, String city) {
        this(fragment);
        this.category = category;
        this.prefecture = prefecture;
        this.city = city;
        fetch();
    }

    private void fetch() {
        // If any of the three query values is missing, no request is made and the indicator is
        // never shown.
        if (category == null || prefecture == null || city == null) {
            return;
        }
        ((CommonsMoreFragment)fragment).presentIndicator();

        try {
            // Always asks for the first page of the index; this adapter has no next-page handling.
            final String URLString = URLStringFactory.URLStringForCommonsIndex(category, prefecture, city, 1);
            if (URLString == null) {
                fetchFailure(new Exception("URLString is null."));
                return;
            }
            Log.e(AppUtil.getTag(), URLString);
            // The HTTP call runs off the UI thread; both the success and failure paths are entered
            // from this worker thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String jsonString = HttpClient.getString(URLString);
                        fetchSuccess(jsonString);
                    } catch (Exception e) {
                        fetchFailure(e);
                    }
                }
            }).start();
        } catch (Exception e) {
            fetchFailure(e);
        }
    }

    private void fetchSuccess(String JSONString) {
        try{
            // The parse happens on the worker thread, and only the UI updates are posted through
            // the handler.
            moreResponse = new Gson().fromJson(JSONString, Commons[].class);
            handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((CommonsMoreFragment)fragment).hideIndicator();
                        reloadData();
                    }
            });

        } catch (Exception e) {
            fetchFailure(e);
        }
    }

    public void reloadData() {
        generateDataSource();
        notifyDataSetChanged();
    }

    /**
     * If moreResponse is still null, the length check throws, the exception is caught, and the
     * list stays empty after the clear.
     */
    private void generateDataSource() {
        dataSource.clear();
        try {
            // An empty array produces one CommonsMoreItem with no Commons attached, which
            // getAmazingView renders as the "no data" row.
            if (moreResponse.length == 0) {
                List<Object> rows = new ArrayList<Object>();
                    CommonsMoreItem moreItem = new CommonsMoreItem();
                    rows.add(moreItem);
                Pair<String, List<Object>> section =
                        new Pair<String, List<Object>>("null", rows);
                dataSource.add(section);
                return;

            }
            List<Object> rows = new ArrayList<Object>();
            for (Commons more:moreResponse) {
                CommonsMoreItem moreItem = new CommonsMoreItem();
                moreItem.setCommons(more);
                rows.add(moreItem);
            }

            Pair<String, List<Object>> section =
                    new Pair<String, List<Object>>("null", rows);
            dataSource.add(section);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void configurePinnedHeader(View headerView, final int firstVisibleSection, int alpha) {
        final TextView header = (TextView) headerView;
        headerView.setBackgroundColor(Color.TRANSPARENT);
        header.setTextColor(Color.TRANSPARENT);
    }

    @Override
    public View getAmazingView(final int sectionNumber, View convertView, ViewGroup parent) {
        final CommonsMoreItem item = (CommonsMoreItem) this.getItem(sectionNumber);

        if (convertView == null) {
            convertView = fragment.getActivity().getLayoutInflater().inflate(R.layout.table_cell_view_orange, null);
        }
        // Every style and visibility value is set again on each bind, because a recycled view may
        // have been a placeholder row with hidden views.
        convertView.findViewById(R.id.content_view)
                .setBackgroundColor(fragment.getResources().getColor(R.color.white));
        {
            TextView title = (TextView) convertView.findViewById(android.support.v4.R.id.title);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setTextSize(16f);
            title.setGravity(Gravity.LEFT);
            title.setVisibility(View.VISIBLE);
            TextView description = (TextView) convertView.findViewById(R.id.description);
            description.setTypeface(Typeface.DEFAULT);
            description.setTextSize(14f);
            description.setGravity(Gravity.LEFT);
            description.setVisibility(View.VISIBLE);

            ImageView accessoryDisclosureIndicator =
                    (ImageView) convertView.findViewById(R.id.accessory_disclosure_indicator);
            accessoryDisclosureIndicator.setVisibility(View.VISIBLE);
            if (item != null) {
                if (item.getCommons() != null) {
                    title.setText(item.getCommons().getPn_title());
                    description.setText(item.getCommons().getPn_body());
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedAtPosition((int) v.getTag());
                        }
                    });
                } else {
                    title.setText(this.fragment.getString(R.string.commons_no_data_title));
                    description.setVisibility(View.GONE);
                    accessoryDisclosureIndicator.setVisibility(View.GONE);
                    convertView.setOnClickListener(null);
                }
            }
            // The tag carries the row position that the click listener passes to
            // selectedAtPosition.
            convertView.setTag(sectionNumber);
        }
        return convertView;
    }

    /**
     * Only rows that hold a Commons have a listener, so item.getCommons() is non-null here in
     * practice.
     */
    private void selectedAtPosition(int sectionNumber) {
        final CommonsMoreItem item = (CommonsMoreItem) this.getItem(sectionNumber);
        Bundle bundle = new Bundle();
        bundle.putString("prefecture", this.prefecture);
        bundle.putString("city", this.city);
        bundle.putParcelable("commons", item.getCommons());
        bundle.putString("navigation_back_text",
                ((CommonsMoreFragment)this.fragment).getNavigationTitleText());
        // The parent fragment must be a BaseContainerFragment; the new detail screen is pushed
        // with the flag set to true.
        CommonsDetailFragment fragment = new CommonsDetailFragment();
        fragment.setArguments(bundle);
        ((BaseContainerFragment) (this.fragment.getParentFragment())).pushFragment(fragment, true);
    }
}
