/*
 * Builds the sectioned list of disaster information for the user's current area. The constructor
 * and each location update call fetch, which reverse-geocodes, builds the index URL from
 * prefecture and city, downloads it on a worker thread and parses it into indexResponse; handler
 * then hides the indicator and rebuilds the rows. generateDataSource turns indexResponse into
 * (title, rows) pairs according to the fragment's selected radio button, getAmazingView styles
 * each row by type, and a tap pushes the matching fragment onto the parent container. The fragment
 * is cast to CommonsFragment throughout and its parent to BaseContainerFragment.
 */
package jp.minodex.guide.list.adapter;

import android.graphics.Typeface;
import android.location.Location;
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
import jp.minodex.core.net.ReverseGeocoder;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.sensor.CoreLocationInterface;
import jp.minodex.disaster.otsu.R;
import jp.minodex.guide.fragment.BrowserFragment;
import jp.minodex.guide.fragment.CommonsDetailFragment;
import jp.minodex.guide.fragment.CommonsFragment;
import jp.minodex.guide.fragment.CommonsMoreFragment;
import jp.minodex.guide.fragment.CommonsOtherLocalFragment;
import jp.minodex.guide.list.item.CommonsItem;

public class CommonsAdapter extends CoreAdapter implements CoreLocationInterface.CoreLocationUpdateListener {

    /**
     * Written by the last successful reverse geocoding and copied into every tap's bundle; both
     * are null until that first success.
     */
    private String prefecture, city;
    private IndexResponse indexResponse;

    public CommonsAdapter(Fragment oFragment) {
        super(oFragment);
        // Fetching starts as soon as the adapter is built, so the fragment passed in must already
        // be able to show its indicator and error message.
        fetch();
    }

