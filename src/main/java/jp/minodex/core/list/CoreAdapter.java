/*
 * Backs a sectioned list whose rows come from dataSource, a list of (section title, item list)
 * pairs, and merges paged JSON search responses into one accumulated object. Flat row positions
 * are mapped to sections by walking the pairs in order and summing their sizes, and getCount,
 * getItem, getSectionForPosition and getPositionForSection all repeat that walk. mergeResponse
 * parses each new response, folds its sections into those already held in jsonObject, and then
 * signals through notifyNoMorePagesIfNeeded whether more pages remain. Calls that touch the
 * fragment or the paging state are posted to handler rather than run directly. fetchFailure hides
 * the fragment's indicator and sends an error log.
 */
package jp.minodex.core.list;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.disaster.otsu.R;
import jp.minodex.guide.log.LogData;
import jp.minodex.guide.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoreAdapter extends AmazingAdapter {


    /**
     * Must be a CoreFragment, because fetchFailure casts it; its activity is also used for logging
     * and for the pinned header's drawable.
     */
    public Fragment fragment;

    /**
     * Following four member variable are common to all Adapter
     */
    public JSONObject jsonObject;

    public JSONArray jsonArray;
    /**
     * Each pair holds a section title and its rows. The order of the pairs is the order of the
     * sections, and their lists laid end to end give the flat positions.
     */
    public List<Pair<String, ? extends List>> dataSource;
    /**
     * Created along with the adapter, so posted runnables run on the looper of the thread that
     * constructed it; a thread without a looper cannot construct it.
     */
    public Handler handler = new Handler();


    public CoreAdapter(Fragment fragment)
    {
        super();
        this.fragment = fragment;
        // Starts empty, so count and lookups report zero rows until data is added.
        dataSource = new ArrayList<>();
    }

    /**
     * Hide the indicator and send the error log
     * @param exception for error information
     */
    public void fetchFailure(final Exception exception) {

        // Posted because hideIndicator touches the fragment's views. The cast fails when the
        // runnable runs if fragment is not a CoreFragment.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((CoreFragment)fragment).hideIndicator();
            }
        });

        LogData logData = new LogData();
        logData.prettyFunction = AppUtil.getTag();
        // A null exception still produces a log entry, with fixed placeholder text in place of a
        // message.
        if (exception != null) {
            logData.message = "Error occured. See exception message in \"response\". ";
            logData.response = exception.getMessage();
        } else {
            logData.message = "Unknown error occured.";
            logData.response = "No exception message.";
        }

        // Send log
        Logger.getInstance().send(fragment.getActivity(), logData);
    }

    /**
     * Does nothing when the base adapter asks for the next page.
     */
    @Override
    protected void onNextPageRequested(int page) {

    }

    /**
     * Notify whether more pages may be loaded
     * @param jsonObject JSON object that may have "nbResults", "page" and "limit"
     * @throws Exception
     */
    public void notifyNoMorePagesIfNeeded(JSONObject jsonObject) throws Exception {

        // All three meta fields must be present; if any one is missing, the data is treated as the
        // last page.
        if (jsonObject.has("nbResults") && jsonObject.has("page") && jsonObject.has("limit")) {
            int nbResults = jsonObject.getInt("nbResults");
            int page = jsonObject.getInt("page");
            int limit = jsonObject.getInt("limit");

            // The product counts the rows covered through this page. Example: page 2, limit 20 and
            // nbResults 45 give 40 < 45, so more may follow; page 3 gives 60, so paging stops.
            if (page * limit < nbResults) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyMayHaveMorePages();
                    }
                });
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyNoMorePages();
                    }
                });
            }
        } else {
            // if data does not have meta, not to load more
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyNoMorePages();
                }
            });
        }
    }

    /**
     * Return results of the section whose title equals the searched section title
     * @param results JSON array of sections that have "title" and "results"
     * @param searchedSectionTitle searched section title
     * @return "results" of the matching section, or null if there is none
     * @throws Exception
     */
    public JSONArray searchResultsForSectionTitle(JSONArray results, String searchedSectionTitle)
            throws Exception {

        JSONObject newSection;
        String sectionTitle;

        // Returns the first match in array order. Sections whose title is null or the text "null"
        // never match, even when "null" is the searched title.
        for (int i = 0, n = results.length(); i < n; i++) {

            newSection = (JSONObject) results.get(i);
            sectionTitle = newSection.getString("title");

            if (sectionTitle == null || sectionTitle.equals("null"))
                continue;

            if (sectionTitle.equals(searchedSectionTitle)) {
                return newSection.getJSONArray("results");
            }
        }

        return null;
    }

    /**
     * Return whether results contains searched section title or not
     * @param results JSON array that has "title" and "results"
     * @param searchedSectionTitle searched section title
     * @return boolean value whether the results have searched section title or not
     * @throws Exception
     */
    public boolean hasSectionTitle(JSONArray results, String searchedSectionTitle) throws Exception {

        JSONObject newSection;
        String sectionTitle;

        // Uses the same matching rule as searchResultsForSectionTitle, so the two methods agree on
        // which titles exist.
        for (int i = 0, n = results.length(); i < n; i++) {

            newSection = (JSONObject) results.get(i);
            sectionTitle = newSection.getString("title");

            if (sectionTitle == null || sectionTitle.equals("null"))
                continue;

            if (sectionTitle.equals(searchedSectionTitle))
                return true;
        }

        return false;
    }

    /**
     * Return new object for new data(@fragment.jsonObject) from new response(@jsonObject)
     * @param response new JSON response that has "sections", "responseType", "nbResults", "page" and "limit"
     * @return new object for new data(fragment.jsonObject), merged with old data(old fragment.jsonObject)
     * @throws Exception
     */
    public JSONObject mergeResponse(String response) throws Exception {

        // On the first page there is nothing to merge, so the parsed response is returned as it
        // is, after the paging check.
        if (jsonObject == null) {
            JSONObject newJsonObject = new JSONObject(response);
            notifyNoMorePagesIfNeeded(newJsonObject);
            return newJsonObject;
        } else {
            JSONObject newJsonObject = new JSONObject(response);

            // The old state comes from the adapter's jsonObject field, which must hold a
            // "sections" array.
            JSONArray oldSections = jsonObject.getJSONArray("sections");
            JSONObject oldSection;
            String oldSectionTitle;
            JSONArray oldResults;

            JSONArray newSections = newJsonObject.getJSONArray("sections");

            // Example: old [A: 2 rows, B: 1] and new [B: 3, C: 4] merge to [A: 2, B: 4, C: 4].
            JSONArray updatedSections = new JSONArray();

            // find old data results and add it to new response
            for (int i = 0, n = oldSections.length(); i < n; i++) {
                oldSection = (JSONObject) oldSections.get(i);
                oldSectionTitle = oldSection.getString("title");
                oldResults = oldSection.getJSONArray("results");

                // Sections without a usable title are carried over unchanged and never receive new
                // rows.
                if (oldSectionTitle != null && !oldSectionTitle.equals("null")) {
                    JSONArray searchedResults = searchResultsForSectionTitle(newSections, oldSectionTitle);
                    if (searchedResults != null) {
                        for (int j = 0, m = searchedResults.length(); j < m; j++) {
                            // New rows are appended onto the old section's own results array, so
                            // the arrays inside jsonObject grow in place as well as in the
                            // returned object.
                            oldResults.put(oldResults.length(), searchedResults.get(j));
                        }
                    }
                }

                // Add new data to new query
                JSONObject newJsonObj = new JSONObject();
                newJsonObj.put("title", oldSectionTitle);
                newJsonObj.put("results", oldResults);
                // Old sections keep their original order at the front of the merged list.
                updatedSections.put(newJsonObj);
            }

            //  find new data results and add it to new response
            String newSectionTitle;
            JSONArray newResults;
            for (int i = 0, n = newSections.length(); i < n; i++) {
                oldSection = (JSONObject) newSections.get(i);
                newSectionTitle = oldSection.getString("title");

                // New sections without a usable title are dropped.
                if (newSectionTitle == null || newSectionTitle.equals("null")) {
                    continue;
                }

                // Checked against oldSections, which the first loop neither reorders nor extends,
                // so titles already merged above are not added a second time.
                if (!hasSectionTitle(oldSections, newSectionTitle)) {
                    newResults = oldSection.getJSONArray("results");

                    JSONObject newSection = new JSONObject();
                    newSection.put("title", newSectionTitle);
                    newSection.put("results", newResults);
                    updatedSections.put(newSection);
                }
            }

            JSONObject updatedSearch = new JSONObject();
            updatedSearch.put("sections", updatedSections);
            // The paging metadata is always taken from the newest response.
            updatedSearch.put("responseType", newJsonObject.get("responseType"));
            updatedSearch.put("nbResults", newJsonObject.get("nbResults"));
            updatedSearch.put("page", newJsonObject.get("page"));
            updatedSearch.put("limit", newJsonObject.get("limit"));

            // Uses the merged object's metadata, which is that of the newest page.
            notifyNoMorePagesIfNeeded(updatedSearch);

            return updatedSearch;
        }
    }


    @Override
    protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {

        // position must fall inside a section, because the index from getSectionForPosition is
        // used directly.
        Object[] sections = getSections();

        int sectionNum = getSectionForPosition(position);
        String sectionName = (String)sections[sectionNum];

        // Show section header
        TextView lblSection = ((TextView)view.findViewById(R.id.section));

        // GONE rather than INVISIBLE, so rows without a header take no space. A title that is the
        // text "null" is treated as missing.
        if (displaySectionHeader && sectionName != null && !sectionName.equals("null")) {
            lblSection.setText(sectionName);
            lblSection.setPadding(8, 8, 0, 0);
            lblSection.setVisibility(View.VISIBLE);
        } else {
            lblSection.setVisibility(View.GONE);
        }
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {

        Object[] sections = getSections();

        int sectionNum = getSectionForPosition(position);
        String sectionName = (String)sections[sectionNum];

        TextView lblSection = (TextView)header;

        if (sectionName != null && !sectionName.equals("null")) {
            // The text color is black with alpha in the top byte: alpha 255 gives 0xFF000000,
            // fully opaque, and 128 gives half-transparent black.
            lblSection.setText(sectionName);
            lblSection.setBackgroundDrawable(fragment.getActivity().getResources().getDrawable(R.drawable.table_section_view_blue));
            lblSection.setPadding(8, 8, 0, 0);
            //set the alpha value
            lblSection.setTextColor(alpha << 24 | (0));
        }
        else
        {
            // Zero for both means a fully transparent background and text, so the pinned header
            // shows nothing.
            lblSection.setBackgroundColor(0);
            lblSection.setTextColor(0);
        }
    }

    @Override
    public int getPositionForSection(int section) {
        if (dataSource == null) {
            return 0;
        }

        // Out-of-range sections are clamped. With sizes [3, 5, 2], section -1 gives 0, and both
        // section 2 and section 7 give 8.
        if (section < 0) {
            section = 0;
        }
        if (section >= dataSource.size()) {
            section = dataSource.size() - 1;
        }
        int c = 0;

        for (int i = 0; i < dataSource.size(); i++) {
            if (section == i) {
                return c;
            }

            c += dataSource.get(i).second.size();
        }
        // Reached only when dataSource is empty, where the clamped index is -1.
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        if (dataSource == null) {
            return -1;
        }

        // With sizes [3, 5, 2], position 4 falls in [3, 8) and gives section 1; position 10, or
        // any negative position, gives -1. Empty sections cover no positions and are passed over.
        int c = 0;
        for (int i = 0; i < dataSource.size(); i++) {
            if (position >= c && position < c + dataSource.get(i).second.size()) {
                return i;
            }

            c += dataSource.get(i).second.size();
        }

        return -1;
    }

    @Override
    public Object[] getSections() {
        // Titles are returned in dataSource order, so their indexes match those from
        // getSectionForPosition.
        String[] res = new String[dataSource.size()];
        for (int i = 0; i < res.length; i++) {
            res[i] = dataSource.get(i).first;
        }

        return res;
    }

    @Override
    public int getCount() {

        if (dataSource == null) {
            return 0;
        }

        // Sums the rows of every section; with sizes [3, 5, 2] the count is 10.
        int res = 0;
        for (int i = 0; i < dataSource.size(); i++) {
            res += dataSource.get(i).second.size();
        }

        return res;
    }

    @Override
    public Object getItem(int position) {
        if (dataSource == null) {
            return null;
        }

        int c = 0;
        for (int i = 0; i < dataSource.size(); i++) {
            // Position 4 with sizes [3, 5, 2] returns the item at index 4 - 3 = 1 of section 1.
            if (position >= c && position < c + dataSource.get(i).second.size()) {
                return dataSource.get(i).second.get(position - c);
            }

            c += dataSource.get(i).second.size();
        }

        return null;
    }

    // Must be implemented in abstract
    @Override
    public View getAmazingView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The flat position serves as the id, so ids shift when earlier rows are added or removed.
        return position;
    }
}
