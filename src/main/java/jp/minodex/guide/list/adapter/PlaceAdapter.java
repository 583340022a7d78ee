/*
 * Builds the detail list for one place as a single section of PlaceItem rows. The rows cover the
 * title, the hazard levels or an AED snippet, additional entries, facility type, address, phones,
 * fax, web and equipment, and each is added only when its value is non-empty. The place, its
 * position and the marker snippet are read from the PlaceFragment at construction, so the fragment
 * must hold them by then. getAmazingView restyles each recycled cell by the row's ItemType, and
 * selectedAtPosition turns taps on disclosure rows into calls back to the fragment, matched by the
 * row's localized caption.
 */
package jp.minodex.guide.list.adapter;

import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.json.minodex.Additional;
import jp.minodex.core.json.minodex.Place;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.core.map.Filter;
import jp.minodex.disaster.otsu.R;
import jp.minodex.guide.fragment.PlaceFragment;
import jp.minodex.guide.list.item.PlaceItem;
import jp.minodex.guide.list.item.PlaceLevel;

public class PlaceAdapter extends CoreAdapter {
    /**
     * Place shown by this adapter; while it is null, generateDataSource returns without touching
     * dataSource.
     */
    private Place place;
    private LatLng latLng;
    /**
     * Marker snippet, set only when the fragment has marker extras; it is the only info row an AED
     * place gets.
     */
    private String snippet;

    public PlaceAdapter(Fragment fragment) {
        super(fragment);

        PlaceFragment placeFragment = (PlaceFragment) fragment;

        this.place = placeFragment.getPlace();
        this.latLng = placeFragment.getLatLng();
        if( placeFragment.getMarkerExtra() != null ) {
            this.snippet = placeFragment.getMarkerExtra().getSnippet();
        }

        // A place that is present at construction is rendered at once through reloadData.
        if (place == null) {
            this.fetch();
        } else {
            this.reloadData();
        }
    }

    /**
     * Rebuilds dataSource from the current place, then notifies the list so it rebinds every row.
     */
    public void reloadData() {
        this.generateDataSource();
        this.notifyDataSetChanged();
    }

    private void fetch() {

    }

    /**
     * Repeats "★" level times, so 3 gives "★★★"; zero or a negative level gives an empty string.
     */
    private String stringStar(Integer level) {
        String str = "";
        for (Integer i = 0; i < level; i++) {
            str += "★";
        }
        return str;
    }

