/*
 * Builds the sectioned list on the Otsu information screen. It downloads a commons index for a
 * fixed prefecture and city on a worker thread and parses it with Gson. It then rebuilds the data
 * source as a prefecture-link section followed by evacuation-order, shelter and volcanic sections.
 * Each row is a CommonsItem whose type decides both how getAmazingView draws it and where
 * selectedAtPosition navigates. Every location update schedules the same download again after one
 * second. The whole fetch is skipped while the main activity holds a GCM intent.
 */
package jp.minodex.disaster.otsu.list.adapter;

import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.json.commons.Commons;
import jp.minodex.core.json.commons.IndexResponse;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.sensor.CoreLocationInterface;
import jp.minodex.disaster.otsu.R;
import jp.minodex.disaster.otsu.fragment.OtsuInfoFragment;
import jp.minodex.guide.fragment.BrowserFragment;
import jp.minodex.guide.fragment.CommonsDetailFragment;
import jp.minodex.guide.fragment.CommonsMoreFragment;
import jp.minodex.guide.fragment.CommonsOtherLocalFragment;
import jp.minodex.guide.list.item.CommonsItem;

/**
 * InfoAdapter
 */
public class OtsuInfoAdapter extends CoreAdapter implements CoreLocationInterface.CoreLocationUpdateListener {
    /**
     * Stays null until fetchSuccess parses a response. addSectionWithCategory dereferences it, so
     * reloadData needs a completed fetch first.
     */
    private IndexResponse indexResponse;
    /**
     * Fixed values. They build the index URL and are also passed in the bundle of every row
     * selection.
     */
    private String prefecture = "滋賀県", city="大津市";

    public OtsuInfoAdapter(Fragment fragment) {
        super(fragment);
        // The download starts as soon as the adapter is constructed. fetch casts the fragment to
        // OtsuInfoFragment, so only that fragment type can be passed in.
        this.fetch();
    }

    private void fetch() {
        // With a GCM intent pending, this returns before showing the indicator or starting any
        // request.
        if(AppConfig.getInstance().getMainActivity() != null
                && AppConfig.getInstance().getMainActivity().getGcmIntent() != null) {
            return;
        }

        ((OtsuInfoFragment)this.fragment).removeFailedReverseGeocodingIfNeeded();
        ((OtsuInfoFragment)this.fragment).presentIndicator();

        final OtsuInfoAdapter self = this;
        final String urlString = URLStringFactory.URLStringForCommonsIndex(this.prefecture,this.city);
        // When no URL can be generated, a reverse-geocoding failure is set up on the fragment and
        // the failure path runs without starting a thread.
        if(urlString == null) {
            ((CoreFragment) this.fragment).setupFailedReverseGeocoding("URL_GENERATION_ERROR");
            this.fetchFailure(new Exception("URLString is null."));
            return;
        }
        (new Thread(() -> {
            try {
                String body = HttpClient.getString(urlString);
                self.fetchSuccess(body);
            } catch(Exception e) {
                e.printStackTrace();
                self.handler.post(() -> self.fetchFailure(e));
            }
        })).start();
    }

    private void fetchSuccess(final String body) {
        try {
            Gson gson = new Gson();
            // Parsing happens on the worker thread. If it throws, fetchFailure is called directly
            // from that thread rather than posted through handler.
            this.indexResponse = gson.fromJson(body, IndexResponse.class);
            final OtsuInfoAdapter self = this;
            // Hiding the indicator and rebuilding the list are posted through handler, so the
            // adapter's data changes where the handler runs, not on the worker thread.
            this.handler.post(() -> {
                ((OtsuInfoFragment) self.fragment).hideIndicator();
                self.reloadData();
            });
        } catch (final Exception e) {
            this.fetchFailure(e);
        }
    }

    public void reloadData() {
        this.generateDataSource();
        this.notifyDataSetChanged();
    }

    private void generateDataSource() {
        // Clearing first means that repeated fetches, such as those triggered by location updates,
        // replace the sections instead of appending duplicates.
        this.dataSource.clear();

        // ********** 都道府県の項目を生成 ****
        List<Object> list = new ArrayList<>();

        // The first section always holds a single OTSU_WEB row with no commons; three category
        // sections follow it in a fixed order.
        list.add(getCommonsItem(null, fragment.getString(R.string.otsu_info_prefecture_cell_title), CommonsItem.ItemType.OTSU_WEB));
        Pair<String, List<Object>> item = new Pair<>(fragment.getString(R.string.otsu_info_prefecture_section_title), list);
        this.dataSource.add(item);

        // ********** 避難指示/勧告の項目を生成 ************
        this.addSectionWithCategory("EvacuationOrder");

        // ********** 避難所の項目を生成 ********************
        this.addSectionWithCategory("Shelter");

        // ********** 噴火警戒レベルの項目を生成 ************
        this.addSectionWithCategory("VolcanicCms");

    }