    private void fetch() {

        // GCMIntentを優先する
        if (AppConfig.getInstance().getMainActivity() != null && AppConfig.getInstance().getMainActivity().getGcmIntent() != null) {
            // When MainActivity holds an intent from a push message the fetch is skipped entirely,
            // leaving that message's flow in charge; no indicator or error is shown in that case.
            return;
        }

        // フェッチ直前には逆ジオコーディング失敗エラーメッセージを消しておく
        ((CommonsFragment) this.fragment).removeFailedReverseGeocodingIfNeeded();

        // インジケータを見せる
        ((CommonsFragment) this.fragment).presentIndicator();

        // 逆ジオコーディング
        ReverseGeocoder.getInstance().doReverseGeocode(new ReverseGeocoder.ReverseGeocoderCallback() {
            @Override
            public void reverseGeocodingSuccess(String pPrefecture, String pCity) {
                // Stored before the URL step, so even a failed URL build leaves these set for
                // later taps.
                prefecture = pPrefecture;
                city = pCity;

                // URL組み立て
                final String URLString = URLStringFactory.URLStringForCommonsIndex(prefecture, city);
                // A null URL is reported to the fragment as URL_GENERATION_ERROR and no request is
                // made.
                if (URLString == null) {
                    ((CoreFragment) fragment).setupFailedReverseGeocoding("URL_GENERATION_ERROR"); // hard coded
                    fetchFailure(new Exception("URLString is null."));
                    return;
                }

                // HTTP
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String response = HttpClient.getString(URLString);
                            fetchSuccess(response);
                        } catch (final Exception e) {
                            e.printStackTrace();
                            // The error is reported through handler so the fragment is updated
                            // from the handler's thread rather than from this worker thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ((CoreFragment) fragment).setupFailedReverseGeocoding(e == null ? "UNKNOWN" : e.getMessage());
                                    fetchFailure(e);
                                }
                            });
                        }
                    }
                }).start();
            }

            @Override
            public void reverseGeocodingFailure(Exception e) {
                ((CoreFragment) fragment).setupFailedReverseGeocoding(e == null ? "UNKNOWN" : e.getMessage());
                fetchFailure(e);
            }
        });
    }

    private void fetchSuccess(String response) {

        try {
            // インデックス変換
            indexResponse = new Gson().fromJson(response, IndexResponse.class);

            // 表示再生成
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // インジケータを消す
                    ((CommonsFragment) fragment).hideIndicator();

                    // The list is rebuilt only after the new indexResponse is assigned, so
                    // generateDataSource reads the fresh download.
                    reloadData();
                }
            });
        } catch (Exception e) {
            fetchFailure(e);
        }
    }

    // このアダプタのテーブルビューを再読み込みする
    public void reloadData() {
        // The data source is regenerated before notifyDataSetChanged so the list reads the new
        // sections on redraw.
        generateDataSource();
        notifyDataSetChanged();
    }

    // -------------------------------------------------------------------------------------------------------
    // データソース生成
    // -------------------------------------------------------------------------------------------------------

    private void generateDataSource() {
        // Rows are rebuilt from scratch each call; if indexResponse is still null because no fetch
        // has succeeded, the first call throws, the exception is printed and the list stays empty.
        dataSource.clear();
        try {
            // カテゴリの配列を決定する
            List<String> categories;
            // The radio button picks the data set: the L-Alert button selects the sorted Commons
            // categories, any other selection the sorted JMX categories.
            if (((CommonsFragment) fragment).getCheckedRadioButtonId() == R.id.button_l_alert) {
                categories = indexResponse.getSortedCommonsCategories();
            } else {
                categories = indexResponse.getSortedJmxCategories();
            }

            // Lアラートモードの場合にのみ、L-ALERTのおしらせセクションを入れる
            if (((CommonsFragment) fragment).getCheckedRadioButtonId() == R.id.button_l_alert) {
                List<CommonsItem> children = new ArrayList<CommonsItem>();
                // 「Lアラートとは?」
                children.add(getCommonsItem(null, "", CommonsItem.ItemType.ABOUT_L_ALERT));
                // The title "null" is a marker: configurePinnedHeader paints such a header with
                // transparent background and text, so the about row sits under an invisible
                // header.
                Pair<String, List<CommonsItem>> s = new Pair<String, List<CommonsItem>>("null", children);
                dataSource.add(s);
            }

            // Example: L-Alert mode with categories [A, PSN, B], A holding two entries and B none,
            // gives sections "null" [ABOUT], A's title [NORMAL, NORMAL, OTHER] and B's title
            // [NO_DATA, OTHER]; PSN is dropped, so 3 sections and 8 rows.
            for (String category : categories) {

                // PSNは表示しない
                if (category.equals("PSN")) {
                    continue;
                }

                // セクションを作って詰める
                String title = indexResponse.getSectionTitle(fragment.getActivity(), category);
                List<Commons> commonsList = indexResponse.getCommonsList(category);

                // 情報が無い場合はデータなしの行を入れて次へ
                if (commonsList == null || commonsList.size() == 0) {
                    List<CommonsItem> children = new ArrayList<CommonsItem>();
                    children.add(getCommonsItem(null, category, CommonsItem.ItemType.NO_DATA));
                    children.add(getCommonsItem(null, category, CommonsItem.ItemType.OTHER));
                    Pair<String, List<CommonsItem>> s = new Pair<String, List<CommonsItem>>(title, children);
                    dataSource.add(s);
                    continue;
                }

                // 子供を作る
                List<CommonsItem> children = new ArrayList<CommonsItem>();
                for (Commons commons : commonsList) {

                    // エントリを作る
                    CommonsItem item = new CommonsItem();
                    item.setCommons(commons);
                    item.setType(CommonsItem.ItemType.NORMAL);

                    // 子に登録
                    children.add(item);
                }

                // その他を表示
                children.add(getCommonsItem(null, category, CommonsItem.ItemType.OTHER));

                // データ登録
                Pair<String, List<CommonsItem>> s = new Pair<String, List<CommonsItem>>(title, children);
                dataSource.add(s);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // カテゴリと種別からアイテムを作る（通常アイテムの場合のみ内容を持たせる）
    private CommonsItem getCommonsItem(Commons oContent, String oCategory, CommonsItem.ItemType oType) {
        CommonsItem item = new CommonsItem();
        item.setCategory(oCategory);
        item.setType(oType);

        // Content is attached only for NORMAL; every call in this class passes null content with a
        // non-NORMAL type, so these items carry just category and type.
        if (oType == CommonsItem.ItemType.NORMAL) {
            item.setCommons(oContent);
            item.setType(oType);
        }
        return item;
    }

    // -------------------------------------------------------------------------------------------------------
    // テーブルビューデリゲート
    // -------------------------------------------------------------------------------------------------------

    @Override
    public void configurePinnedHeader(View oView, int oPosition, int oAlpha) {
        int section = getSectionForPosition(oPosition);
        // The section's title comes from the getSections array of the base adapter, indexed by the
        // section that contains oPosition.
        String title = ((String[]) getSections())[section];
        TextView headerView = (TextView) oView;
        if (title == null || title.equals("null")) {
            // Colour 0 is fully transparent, hiding the header for the "null" marker section.
            headerView.setBackgroundColor(0);
            headerView.setTextColor(0);
        } else {
            headerView.setText(title);
            headerView.setBackgroundDrawable(fragment.getActivity().getResources().getDrawable(R.drawable.table_section_view_orange));
            headerView.setPadding(8, 8, 0, 0);
            // Text colour is black with oAlpha as the alpha byte: oAlpha 255 gives 0xFF000000
            // (opaque black) and 128 gives 0x80000000 (half transparent).
            headerView.setTextColor(oAlpha << 24 | 0x000000);
        }
    }

    @Override
    public View getAmazingView(int oPosition, View oConvertView, ViewGroup oParent) {
        final CommonsItem item = (CommonsItem) getItem(oPosition);

        View resView = null;
        // A new row view is inflated only when the list has none to recycle.
        if (oConvertView == null) {
            resView = fragment.getActivity().getLayoutInflater().inflate(R.layout.table_cell_view_orange, null);
        } else {
            resView = oConvertView;
        }

        // コンテントビュー
        View cv = resView.findViewById(R.id.content_view);
        // Every style attribute is reset here before the type branch, because a recycled view may
        // still carry NO_DATA's white background, OTHER's 12sp centred title, or a hidden
        // description and indicator from its previous row.
        cv.setBackgroundResource(R.drawable.table_cell_view);

        // タイトル
        TextView title = (TextView) resView.findViewById(android.support.v4.R.id.title);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextSize(16.0f);
        title.setGravity(Gravity.LEFT);
        title.setVisibility(View.VISIBLE);

        // 説明
        TextView description = (TextView) resView.findViewById(R.id.description);
        description.setTypeface(Typeface.DEFAULT);
        description.setTextSize(14.0f);
        description.setGravity(Gravity.LEFT);
        description.setVisibility(View.VISIBLE);

        // Disclosure
        ImageView disclosureIndicator = (ImageView) resView.findViewById(R.id.accessory_disclosure_indicator);
        disclosureIndicator.setVisibility(View.VISIBLE);

        if (item != null) {
            if (item.getType() == CommonsItem.ItemType.NORMAL) {
                title.setText(item.getCommons().getPn_title());
                description.setText(item.getCommons().getPn_body());
            } else if (item.getType() == CommonsItem.ItemType.NO_DATA) {
                cv.setBackgroundColor(fragment.getResources().getColor(R.color.white));
                title.setText(fragment.getString(R.string.commons_no_data_title));
                title.setTypeface(Typeface.DEFAULT);
                description.setVisibility(View.GONE);
                disclosureIndicator.setVisibility(View.GONE);
            } else if (item.getType() == CommonsItem.ItemType.ABOUT_L_ALERT) {
                title.setText(fragment.getString(R.string.commons_about_l_alert));
                description.setVisibility(View.GONE);

            } else if (item.getType() == CommonsItem.ItemType.OTHER) {
                // This category name decides both the label here and the destination in
                // selectedAtPosition: it gets the commons_other label, every other category the
                // history label.
                if (item.getCategory().equals("WeatherEmergencyWarningsAndWarningsAndAdvisories")) {
                    title.setText(fragment.getString(R.string.commons_other));
                } else {
                    title.setText(fragment.getString(R.string.commons_history));
                }
                title.setTextSize(12.0f);
                title.setGravity(Gravity.CENTER);
                description.setVisibility(View.GONE);
            }
        }

        // The position is read from the view's tag at click time, so a recycled view whose tag was
        // reset below sends the tap to its current row.
        resView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedAtPosition((Integer) v.getTag());
            }
        });
        resView.setTag(oPosition);

        return resView;
    }

    // -------------------------------------------------------------------------------------------------------
    // セルタップイベント処理
    // -------------------------------------------------------------------------------------------------------

    private void selectedAtPosition(int oPosition) {

        // アイテム
        CommonsItem item = (CommonsItem) getItem(oPosition);

        // 遷移先へのバンドル用意
        Bundle bundle = new Bundle();
        // Prefecture and city are those of the last reverse geocoding; for non-NORMAL items the
        // commons value is whatever the item holds, since getCommonsItem never attached content.
        bundle.putString("prefecture", prefecture);
        bundle.putString("city", city);
        bundle.putString("category", item.getCategory());
        bundle.putParcelable("commons", item.getCommons());
        bundle.putString("navigation_back_text", ((CommonsFragment) fragment).getNavigationTitleText());

        // 選ばれたタイプで分岐
        if (item.getType() == CommonsItem.ItemType.NORMAL) {

            // Google Analytics
            AppUtil.gaiSend(fragment.getActivity(), "防災情報-詳細");

            // 詳細表示フラグメント
            CommonsDetailFragment fragment = new CommonsDetailFragment();
            fragment.setArguments(bundle);
            ((BaseContainerFragment) this.fragment.getParentFragment()).pushFragment(fragment, true);
        } else if (item.getType() == CommonsItem.ItemType.NO_DATA) {
            // nop
        } else if (item.getType() == CommonsItem.ItemType.ABOUT_L_ALERT) {

            // ローカルHTMLへのプリパレーションとプッシュを実行
            bundle.putString("url_string", AppUtil.i18nAssetURL("file:///android_asset/lalert_caution.html", fragment.getActivity()));
            bundle.putString("navigation_title_text", fragment.getString(R.string.commons_about_l_alert));
            BrowserFragment fragment = new BrowserFragment();
            fragment.setArguments(bundle);
            ((BaseContainerFragment) this.fragment.getParentFragment()).pushFragment(fragment, true);

        } else if (item.getType() == CommonsItem.ItemType.OTHER) {

            // [WeatherEmergencyWarningsAndWarningsAndAdvisories]はその他の地域、それ以外は履歴を表示する
            if (item.getCategory().equals("WeatherEmergencyWarningsAndWarningsAndAdvisories")) {
                AppUtil.gaiSend(fragment.getActivity(), "防災情報-その他の地域");

                // その他の地域の表示
                CommonsOtherLocalFragment f = new CommonsOtherLocalFragment();
                f.setArguments(bundle);
                ((BaseContainerFragment) fragment.getParentFragment()).pushFragment(f, true);
            } else {
                AppUtil.gaiSend(fragment.getActivity(), "防災情報-履歴");

                // 過去リスト
                CommonsMoreFragment f = new CommonsMoreFragment();
                f.setArguments(bundle);
                ((BaseContainerFragment) fragment.getParentFragment()).pushFragment(f, true);
            }
        }
    }

    // -------------------------------------------------------------------------------------------------------
    // CoreLocation
    // -------------------------------------------------------------------------------------------------------

    @Override
    public void onUpdate(Location oldLoc, long oldTime, Location newLoc, long newTime) {
        // Each location update schedules one fetch 1000 ms later, which repeats reverse geocoding
        // and the download and rebuilds the list; updates arriving within that second each
        // schedule their own fetch.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fetch();
            }
        }, 1000);
    }
}