    private void generateDataSource() {
        if (place == null) return;

        dataSource.clear();

        try {
            // Rows are collected here in display order and added to dataSource as one section at
            // the end.
            List<PlaceItem> additionals = new ArrayList<PlaceItem>();

            if (place.getTitle() != null && place.getTitle().length() > 0) {
                PlaceItem item = new PlaceItem();
                item.setCaption(this.fragment.getString(R.string.place_caption_for_title));
                item.setValue(place.getTitle());
                item.setType(PlaceItem.ItemType.TITLE);

                additionals.add(item);
            }

            String facilityType = null;

            // AED pins, those whose annotation image is ShelterPinAed, show only the marker
            // snippet as an AED_ELEVATION row and never the level block; with no snippet they get
            // no row here.
            if (this.place != null && this.place.getAnnotationImage() != null && this.place.getAnnotationImage().equals("ShelterPinAed")) {
                if (this.snippet != null && this.snippet.length() > 0) {
                    PlaceItem item = new PlaceItem();
                    item.setCaption(null);
                    item.setValue(this.snippet);
                    item.setType(PlaceItem.ItemType.AED_ELEVATION);

                    additionals.add(item);
                }
            } else {

                List<PlaceLevel> levelString = new ArrayList<PlaceLevel>();
                if (place.getStorm_level() != null && place.getStorm_level().length() > 0) {
                    // Only the part before the first "/" is read: "3/5" gives 3 and so "★★★". A
                    // part that is not an integer throws NumberFormatException, which the outer
                    // catch prints, leaving dataSource empty because it was cleared above.
                    String str[] = place.getStorm_level().split("/");
                    PlaceLevel level = new PlaceLevel();
                    level.setTitle(this.fragment.getString(R.string.place_caption_for_level_storm));
                    level.setValue(stringStar(Integer.valueOf(str[0])));
                    levelString.add(level);
                }
                if (place.getTsunami_level() != null && place.getTsunami_level().length() > 0) {
                    String str[] = place.getTsunami_level().split("/");
                    PlaceLevel level = new PlaceLevel();
                    level.setTitle(this.fragment.getString(R.string.place_caption_for_level_tsunami));
                    level.setValue(stringStar(Integer.valueOf(str[0])));
                    levelString.add(level);
                }
                if (place.getAltitude() != null && place.getAltitude().length() > 0) {
                    PlaceLevel level = new PlaceLevel();
                    level.setTitle(this.fragment.getString(R.string.place_caption_for_level_altitude));
                    // Altitude is shown as given with "m" appended, so "12" becomes "12m".
                    level.setValue(place.getAltitude() + "m");
                    levelString.add(level);
                }

                // Storm, tsunami and altitude levels share one LEVEL row, which is added only when
                // at least one of them exists.
                if (levelString.size() != 0) {
                    PlaceItem item = new PlaceItem();
                    item.setCaption(this.fragment.getString(R.string.place_caption_for_level));
                    item.setLevels(levelString);
                    item.setType(PlaceItem.ItemType.LEVEL);

                    additionals.add(item);
                }
            }

            if (this.place.getAdditional() != null) {
                // 詳細項目
                for (Additional additional : this.place.getAdditional()) {
                    PlaceItem item = new PlaceItem();
                    item.setCaption(additional.getTitle());
                    item.setValue(additional.getDescription());
                    item.setType(PlaceItem.ItemType.NORMAL);

                    additionals.add(item);
                }
            }

            // Later assignments override earlier ones: a non-empty facility wins, then a non-empty
            // facility type, and the annotation image mapped through Filter.facilityType is used
            // only when both of those are empty.
            if (place.getAnnotationImage() != null && place.getAnnotationImage().length() > 0) {
                facilityType = Filter.facilityType(place.getAnnotationImage());
            }
            if (place.getFacilityType() != null && place.getFacilityType().length() > 0 && place.getFacility() != null && place.getFacility().length() > 0) {
                facilityType = place.getFacilityType() + " " + place.getFacility();
            }
            if (place.getFacilityType() != null && place.getFacilityType().length() > 0) {
                facilityType = place.getFacilityType();
            }
            if (place.getFacility() != null && place.getFacility().length() > 0) {
                facilityType = place.getFacility();
            }

            if (facilityType != null) {
                PlaceItem item = new PlaceItem();
                item.setCaption(this.fragment.getString(R.string.place_caption_for_type));
                item.setValue(facilityType);
                item.setType(PlaceItem.ItemType.NORMAL);

                additionals.add(item);
            }

            if (place.getAddress() != null && place.getAddress().length() > 0) {
                PlaceItem item = new PlaceItem();
                item.setCaption(this.fragment.getString(R.string.place_caption_for_address));
                item.setValue(place.getAddress());
                // Address and web rows are DISCLOSURE_INDICATOR, while phone, satellite phone and
                // fax use the large-font variant; selectedAtPosition reacts only to these two
                // types.
                item.setType(PlaceItem.ItemType.DISCLOSURE_INDICATOR);

                additionals.add(item);
            }

            if (place.getTel() != null && place.getTel().length() > 0) {
                PlaceItem item = new PlaceItem();
                item.setCaption(this.fragment.getString(R.string.place_caption_for_phone));
                item.setValue(place.getTel());
                item.setType(PlaceItem.ItemType.DISCLOSURE_INDICATOR_AND_LARGE_FONT);

                additionals.add(item);
            }

            if (place.getSatelliteTel() != null && place.getSatelliteTel().length() > 0) {
                PlaceItem item = new PlaceItem();
                item.setCaption(this.fragment.getString(R.string.place_caption_for_satellite_phone));
                item.setValue(place.getSatelliteTel());
                item.setType(PlaceItem.ItemType.DISCLOSURE_INDICATOR_AND_LARGE_FONT);

                additionals.add(item);
            }

            if (place.getFax() != null && place.getFax().length() > 0) {
                PlaceItem item = new PlaceItem();
                item.setCaption(this.fragment.getString(R.string.place_caption_for_fax));
                item.setValue(place.getFax());
                item.setType(PlaceItem.ItemType.DISCLOSURE_INDICATOR_AND_LARGE_FONT);

                additionals.add(item);
            }

            if (place.getHref() != null && place.getHref().length() > 0) {
                PlaceItem item = new PlaceItem();
                item.setCaption(this.fragment.getString(R.string.place_caption_for_web));
                item.setValue(place.getHref());
                item.setType(PlaceItem.ItemType.DISCLOSURE_INDICATOR);

                additionals.add(item);
            }

            if (place.getEquipment() != null && place.getEquipment().length() > 0) {
                PlaceItem item = new PlaceItem();
                item.setCaption(this.fragment.getString(R.string.place_caption_for_equipment));
                item.setValue(place.getEquipment());
                item.setType(PlaceItem.ItemType.NORMAL);

                additionals.add(item);
            }

            // The section key is the literal text "null", not a null reference.
            Pair<String, List> pair = new Pair("null", additionals);
            dataSource.add(pair);
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // セルとヘッダービューの設定
    //////////////////////////////////////////////////////////////////////////
    public View getAmazingView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = this.fragment.getActivity().getLayoutInflater();
            convertView = inflater.inflate(R.layout.table_cell_view_blue, null);
        }

        // Every style that the branches below change is reset first, because a recycled cell keeps
        // the look of the last row it showed.
        convertView.findViewById(R.id.content_view).setBackgroundColor(this.fragment.getResources().getColor(R.color.white));

        PlaceItem item = (PlaceItem) this.getItem(position);

        TextView caption = (TextView) convertView.findViewById(android.support.v4.R.id.title);
        TextView description = (TextView) convertView.findViewById(R.id.description);
        ImageView image = (ImageView) convertView.findViewById(R.id.image);
        ImageView icon = (ImageView) convertView.findViewById(R.id.accessory_disclosure_indicator);
        image.setVisibility(View.VISIBLE);
        icon.setVisibility(View.VISIBLE);
        caption.setVisibility(View.VISIBLE);
        caption.setTextColor(this.fragment.getResources().getColor(R.color.blue));
        caption.setTextSize(12.0f);
        description.setTextColor(this.fragment.getResources().getColor(R.color.black));
        description.setTextSize(14.0f);
        description.setTypeface(Typeface.DEFAULT);

        if (item != null) {
            // A title row hides the caption and both images and shows its value in bold at size
            // 16.
            if (item.getType() == PlaceItem.ItemType.TITLE) {
                image.setVisibility(View.GONE);
                icon.setVisibility(View.GONE);
                caption.setVisibility(View.GONE);
                description.setText(item.geti18nValue());
                description.setTextSize(16.0f);
                description.setTypeface(Typeface.DEFAULT_BOLD);
            } else if( item.getType() == PlaceItem.ItemType.LEVEL) {
                image.setVisibility(View.GONE);
                icon.setVisibility(View.GONE);
                caption.setText(item.getCaption());

                // Each level adds its title, its value and a space, so levels titled A and B with
                // values ★★ and 30m read "A★★ B30m ".
                String s = "";
                for (PlaceLevel level : item.getLevels()) {
                    s += level.getTitle();
                    s += level.getValue() + " ";
                }
                description.setText(s);
            }
            else if (item.getType() == PlaceItem.ItemType.DISCLOSURE_INDICATOR ||
                    item.getType() == PlaceItem.ItemType.DISCLOSURE_INDICATOR_AND_LARGE_FONT) {
                if (item.getType() == PlaceItem.ItemType.DISCLOSURE_INDICATOR_AND_LARGE_FONT) {
                    description.setTextSize(14.0f);
                }
                image.setVisibility(View.GONE);
                icon.setVisibility(View.VISIBLE);
                caption.setText(item.getCaption());
                description.setText(item.geti18nValue());

                // Disclosure rows replace the white background with the table_cell_view drawable
                // and keep the disclosure icon visible.
                convertView.findViewById(R.id.content_view).setBackgroundDrawable(this.fragment.getResources().getDrawable(R.drawable.table_cell_view));
            }else if(item.getType() == PlaceItem.ItemType.AED_ELEVATION) {
                image.setVisibility(View.GONE);
                icon.setVisibility(View.GONE);
                caption.setVisibility(View.GONE);
                // AED rows show the raw value rather than geti18nValue.
                description.setText(item.getValue());
                description.setTextSize(14.0f);
                description.setTypeface(Typeface.DEFAULT);
            }else {
                image.setVisibility(View.GONE);
                icon.setVisibility(View.GONE);
                caption.setText(item.getCaption());
                description.setText(item.geti18nValue());
            }
        }

        PlaceAdapter self = this;
        // The tag holds the bound position and is read at click time, so a recycled cell reports
        // the row it currently shows.
        convertView.setOnClickListener((v -> self.selectedAtPosition((int) v.getTag())));
        convertView.setTag(position);

        return convertView;
    }

    private void selectedAtPosition(int position) {
        PlaceItem item = (PlaceItem) this.getItem(position);
        // Only disclosure rows and rows with no type go on; every other typed row ignores the tap.
        if (item.getType() != null &&
                item.getType() != PlaceItem.ItemType.DISCLOSURE_INDICATOR &&
                        item.getType() != PlaceItem.ItemType.DISCLOSURE_INDICATOR_AND_LARGE_FONT) return;

        // The action is chosen by comparing the caption with the localized strings set in
        // generateDataSource, so the two must stay identical: phone and satellite phone open the
        // phone alert, web calls presentWeb, and address calls presentPlaceMap.
        if (item.getCaption().equals(this.fragment.getString(R.string.place_caption_for_phone)) ||
                item.getCaption().equals(this.fragment.getString(R.string.place_caption_for_satellite_phone))) {
            ((PlaceFragment) this.fragment).presentPhoneAlert();
        }
        if (item.getCaption().equals(this.fragment.getString(R.string.place_caption_for_web))) {
            ((PlaceFragment) this.fragment).presentWeb();
        }
        if (item.getCaption().equals(this.fragment.getString(R.string.place_caption_for_address))) {
            ((PlaceFragment) this.fragment).presentPlaceMap();
        }
    }
}
