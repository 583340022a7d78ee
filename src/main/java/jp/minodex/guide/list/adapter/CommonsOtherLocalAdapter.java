/*
 * Lists Local entries fetched from baseURLString and drills down through them, caching each
 * downloaded JSON array in the Geography table under that URL. For page 1, fetch first tries the
 * cache; on a hit it builds the list and syncs the inherited page counter without any network
 * call. On a miss, or on any error, it downloads on a worker thread, and fetchSuccess parses,
 * stores the JSON and posts the list refresh to the handler. Tapping a row either opens another
 * level of this same screen or, once a local and prefecture are known, opens a CommonsMoreFragment
 * for the tapped city.
 */
package jp.minodex.guide.list.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.json.commons.Local;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.core.net.HttpClient;
import jp.minodex.disaster.otsu.R;
import jp.minodex.guide.db.Geography;
import jp.minodex.guide.fragment.CommonsMoreFragment;
import jp.minodex.guide.fragment.CommonsOtherLocalFragment;
import jp.minodex.guide.list.item.CommonsOtherLocalItem;

import org.json.JSONException;

public class CommonsOtherLocalAdapter extends CoreAdapter {
    private String baseURLString;
    /**
     * A non-null local together with a prefecture marks this adapter as the second level, which
     * changes what selectedAtPosition opens.
     */
    private Local local;
    private Local[] locals;
    private String prefecture;

    public CommonsOtherLocalAdapter(Fragment fragment) {
        super(fragment);
    }

    /**
     * Starts loading page 1 immediately, so the cache lookup or the network request begins during
     * construction.
     */
    public CommonsOtherLocalAdapter(
            CommonsOtherLocalFragment fragment, String baseURLString, Local local, String prefecture
    ) {
        super(fragment);
        this.baseURLString = baseURLString;
        this.local = local;
        this.prefecture = prefecture;
        fetch(1);
    }

    /**
     * Returns the JSON cached for baseURLString, or null when no Geography row has that URL.
     */
    private String loadFromDB() throws JSONException {
        List<Geography> geographies =
                new Select().from(Geography.class)
                        .where("URL = ?", baseURLString)
                        .limit(1)
                        .execute();
        if (geographies.size() == 0) {
            return null;
        } else {
            return geographies.get(0).result;
        }
    }

    /**
     * Updates an existing row for the same URL or inserts a new one, so each URL keeps at most one
     * cached result written here.
     */
    private void saveToDB(String JSONString) {

        List<Geography> geographies =
                new Select().from(Geography.class)
                        .where("URL = ?", baseURLString)
                        .limit(1)
                        .execute();
        Geography geography;
        if (geographies.size() == 0) {
            geography = new Geography();
        } else {
            geography = geographies.get(0);
        }
        geography.URL = baseURLString;
        geography.result = JSONString;
        geography.save();
    }

    /**
     * Resets the inherited pager and then advances it once per unit of the "page" value in the
     * inherited jsonObject; for example, a value of 2 leaves the pager two steps past its reset
     * state.
     */
    private void increaseInternalPageOfJSONPage() throws JSONException {
        resetPage();
        int page = jsonObject.getInt("page");
        for (int i = 0; i < page; i++) {
            nextPage();
        }
    }