    /**
     * Every category section gets exactly two rows. For example, a Shelter list of five entries
     * gives [newest entry as NORMAL, OTHER], while a null or empty list gives [NO_DATA, OTHER].
     * The NORMAL row is built directly and has no category set, unlike the rows from
     * getCommonsItem.
     */
    private void addSectionWithCategory(String category) {
        // データソース
        List<Object> commonsList = new ArrayList<>();
        // リストデータの取得
        List<Commons> list = indexResponse.getCommonsList(category);
        // タイトルの取得
        String title = indexResponse.getSectionTitle(this.fragment.getActivity(), category);
        // 新着データ(一つ目のみ)
        if(list != null && list.size() != 0) {
            CommonsItem item = new CommonsItem();
            item.setCommons(list.get(0));
            item.setType(CommonsItem.ItemType.NORMAL);
            commonsList.add(item);
            commonsList.add(this.getCommonsItem(null, category, CommonsItem.ItemType.OTHER));
            Pair<String, List<Object>> pair = new Pair<>(title, commonsList);
            this.dataSource.add(pair);
        } else {
            commonsList.add(this.getCommonsItem(null, category, CommonsItem.ItemType.NO_DATA));
            commonsList.add(this.getCommonsItem(null, category, CommonsItem.ItemType.OTHER));
            Pair<String, List<Object>> pair = new Pair<>(title, commonsList);
            this.dataSource.add(pair);
        }
    }

    /**
     * The category is set for every type, but the commons is stored only for NORMAL items; callers
     * here pass null for it.
     */
    private CommonsItem getCommonsItem(Commons commons, String category, CommonsItem.ItemType type){
        CommonsItem item = new CommonsItem();
        item.setCategory(category);
        item.setType(type);
        if(type==CommonsItem.ItemType.NORMAL) {
            item.setCommons(commons);
            item.setType(type);
        }
        return item;
    }


    @Override
    public void configurePinnedHeader(View headerView, int position, int alpha) {
        String[] sections = (String[])this.getSections();
        String title = sections[this.getSectionForPosition(position)];
        TextView textView = (TextView) headerView;
        // A null title, or the literal text "null", makes the header's background and text fully
        // transparent, so no header shows for that section.
        if (title == null || title.equals("null")) {
            textView.setBackgroundColor(0x00000000);
            textView.setTextColor(0x00000000);
        } else {
            textView.setText(title);
            textView.setBackgroundDrawable(this.fragment.getActivity().getResources()
                    .getDrawable(R.drawable.table_section_view_blue));
            textView.setPadding(8,8,0,0);
            // The text is black and uses alpha as its opacity. For example, alpha 255 gives
            // 0xFF000000, opaque black, and alpha 128 gives 0x80000000, half transparent.
            textView.setTextColor( alpha << 24 | (0x000000));
        }
    }

