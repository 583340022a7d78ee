/*
 * Shows a list of regional links for the device's current prefecture and city. fetch clears any
 * earlier failure state, shows the fragment's indicator and asks ReverseGeocoder for the place
 * names. On success it builds the section title and a link-list URL, then downloads that URL with
 * HttpClient on a new thread; fetchSuccess parses the JSON array and posts the rebuild of
 * dataSource to the main-thread handler. Failures at each stage record a reason on the fragment
 * and go to fetchFailure. Location updates rerun the whole fetch, and tapping a row opens its link
 * in a BrowserFragment pushed onto the parent container.
 */
package jp.minodex.guide.list.adapter;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.ReverseGeocoder;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.sensor.CoreLocationInterface;
import jp.minodex.disaster.otsu.R;
import jp.minodex.guide.fragment.BrowserFragment;
import jp.minodex.guide.fragment.RegionalInfoFragment;
import jp.minodex.guide.list.item.RegionalInfoItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegionalInfoAdapter extends CoreAdapter implements CoreLocationInterface.CoreLocationUpdateListener {
    /**
     * 都道府県名
     */
    private String prefecture = null;

    /**
     * 市区町村名
     */
    private String city = null;

    /**
     * セクションタイトル
     *
     */
    private String sectionTitle = "";

    /**
     * コンストラクタ
     * @param fragment
     */
    public RegionalInfoAdapter(Fragment fragment)
    {
        super(fragment);

        // The fetch starts as soon as the adapter is created, so the fragment must already be a
        // RegionalInfoFragment that can show its indicator.
        fetch();
    }

    /**
     * フェッチ
     */
    private void fetch()
    {
        // Named reference so the anonymous callbacks below can write the adapter's fields.
        final RegionalInfoAdapter adapter = this;

        ((CoreFragment)fragment).removeFailedReverseGeocodingIfNeeded();

        ((RegionalInfoFragment)RegionalInfoAdapter.this.fragment).presentIndicator();

        ReverseGeocoder.getInstance().doReverseGeocode(new ReverseGeocoder.ReverseGeocoderCallback()
        {
            @Override
            public void reverseGeocodingSuccess(String prefecture, String city)
            {
                // The third format argument is always an empty string; only prefecture and city
                // vary.
                adapter.sectionTitle = String.format(RegionalInfoAdapter.this.fragment.getString(R.string.regional_info_section_title_template), prefecture, city, "");

                adapter.prefecture = prefecture;
                adapter.city = city;

                final String URLString = URLStringFactory.URLStringForRegionalLink(adapter.prefecture, adapter.city);

                // With no URL, the download step is skipped and the failure path runs directly
                // inside the geocoder callback.
                if (URLString == null)
                {
                    ((CoreFragment) adapter.fragment).setupFailedReverseGeocoding("URL_GENERATION_ERROR");

                    fetchFailure(new Exception("URLString is null."));
                    return;
                }

                // The HTTP request blocks, so it runs on its own thread; fetchSuccess is therefore
                // called off the main thread and hands UI work to handler itself.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String res =  HttpClient.getString(URLString);
                            fetchSuccess(res);
                        } catch (final Exception e) {
                            e.printStackTrace();

                            // Failure handling touches the fragment's views, so it is posted back
                            // to the main thread rather than run on the worker thread.
                            handler.post(new Runnable(){
                                @Override
                                public void run() {
                                    ((CoreFragment) adapter.fragment).setupFailedReverseGeocoding((e == null) ? "UNKNOWN" : e.getMessage());

                                    fetchFailure(e);
                                }
                            });
                        }
                    }
                });
                thread.start();

            }

            @Override
            public void reverseGeocodingFailure(Exception error) {
                ((CoreFragment)adapter.fragment).setupFailedReverseGeocoding((error == null) ? "UNKNOWN" : error.getMessage());

                fetchFailure(error);
            }
        });
    }

    /**
     * ロケーションアップデート受信
     * @param newLocation
     * @param newUpdatesTime
     * @param oldLocation
     * @param oldUpdatesTime
     */
    @Override
    public void onUpdate(Location newLocation, long newUpdatesTime, Location oldLocation, long oldUpdatesTime)
    {
        // Every update schedules its own fetch one second later; updates that arrive close
        // together are not merged, so each one causes a separate geocode and download.
        handler.postDelayed(new Runnable(){
            @Override
            public void run() {
                fetch();
            }
        },1000);
    }

    /**
     * 受信成功
     * @param data
     */
    private void fetchSuccess(String data)
    {
        try
        {
            final RegionalInfoAdapter adapter = this;
            // Parsing runs on the worker thread; if the body is not a JSON array, the exception
            // goes to fetchFailure and the list keeps its previous rows.
            adapter.jsonArray = new JSONArray(data);

            // The adapter and the fragment's views may only be changed on the main thread, so
            // hiding the indicator, rebuilding and notifying are posted together.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((RegionalInfoFragment)adapter.fragment).hideIndicator();
                    adapter.generateDataSource();
                    adapter.notifyDataSetChanged();
                }
            });
        }
        catch (Exception e)
        {
            fetchFailure(e);
        }
    }

    /**
     * データソースの生成
     */
    private void generateDataSource()
    {
        // セクション名が取れていないと意味がない
        if (this.sectionTitle == null || this.sectionTitle.length() == 0)
        {
            // sectionTitle becomes non-empty only in reverseGeocodingSuccess, so before that the
            // previous dataSource is left as it is.
            return;
        }

        try
        {
            // Clearing happens before the loop; if any element throws, for instance one that is
            // not a JSONObject, the section is never added and the list ends up empty.
            this.dataSource.clear();

            List models = new ArrayList<>();

            for (int i = 0; i < this.jsonArray.length(); i++)
            {
                JSONObject item = (JSONObject)this.jsonArray.get(i);
                RegionalInfoItem newItem = new RegionalInfoItem();

                // 新アイテムが作れるかどうか判定
                boolean canCreateNewItem = (item.has("name") && item.has("url"));

                // Both keys are required, so an entry missing either one is skipped rather than
                // ending the whole build through the catch below.
                if (canCreateNewItem == true)
                {
                    newItem.setURLString(item.getString("url"));
                    newItem.setName(item.getString("name"));
                    models.add(newItem);
                }
            }
            // All kept entries go into one section titled with sectionTitle; for example, four
            // entries with one lacking "url" give one section with three rows.
            Pair pair = new Pair<>(this.sectionTitle, models);
            this.dataSource.add(pair);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * ピンオビューに値をセット
     * @param header
     * @param position
     * @param alpha
     */
    @Override
    public void configurePinnedHeader(View header, int position, int alpha)
    {
        // Looks up the title of the section that contains position.
        String[] sections = (String[])this.getSections();
        int sectionIndex  = this.getSectionForPosition(position);
        String sectionTitle = sections[sectionIndex];

        TextView textView = (TextView)header;
        // The literal string "null" marks a section that has no visible header, the same key the
        // other adapters in this package use for their single section.
        if((sectionTitle != null) && (sectionTitle.equals("null") == false)) {
            textView.setText(sectionTitle);
            textView.setBackgroundDrawable(this.fragment.getActivity().getResources().getDrawable(R.drawable.table_section_view_orange));
            textView.setPadding(8, 8, 0, 0);
            // Puts alpha in the top byte over black RGB, so alpha 255 gives opaque 0xFF000000 and
            // alpha 0 gives invisible text as the header fades.
            textView.setTextColor(alpha << 24 | 0);
        }
        else {
            textView.setBackgroundColor(0);
            textView.setTextColor(0);
        }
    }


    /**
     * セル取得
     * @param position
     * @param convertView
     * @param parent
     * @return View
     */
    @Override
    public View getAmazingView(int position, View convertView, ViewGroup parent)
    {
        // 該当セルへの参照を取得する（なければ作る）
        if (convertView == null)
        {
            convertView = this.fragment.getActivity().getLayoutInflater().inflate(R.layout.table_cell_view_orange, null);
        }

        // データソースから設定を取得
        RegionalInfoItem item = (RegionalInfoItem)getItem(position);

        // タイトル
        TextView titleView = (TextView)convertView.findViewById(android.support.v4.R.id.title);

        // Rows 0 and 1 show the prefecture and city link labels built from the geocoded names
        // instead of the item's own name; selectedAtPosition applies the same rule to the next
        // screen's title.
        if(item != null)
        {
            // セクション名、もしくはアイテム名をセット
            // 最初の2つに関しては、都道府県、市区町村の情報が保持されていればそこに値をセットする
            if (position == 0 && this.prefecture != null)
            {
                titleView.setText(String.format(this.fragment.getString(R.string.regional_info_prefecture_link_template), this.prefecture));
            }
            else if (position == 1 && this.city != null)
            {
                titleView.setText(String.format(this.fragment.getString(R.string.regional_info_city_link_template), this.city));
            }
            else
            {
                titleView.setText(item.getName());
            }
        }
        TextView descriptionView = (TextView)convertView.findViewById(R.id.description);
        // These rows show only a title, so the description view is always hidden.
        descriptionView.setVisibility(View.GONE);

        // セルクリック時の処理登録
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position from the tag rather than the captured parameter, because
                // setTag below updates it on every bind of a recycled view.
                int position = (Integer)v.getTag();
                selectedAtPosition(position);
            }
        });

        convertView.setTag(position);

        return convertView;
    }

    /**
     * 指定インデックスのセルが選択された時に動く処理
     * @param position
     */
    private void selectedAtPosition(int position)
    {
        RegionalInfoItem item = (RegionalInfoItem)this.getItem(position);
        Bundle args = new Bundle();

        // URLをセット
        args.putString("url_string", item.getURLString());

        // 遷移後画面でのタイトルをセット
        // 最初の2つに関しては、都道府県、市区町村の情報が保持されていればそこに値をセットする
        if (position == 0 && this.prefecture != null)
        {
            args.putString("navigation_title_text", String.format(this.fragment.getString(R.string.regional_info_prefecture_link_template), this.prefecture));
        }
        else if (position == 1 && this.city != null)
        {
            args.putString("navigation_title_text", String.format(this.fragment.getString(R.string.regional_info_city_link_template), this.city));
        }
        else
        {
            args.putString("navigation_title_text", item.getName());
        }

        // 遷移後画面での戻るボタンのタイトル
        args.putString("navigation_back_text", ((RegionalInfoFragment)this.fragment).getNavigationTitleText());

        // The browser screen's back button is labelled with this screen's navigation title, and
        // the push goes through the parent fragment, which must be a BaseContainerFragment.
        BrowserFragment nextFragment = new BrowserFragment();
        nextFragment.setArguments(args);

        ((BaseContainerFragment)fragment.getParentFragment()).pushFragment(nextFragment, true);
    }
}