    private void fetch(int page) {
            ((CommonsOtherLocalFragment)fragment).presentIndicator();

        // Only page 1 reads from the cache; any exception there, such as unreadable JSON, falls
        // through to the network path below.
        if (page == 1) {
            try {
                String jsonString = loadFromDB();
                if (jsonString != null) {
                    locals = new Gson().fromJson(jsonString, Local[].class);
                    ((CommonsOtherLocalFragment)fragment).hideIndicator();
                    // The list is built before the pager is synced, and the UI is notified once
                    // after both steps.
                    generateDataSource();
                    increaseInternalPageOfJSONPage();
                    notifyDataSetChanged();
                    return;
                }
            } catch (Exception e) {
                // Fall back to loading from the network.
            }
        }
        try {
            // Every page requests the same baseURLString; only the inherited page counter moves,
            // reset for page 1 and advanced otherwise.
            final String URLString = baseURLString;
            if (page == 1) {
                resetPage();
            } else {
                nextPage();
            }
            Log.e(AppUtil.getTag(), URLString);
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
        try {
            // Parsing comes before saving, so a response Gson cannot read throws into fetchFailure
            // and is never written to the cache.
            locals = new Gson().fromJson(JSONString, Local[].class);
            saveToDB(JSONString);
            handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((CommonsOtherLocalFragment)fragment).hideIndicator();
                        generateDataSource();
                        notifyDataSetChanged();
                    }
            });

        } catch (Exception e) {
            fetchFailure(e);
        }
    }

    /**
     * Replaces all rows with the current locals; if locals is null, the loop throws, the exception
     * is caught, and the list is left empty.
     */
    private void generateDataSource() {
        try {
            dataSource.clear();
            List<Object> rows = new ArrayList<Object>();
            for (Local local: locals) {
                CommonsOtherLocalItem moreItem = new CommonsOtherLocalItem();
                moreItem.setLocal(local);
                rows.add(moreItem);
            }
            Pair<String, List<Object>> section =
                    new Pair<String, List<Object>>("null", rows);
            dataSource.add(section);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hook from CoreAdapter for loading more rows; it forwards to fetch, which reuses the cache
     * only for page 1.
     */
    @Override
       protected void onNextPageRequested(int page) {
            fetch(page);
       }

    @Override
    public View getAmazingView(final int sectionNumber, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView =
                    fragment.getActivity().getLayoutInflater().inflate(
                            R.layout.table_cell_view_blue, null);
        }
        final CommonsOtherLocalItem item = (CommonsOtherLocalItem) this.getItem(sectionNumber);
        TextView title = (TextView) convertView.findViewById(android.support.v4.R.id.title);
        if (item != null) {
            // The city is written after the name, so a Local that has both shows its city, and one
            // with only a name shows the name.
            if (item.getLocal().getName() != null) {
                title.setText(item.getLocal().getName());
            }
            if (item.getLocal().getCity() != null) {
                title.setText(item.getLocal().getCity());
            }
        }
        ((TextView) convertView.findViewById(R.id.description)).setVisibility(View.GONE);

        // The position comes from the tag that is set below, so recycled views act on the row they
        // currently display.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedAtPosition((int) v.getTag());
            }
        });
        convertView.setTag(sectionNumber);
        return convertView;
    }

    private void selectedAtPosition(int sectionNumber) {
        final CommonsOtherLocalItem item =
                (CommonsOtherLocalItem) this.getItem(sectionNumber);
        Bundle bundle = new Bundle();
        bundle.putString("navigation_back_text",
                ((CommonsOtherLocalFragment) this.fragment).getNavigationTitleText()
        );

        // At the second level, the tap opens the warnings list for the tapped city, with the
        // category fixed to this string and the prefecture taken from this adapter.
        if (this.local != null && this.prefecture != null) {
            bundle.putString("category", "WeatherEmergencyWarningsAndWarningsAndAdvisories");
            bundle.putString("prefecture", this.prefecture);
            bundle.putString("city", item.getLocal().getCity());
            CommonsMoreFragment fragment = new CommonsMoreFragment();
            fragment.setArguments(bundle);
            ((BaseContainerFragment) (this.fragment.getParentFragment())).pushFragment(fragment, true);
            return;
        }
        // At the first level, the tapped Local becomes the next screen's local, and its name
        // becomes the prefecture, which puts that screen into the second-level branch above.
        bundle.putParcelable("local", item.getLocal());
        bundle.putString("prefecture", item.getLocal().getName());
        bundle.putString("navigation_back_text", ((CommonsOtherLocalFragment)this.fragment).getNavigationTitleText());
        CommonsOtherLocalFragment fragment = new CommonsOtherLocalFragment();
        fragment.setArguments(bundle);
        ((BaseContainerFragment)(this.fragment.getParentFragment())).pushFragment(fragment, true);
    }
}