    @Override
    public View getAmazingView(int position, View convertView, ViewGroup parent) {
        CommonsItem item = (CommonsItem) this.getItem(position);

        // Rows are recycled, so every style below is reset on each call before the per-type
        // changes. Without the reset, a recycled NO_DATA row would keep its hidden description and
        // arrow.
        if (convertView == null) {
            convertView = this.fragment.getActivity().getLayoutInflater()
                    .inflate(R.layout.table_cell_view_blue, null);
        }

        View contentView = convertView.findViewById(R.id.content_view);
        contentView.setBackgroundResource(R.drawable.table_cell_view);

        TextView titleView = (TextView) convertView.findViewById(R.id.title);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextSize(16.0f);
        titleView.setGravity(Gravity.LEFT);
        titleView.setVisibility(View.VISIBLE);

        TextView descriptionView = (TextView) convertView.findViewById(R.id.description);
        descriptionView.setTypeface(Typeface.DEFAULT);
        descriptionView.setTextSize(14.0f);
        descriptionView.setGravity(Gravity.LEFT);
        descriptionView.setVisibility(View.VISIBLE);

        ImageView imageView = (ImageView) convertView.findViewById(R.id.accessory_disclosure_indicator);
        imageView.setVisibility(View.VISIBLE);
        if(item != null) {
            if(item.getType() == CommonsItem.ItemType.NORMAL) {
                titleView.setText(item.getCommons().getPn_title());
                descriptionView.setText(item.getCommons().getPn_body());
            } else if(item.getType() == CommonsItem.ItemType.NO_DATA) {
                contentView.setBackgroundColor(this.fragment.getResources().getColor(R.color.white));
                titleView.setText(this.fragment
                        .getString(R.string.commons_no_data_title));
                titleView.setTypeface(Typeface.DEFAULT);
                descriptionView.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
            } else if(item.getType() == CommonsItem.ItemType.ABOUT_L_ALERT) {
                titleView.setText(fragment.getString(R.string.commons_about_l_alert));
                descriptionView.setVisibility(View.GONE);
            } else if(item.getType() == CommonsItem.ItemType.OTSU_WEB) {
                titleView.setText(fragment.getString(R.string.otsu_info_prefecture_cell_title));
                descriptionView.setVisibility(View.GONE);
            } else if(item.getType() == CommonsItem.ItemType.OTHER) {
                // The label of an OTHER row depends on its category: one category string gets the
                // "other" text, and every other category gets the history text.
                if(item.getCategory().equals("WeatherEmergencyWarningsAndWarningsAndAdvisories")) {
                    titleView.setText(fragment.getString(R.string.commons_other));
                } else {
                    titleView.setText(fragment.getString(R.string.commons_history));
                }
                titleView.setTextSize(12);
                titleView.setGravity(Gravity.CENTER);
                descriptionView.setVisibility(View.GONE);
            }
        }

        // The click handler reads the position from the view's tag, which is updated on every
        // call. A recycled view therefore always reports the row it currently shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                selectedAtPosition((int) view.getTag());
            }
        });
        convertView.setTag(position);
        return convertView;
    }

    private void selectedAtPosition(int position) {
        CommonsItem item =(CommonsItem) this.getItem(position);
        // The same bundle is built for every row type; commons is null for every row except NORMAL
        // rows.
        Bundle bundle = new Bundle();
        bundle.putString("prefecture", prefecture);
        bundle.putString("city",city);
        bundle.putString("category", item.getCategory());
        bundle.putParcelable("commons", item.getCommons());
        bundle.putString("navigation_back_text", ((OtsuInfoFragment)this.fragment).getNavigationTitleText());
        // NORMAL rows, OTHER rows, and ABOUT_L_ALERT rows push a fragment onto the parent
        // container. NO_DATA rows do nothing. OTSU_WEB rows open the prefecture URL from string
        // resources in another app through ACTION_VIEW.
        if(item.getType() == CommonsItem.ItemType.NORMAL) {
            AppUtil.gaiSend(this.fragment.getActivity(), "大津市情報-詳細");
            CommonsDetailFragment newFragment = new CommonsDetailFragment();
            newFragment.setArguments(bundle);
            ((BaseContainerFragment)this.fragment.getParentFragment()).pushFragment(newFragment,true);
        } else if(item.getType() == CommonsItem.ItemType.NO_DATA){

        } else if(item.getType() == CommonsItem.ItemType.ABOUT_L_ALERT) {
            // The asset path is passed through AppUtil.i18nAssetURL before being handed to
            // BrowserFragment.
            bundle.putString("url_string", AppUtil.i18nAssetURL("file:///android_asset/lalert_caution.html",this.fragment.getActivity()));
            bundle.putString("navigation_title_text",this.fragment.getString(R.string.commons_about_l_alert));
            BrowserFragment newFragment = new BrowserFragment();
            newFragment.setArguments(bundle);
            ((BaseContainerFragment)this.fragment.getParentFragment()).pushFragment(newFragment, true);
        } else if(item.getType() == CommonsItem.ItemType.OTSU_WEB) {
            AppUtil.gaiSend(this.fragment.getActivity(), "大津市情報-滋賀県防災情報-滋賀県 土砂災害降雨危険度");
            final Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(fragment.getActivity().getString(R.string.otsu_info_prefecture_url)));
            fragment.startActivity(intent);
        } else if(item.getType() == CommonsItem.ItemType.OTHER) {
            if(item.getCategory().equals("WeatherEmergencyWarningsAndWarningsAndAdvisories")) {
                CommonsOtherLocalFragment newFragment = new CommonsOtherLocalFragment();
                newFragment.setArguments(bundle);
                ((BaseContainerFragment)this.fragment.getParentFragment()).pushFragment(newFragment, true);
            } else {
                //履歴
                AppUtil.gaiSend(this.fragment.getActivity(), "大津市情報-履歴");
                CommonsMoreFragment newFragment = new CommonsMoreFragment();
                newFragment.setArguments(bundle);
                ((BaseContainerFragment)this.fragment.getParentFragment()).pushFragment(newFragment, true);
            }
        }
    }

    @Override
    public void onUpdate(Location curLocation, long curTime, Location lastLocation, long lastTime) {
        // The location arguments are not used. Each update schedules a fetch of the same fixed
        // prefecture and city URL 1000 ms later, so closely spaced updates each lead to a separate
        // request.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fetch();
            }
        },1000);
    }
}
