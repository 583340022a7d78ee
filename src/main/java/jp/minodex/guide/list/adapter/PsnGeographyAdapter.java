/*
 * Lists PSN areas in one section and marks an area as selected when its id appears in the user's
 * saved PSN settings. The fragment's prefecture and city state chooses the mode: with both set,
 * cells show checkmarks and a tap adds or deletes the area id; otherwise a tap drills down to the
 * next level through presentGeographyFragment. reloadData rebuilds the marks after setAreas or
 * after the settings change.
 */
package jp.minodex.guide.list.adapter;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.json.psn.Area;
import jp.minodex.core.json.psn.Setting;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.disaster.otsu.R;
import jp.minodex.guide.fragment.PreferencePsnGeographyFragment;

public class PsnGeographyAdapter extends CoreAdapter {
    /**
     * Areas to show; it stays null until setAreas when the one-argument constructor is used, and
     * generateDataSource needs it to be non-null.
     */
    private Area[] areas;
    private Boolean isOnline;

    public PsnGeographyAdapter(Fragment fragment) {
        super(fragment);
    }

    public PsnGeographyAdapter(Fragment fragment, Area[] areas, Boolean isOnline) {
        this(fragment);

        this.areas = areas;
        this.isOnline = isOnline;

        this.generateDataSource();
    }

    public void setAreas(Area[] areas) {
        this.areas = areas;
    }

    public void reloadData() {
        this.generateDataSource();
        this.notifyDataSetChanged();
    }

    private void generateDataSource() {
        this.dataSource.clear();

        for (Area area : this.areas) {
            // Selection is recomputed from scratch: each area is cleared, then set if any saved
            // setting shares its id, so with no saved settings every area stays unselected.
            area.setSelected(false);
            if( UserDefaults.getInstance().getPsnSettings() == null ) continue;
            for (Setting setting : UserDefaults.getInstance().getPsnSettings()) {
                if (area.getArea_id().equals(setting.getArea_id())) {
                    area.setSelected(true);
                }
            }
        }

        // The array is copied into a list in its own order, which is the display order.
        List<Area> areas = new ArrayList<>();
        Collections.addAll(areas, this.areas);

        Pair<String, List>pair = new Pair("null", areas);
        this.dataSource.add(pair);
    }

    //////////////////////////////////////////////////////////////////////////
    // セクションのカスタム表示
    //////////////////////////////////////////////////////////////////////////
    public void configurePinnedHeader(View view, int section, int alpha) {
        TextView textView = (TextView) view;
        // Making both the text and the background transparent hides the pinned section header.
        textView.setBackgroundColor(Color.TRANSPARENT);
        textView.setTextColor(Color.TRANSPARENT);
    }

    //////////////////////////////////////////////////////////////////////////
    // セルとヘッダービューの設定
    //////////////////////////////////////////////////////////////////////////
    public View getAmazingView(int position, View convertView, ViewGroup parent) {
        PreferencePsnGeographyFragment fragment = (PreferencePsnGeographyFragment) this.fragment;
        Area item = (Area) this.getItem(position);

        if (convertView == null) {
            LayoutInflater inflater = this.fragment.getActivity().getLayoutInflater();
            convertView = inflater.inflate(R.layout.table_cell_view_psn_geographies, null);
        }

        // Each cell is reset to its defaults before binding, because a recycled cell may still
        // carry another area's state.
        this.initializeCell(convertView);

        if (item != null) {
            View contentView = convertView.findViewById(R.id.content_view);
            ((TextView) contentView.findViewById(android.support.v4.R.id.title)).setText(item.getName());
            // The unavailable label stays visible unless the area reports that it is available.
            if( item.isAvailable() ) {
                contentView.findViewById(R.id.unavailable).setVisibility(View.GONE);
            }
            // At city level the disclosure arrow gives way to a checkmark, which is visible only
            // for selected areas.
            if( fragment.hasPrefecture() && fragment.hasCity()){
                ((ImageView) contentView.findViewById(R.id.accessory_disclosure_indicator)).setVisibility(View.GONE);

                ImageView imageView = ((ImageView) contentView.findViewById(R.id.accessory_checkmark));
                imageView.setVisibility(View.INVISIBLE);
                if( item.isSelected() ) {
                    imageView.setVisibility(View.VISIBLE);
                }
            }
        }
        convertView.setTag(position);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedAtPosition((int) v.getTag());
            }
        });

        return convertView;
    }

    /**
     * 特定のセルが選択された場合に呼び出されるメソッド
     *
     * @param position セルの位置
     */
    private void selectedAtPosition(int position) {
        PreferencePsnGeographyFragment fragment = (PreferencePsnGeographyFragment) this.fragment;
        Area area = (Area) this.getItem(position);


        // With both a prefecture and a city set, a tap toggles the area in the saved selection
        // through the fragment.
        if (fragment.hasPrefecture() && fragment.hasCity()) {
            if (area.isSelected()) {
                fragment.delete(area.getArea_id());
            } else {
                fragment.add(area.getArea_id());
            }
        } else {
            List<String> itemTitles = new ArrayList<>();
            // With only a prefecture set, the tapped area is passed as a city under that
            // prefecture; with neither set, it is passed as the prefecture.
            if (fragment.hasPrefecture()) {
                fragment.presentGeographyFragment(fragment.getPrefectureIdentifier(), area.getArea_id(), area.getName());
            } else {
                fragment.presentGeographyFragment(area.getArea_id(), null, area.getName());
            }
        }
    }

    private void initializeCell(View convertView) {
        // Hides the section view and restores the default visibility of every view that
        // getAmazingView may change.
        convertView.findViewById(R.id.section).setVisibility(View.GONE);

        View contentView = convertView.findViewById(R.id.content_view);

        (contentView.findViewById(android.support.v4.R.id.title)).setVisibility(View.VISIBLE);
        (contentView.findViewById(R.id.unavailable)).setVisibility(View.VISIBLE);
        (contentView.findViewById(R.id.accessory_disclosure_indicator)).setVisibility(View.VISIBLE);
        (contentView.findViewById(R.id.accessory_checkmark)).setVisibility(View.GONE);
    }
}
