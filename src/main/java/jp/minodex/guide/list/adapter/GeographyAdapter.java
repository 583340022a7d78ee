/*
 * Drives a sectioned list of geography entries that it fetches as JSON from a base URL. The
 * constructor starts loading page 1. fetch and search download on a worker thread and post the
 * body through the inherited handler to fetchSuccess, which merges it into jsonObject, rebuilds
 * dataSource from its sections and refreshes the view. Later pages arrive through
 * onNextPageRequested. Tapping a row reads its position from the view tag and pushes either a map
 * screen or a deeper GeographyFragment onto the parent container.
 */
package jp.minodex.guide.list.adapter;

import android.os.Bundle;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.disaster.otsu.R;
import jp.minodex.guide.db.Geography;
import jp.minodex.guide.fragment.GeographyFragment;
import jp.minodex.guide.fragment.PlaceMapFragment;
import jp.minodex.guide.list.item.GeographyItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeographyAdapter extends CoreAdapter {
    /**
     * Base URL this adapter pages through; it is also the key for cached rows in the Geography
     * table.
     */
    private String baseURLString;

    public GeographyAdapter(GeographyFragment fragment, String URLstring) {
        super(fragment);

        this.baseURLString = URLstring;

        // Loading starts inside the constructor, so the fragment must already be able to show its
        // indicator when the adapter is created.
        fetch(1);
    }

    /**
     * Returns the cached response for baseURLString parsed as JSON, or null when no row matches;
     * malformed cached text raises JSONException to the caller.
     */
    private JSONObject loadFromDB() throws JSONException {
        List<Geography> items = new Select().from(Geography.class).where("URL = ?", this.baseURLString).limit(1).execute();
        if (items.size() == 0) return null;

        Geography s = items.get(0);
        JSONObject tmpJSONObject = new JSONObject(s.result);
        return tmpJSONObject;
    }

    private void saveToDB() throws JSONException {
        // Responses whose responseType is shelterList are not cached; any other response
        // overwrites the row for this URL or creates a new one.
        if (this.jsonObject.getString("responseType").equals("shelterList")) return;

        List<Geography> items = new Select().from(Geography.class).where("URL = ?", this.baseURLString).limit(1).execute();
        Geography s;
        if (items.size() == 0) {
            s = new Geography();
        } else {
            s = items.get(0);
        }

        s.URL = this.baseURLString;
        s.result = this.jsonObject.toString();

        s.save();
    }

    private void increaseInternalPageOfJSONPage() throws JSONException {
        // Rewinds the inherited page counter, then advances it once per unit of the response's
        // page value: a page of 3 gives three nextPage calls, and a missing key leaves the counter
        // reset.
        this.resetPage();
        if (!jsonObject.has("page")) return;

        int count = jsonObject.getInt("page");
        for (int i = 0; i < count; i++) {
            this.nextPage();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // 配列の生成
    ///////////////////////////////////////////////////////////////////////////////
    private void fetch(int page) {
        ((GeographyFragment) this.fragment).presentIndicator();
        final GeographyAdapter self = this;
        Thread th = new Thread(() -> {
            try {
                String url_string = URLStringFactory.URLStringForPage(self.baseURLString, page);

                // Page 1 rewinds the inherited page counter and any other page advances it by one,
                // so the counter follows the requests in order.
                if (page == 1) {
                    self.resetPage();
                } else {
                    self.nextPage();
                }

                String response_string;

                Log.e(AppUtil.getTag(), url_string);

                // HttpClient.getString blocks, which is why this runs off the UI thread; the body
                // is posted through handler so fetchSuccess touches jsonObject and views on the UI
                // thread.
                response_string = HttpClient.getString(url_string);
                self.handler.post(() -> self.fetchSuccess(response_string));
            } catch (Exception e) {
                Log.e(AppUtil.getTag(), "Exception occured.", e);

                // The failure path calls fetchFailure directly on the worker thread, not through
                // handler.
                self.fetchFailure(e);
            }
        });
        th.start();
    }

    public void search(String query) {
        // A search needs the fragment's current item with a nonzero id; otherwise the call returns
        // without sending a request.
        if (((GeographyFragment) this.fragment).getItem() == null ||
                ((GeographyFragment) this.fragment).getItem().getId() == 0) {
            return;
        }

        // The query, the item id and the shelter subtype id together form the search URL.
        final String url_string = URLStringFactory.URLStringForGeography(query, ((GeographyFragment) this.fragment).getItem().getId(), ((GeographyFragment) this.fragment).getItem().getShelterSubTypeId());

        final GeographyAdapter self = this;
        Thread th = new Thread(() -> {
            try {
                String response_string;
                response_string = HttpClient.getString(url_string);
                self.handler.post(() -> {
                    // jsonObject is cleared on the UI thread just before fetchSuccess, so
                    // mergeResponse receives no earlier response to combine with.
                    self.jsonObject = null;
                    self.fetchSuccess(response_string);
                });
            } catch (Exception e) {
                Log.e(AppUtil.getTag(), "Exception occured.", e);

                self.fetchFailure(e);
            }
        });
        th.start();
    }

    /**
     * Callers post this through handler, so the merge and the view work run on the UI thread. A
     * merge failure is routed to fetchFailure, and the view is left as it was.
     */
    private void fetchSuccess(String response_string) {
        try {
            jsonObject = this.mergeResponse(response_string);

            GeographyAdapter self = this;
            ((GeographyFragment) self.fragment).hideIndicator();

            // Whether the search bar appears depends on the merged responseType, so this must come
            // after the merge.
            self.presentSearchBarIfNeeded();

            // dataSource is rebuilt before notifyDataSetChanged so the view reads the new rows.
            self.generateDataSource();
            self.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e(AppUtil.getTag(), "Exception occured.", e);
            fetchFailure(e);
        }
    }

    private void generateDataSource() {
        try {
            // Each entry of sections becomes one Pair of its title and a list of GeographyItem; a
            // result that lacks a key leaves that field at GeographyItem's default.
            dataSource.clear();

            JSONArray sections = jsonObject.getJSONArray("sections");
            for (int i = 0; i < sections.length(); i++) {
                JSONObject section = (JSONObject) sections.get(i);
                String title = section.getString("title");

                JSONArray results = section.getJSONArray("results");

                List<GeographyItem> result_entries = new ArrayList<>();
                for (int j = 0; j < results.length(); j++) {
                    JSONObject result = (JSONObject) results.get(j);

                    GeographyItem item = new GeographyItem();
                    if (result.has("id")) {
                        item.setId(result.getInt("id"));
                    }
                    if (result.has("title")) {
                        item.setTitle(result.getString("title"));
                    }
                    if (result.has("href")) {
                        item.setHref(result.getString("href"));
                    }
                    if (result.has("type")) {
                        item.setType(result.getString("type"));
                    }
                    if (result.has("shelter_sub_type_id")) {
                        item.setShelterSubTypeId(result.getInt("shelter_sub_type_id"));
                    }
                    if (result.has("providingStatus")) {
                        item.setProvidingStatus(result.getString("providingStatus"));
                    }
                    result_entries.add(item);
                }

                Pair pair = new Pair(title, result_entries);
                dataSource.add(pair);
            }
        } catch (JSONException e) {
            // A JSONException stops the build here; sections added before it stay in dataSource
            // and the remaining sections are dropped.
            Log.e(AppUtil.getTag(), "Exception occured.", e);
        }
    }

    private void presentSearchBarIfNeeded() {
        try {
            // Only a shelterList response shows the search bar; a missing responseType is logged
            // and the bar is left as it is.
            if (this.jsonObject.getString("responseType").equals("shelterList")) {
                ((GeographyFragment) this.fragment).presentSearchBar();
            }
        } catch (Exception e) {
            Log.e(AppUtil.getTag(), "Exception occured.", e);
        }
    }

    /**
     * Called with the page number to load next and delegated to fetch, which advances the page
     * counter for any page other than 1.
     */
    protected void onNextPageRequested(int page) {
        this.fetch(page);
    }

    //////////////////////////////////////////////////////////////////////////////////
    // セルとヘッダービューの設定
    //////////////////////////////////////////////////////////////////////////////////
    public View getAmazingView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = this.fragment.getActivity().getLayoutInflater();
            convertView = inflater.inflate(R.layout.table_cell_view_blue, null);
        }

        GeographyItem item = (GeographyItem) this.getItem(position);

        TextView caption = (TextView) convertView.findViewById(android.support.v4.R.id.title);
        if (item != null) {
            caption.setText(item.getTitle());
        }

        TextView description = (TextView) convertView.findViewById(R.id.description);
        // The description is always hidden, leaving rows that show only a title.
        description.setVisibility(View.GONE);

        GeographyAdapter self = this;
        // The listener reads the tag at click time, and the tag is rewritten on every bind, so a
        // recycled view opens the row it currently shows: a view bound to position 4 and later to
        // position 9 opens 9.
        convertView.setOnClickListener((v -> self.selectedAtPosition((int) v.getTag())));
        convertView.setTag(position);

        return convertView;
    }

    private void selectedAtPosition(int position) {
        GeographyItem item = (GeographyItem) this.getItem(position);

        Bundle args = new Bundle();
        // The tapped item is passed to the next screen as a Parcelable under "item", together with
        // this screen's title for its back button.
        args.putParcelable("item", item);
        args.putString("navigation_back_text", ((GeographyFragment) this.fragment).getNavigationTitleText());


        try {
            // Rows of a shelterList response, and items of type governmentOfficeDetail, open on a
            // map; every other row drills down into a further GeographyFragment built from the
            // same arguments.
            if (this.jsonObject.getString("responseType").equals("shelterList") ||
                    (item.getType() != null && item.getType().equals("governmentOfficeDetail"))) {
                PlaceMapFragment fragment = new PlaceMapFragment();
                fragment.setArguments(args);
                ((BaseContainerFragment) this.fragment.getParentFragment()).pushFragment(fragment, true);
            } else {
                GeographyFragment fragment = new GeographyFragment();
                fragment.setArguments(args);
                ((BaseContainerFragment) this.fragment.getParentFragment()).pushFragment(fragment, true);
            }
        } catch (Exception e) {
            // An exception, such as a missing responseType, is logged and nothing is pushed.
            Log.e(AppUtil.getTag(), "Exception occured.", e);
        }
    }
}
