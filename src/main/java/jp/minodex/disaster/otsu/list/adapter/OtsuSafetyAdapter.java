/*
 * Supplies a list with one titled section of five safety-information actions and sends a tapped
 * row to the matching MainActivity screen. The constructor builds the section once through
 * generateDataSource from string and drawable resources. getAmazingView binds each row's title and
 * icon and stores the row position in the view's tag. The click listener reads that tag back and
 * calls selectedAtPosition, where the item's type picks an AppUtil.gaiSend label and the
 * MainActivity call to make.
 */
package jp.minodex.disaster.otsu.list.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.disaster.otsu.MainActivity;
import jp.minodex.disaster.otsu.R;

public class OtsuSafetyAdapter extends CoreAdapter {
    
    /**
     * Identifies which action a row triggers; selectedAtPosition compares it with each constant,
     * so a new constant needs both a row in generateDataSource and a branch there.
     */
    public enum OtsuSafetyItemType {
        SETTINGS,
        ENROLL,
        CONFIRM,
        WEB171,
        J_ANPI
    }

    /**
     * One row's data: a display string, a drawable resource id and its action type. As a
     * non-static inner class, each instance also holds a reference to the adapter.
     */
    private class OtsuSafetyItem {
        public String title;
        public int image;
        public OtsuSafetyItemType type;
    }
    public OtsuSafetyAdapter(Fragment fragment) {
        super(fragment);
        // The data is built before notifyDataSetChanged so the first layout already sees the
        // section; fragment.getString needs the fragment to be attached to an activity at this
        // point.
        generateDataSource();
        notifyDataSetChanged();
    }

    private void generateDataSource() {
        try {
            // Clearing first makes a repeat call rebuild the section instead of appending a second
            // one. The section is added only after all five items are built, so an exception
            // part-way leaves dataSource empty rather than half-filled.
            dataSource.clear();
            // Items are added in display order: settings, enroll, confirm, web171, J-anpi.
            List array = new ArrayList<>();
            OtsuSafetyItem item;

            item = new OtsuSafetyItem();
            item.image = R.drawable.otsu_safety_settings;
            item.title = fragment.getString(R.string.otsu_safety_settings_title);
            item.type = OtsuSafetyItemType.SETTINGS;
            array.add(item);

            item = new OtsuSafetyItem();
            item.image = R.drawable.otsu_safety_enroll;
            item.title = fragment.getString(R.string.otsu_safety_enroll_title);
            item.type = OtsuSafetyItemType.ENROLL;
            array.add(item);

            item = new OtsuSafetyItem();
            item.image = R.drawable.otsu_safety_confirm;
            item.title = fragment.getString(R.string.otsu_safety_confirm_title);
            item.type = OtsuSafetyItemType.CONFIRM;
            array.add(item);

            item = new OtsuSafetyItem();
            item.image = R.drawable.otsu_safety_web;
            item.title = fragment.getString(R.string.otsu_safety_web171_title);
            item.type = OtsuSafetyItemType.WEB171;
            array.add(item);

            item = new OtsuSafetyItem();
            // Both web entries share this icon; only the title and type tell them apart.
            item.image = R.drawable.otsu_safety_web;
            item.title = fragment.getString(R.string.otsu_safety_j_anpi_title);
            item.type = OtsuSafetyItemType.J_ANPI;
            array.add(item);

            // Each dataSource entry pairs a section header string with its row list; here there is
            // exactly one section.
            Pair<String, List> tuple = new Pair<String, List>(fragment.getString(R.string.otsu_safety_section_title), array);
            dataSource.add(tuple);

        } catch (Exception e) {
            // A failure is only printed, and dataSource is left without the section.
            e.printStackTrace();
        }
    }

    @Override
    public View getAmazingView(final int position, View convertView, ViewGroup parent) {
        // A recycled row view is reused as is, so every visibility and size below is set again on
        // each bind, not only at inflation.
        if (convertView == null) {
            convertView = fragment.getActivity().getLayoutInflater().inflate(R.layout.table_cell_view_blue, null);
        }
        OtsuSafetyItem item = (OtsuSafetyItem)getItem(position);
        LinearLayout content_view = convertView.findViewById(R.id.content_view);
        // 60 dp converted to pixels and truncated: density 3.0 gives 180 px, and density 1.5 gives
        // 90 px.
        content_view.setMinimumHeight((int)(60 * fragment.getResources().getDisplayMetrics().density));
        TextView title = convertView.findViewById(R.id.title);

        TextView description = convertView.findViewById(R.id.description);
        // The description and image start out visible; for a null item they stay that way, while a
        // real item hides the description below.
        description.setVisibility(View.VISIBLE);

        ImageView image = convertView.findViewById(R.id.image);
        image.setVisibility(View.VISIBLE);

        if (item != null) {

            title.setText(item.title);
            title.setVisibility(View.VISIBLE);
            description.setVisibility(View.GONE);
            description.setVisibility(View.GONE);

            image.setImageResource(item.image);
            image.setVisibility(View.VISIBLE);
            // The icon is a 44 dp square, so density 2.0 gives 88 px on each side; the view's
            // existing layout params object is changed in place.
            image.getLayoutParams().width = (int)(44 * fragment.getResources().getDisplayMetrics().density);
            image.getLayoutParams().height = (int)(44 * fragment.getResources().getDisplayMetrics().density);

        }
        // The listener reads the position from the tag at click time instead of capturing it. When
        // this view is recycled for another row, the tag set next keeps clicks pointing at the
        // current row.
        convertView.setOnClickListener(v -> selectedAtPosition((Integer)(v.getTag())));
        convertView.setTag(position);
        return convertView;
    }

    /**
     * 実際に選択された際に飛ばされる部分。
     */
    private void selectedAtPosition(final int position) {
        // getItem turns the adapter position into an OtsuSafetyItem. Each branch first sends a
        // fixed label to AppUtil.gaiSend and then asks MainActivity to show a screen, so the
        // hosting activity must be a MainActivity or the cast throws ClassCastException.
        OtsuSafetyItem item = (OtsuSafetyItem)getItem(position);
        if (item.type == OtsuSafetyItemType.SETTINGS) {

            AppUtil.gaiSend(fragment.getActivity(), "安否情報-安否情報の設定");
            ((MainActivity)fragment.getActivity()).presentSafetyEdit();

        }
        if (item.type == OtsuSafetyItemType.ENROLL) {

            AppUtil.gaiSend(fragment.getActivity(), "安否情報-安否登録");
            ((MainActivity)fragment.getActivity()).presentSafetyEnroll(true, null, null);

        }
        if (item.type == OtsuSafetyItemType.CONFIRM) {

            AppUtil.gaiSend(fragment.getActivity(), "安否情報-安否確認");
            ((MainActivity)fragment.getActivity()).presentSafetySearch();

        }
        // Both web entries open a modal web view with a URL from URLStringFactory and an initial
        // title from resources; only the URL and the title differ.
        if (item.type == OtsuSafetyItemType.WEB171) {

            AppUtil.gaiSend(fragment.getActivity(), "安否情報-災害用伝言板(web171)");
            ((MainActivity)fragment.getActivity()).presentModalWeb(URLStringFactory.URLStringForWeb171(), fragment.getString(R.string.home_safety_search_web171_initial_title));

        }
        if (item.type == OtsuSafetyItemType.J_ANPI) {

            AppUtil.gaiSend(fragment.getActivity(), "安否情報-J-anpi安否情報まとめて検索");
            ((MainActivity)fragment.getActivity()).presentModalWeb(URLStringFactory.URLStringForJAnpi(), fragment.getString(R.string.home_safety_search_j_anpi_initial_title));

        }
    }

}
