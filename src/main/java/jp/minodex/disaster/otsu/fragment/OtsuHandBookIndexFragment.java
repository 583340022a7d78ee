package jp.minodex.disaster.otsu.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.disaster.otsu.MainActivity;
import jp.minodex.disaster.otsu.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 大津市ハンドブックFragment
 *
 */
public class OtsuHandBookIndexFragment extends CoreFragment {
    OtsuHandBookAdapter adapter;
    AmazingListView listView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.view = (View)inflater.inflate(R.layout.otsu_safety_fragment, null);
		this.setupNavigation();        
		return this.view;
	}

    @Override
	public void onResume() {
		super.onResume();
		this.setupList();
	}	
	/**
     * ナビゲーション設定処理
     */
    private void setupNavigation() {
        LinearLayout navigationIndicator = (LinearLayout)this.view.findViewById(R.id.navigation);
        View naviagationTitle = navigationIndicator.findViewById(R.id.navigation_title);
        this.navigationTitleText = getString(R.string.otsu_hand_book_initial_title_label);    	
        TextView titleText = (TextView)naviagationTitle.findViewById(R.id.title);
        titleText.setText(this.navigationTitleText);
        //戻る
        View left_button = navigationIndicator.findViewById(R.id.left_button);
        ImageView imageView = (ImageView)left_button.findViewById(R.id.image);
        imageView.setImageResource(R.drawable.navigation_back_indicator);
        TextView title = (TextView)left_button.findViewById(R.id.title);
        title.setText(getString(R.string.navigation_back_button_label));
        // Back goes through the main activity's own back handling rather than popping a fragment
        // here.
        left_button.setOnClickListener(v -> {
                AppConfig.getInstance().getMainActivity().onBackPressed();
        });
        navigationIndicator.findViewById(R.id.right_button).setVisibility(View.GONE);
    }
    
    /**
     * Runs on every resume, so the JSON is read again and a new adapter and list view replace the
     * old ones each time.
     */
    private void setupList() {
        this.adapter = new OtsuHandBookAdapter(this);
        //カスタムListViewの生成
        LinearLayout layout = (LinearLayout)this.view.findViewById(R.id.list_layout);
        // Removes the previous list first; otherwise each resume would add another list below the
        // last one.
        if (this.listView != null) {
            layout.removeView(this.listView);
        }
        //カスタムリスト表示
        ColorDrawable sage = new ColorDrawable(this.getResources().getColor(R.color.light_gray));
        this.listView = new AmazingListView(this.getActivity());

        this.listView.setDivider(sage);
        this.listView.setDividerHeight(1);
        View header = LayoutInflater.from(this.getActivity()).inflate(R.layout.table_section_view_blue, this.listView, false);
        this.listView.setPinnedHeaderView(header);
        this.listView.setItemsCanFocus(true);
        this.listView.setAdapter(adapter);
        layout.addView(this.listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

    /**
     * 大津市ハンドブックAdapter内部クラス
     */
    private class OtsuHandBookAdapter extends CoreAdapter {
        public OtsuHandBookAdapter(Fragment fragment) {
            super(fragment);
            this.generateDataSource();
        }

        /**
         * Each top-level object must have "title" and "items". For
         * [{"title":"A","items":[{"title":"x","href":"p1"}]}], dataSource gets one Pair ("A",
         * [that item object]).
         */
        private void generateDataSource() {
            this.dataSource.clear();

            try {
                InputStream inputStream = OtsuHandBookIndexFragment.this.getResources().openRawResource(R.raw.hand_book_index);
                Writer writer = new StringWriter();
                char[] buffer = new char[1024];
                try {
                    Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    int n;
                    // Copies the stream in 1024-char chunks until read returns -1, so a file of
                    // any length ends up whole in the StringWriter.
                    while ((n = reader.read(buffer)) != -1) {
                        writer.write(buffer, 0, n);
                    }
                } finally {
                    // Closing the stream in finally also releases the resource when decoding or
                    // reading throws.
                    inputStream.close();
                }
                String json = writer.toString();
                JSONArray jsonArray = new JSONArray(json);
                for (Integer i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    JSONArray subArray = object.getJSONArray("items");
                    List<JSONObject> mySubArray = new ArrayList<JSONObject>();
                    for (Integer j = 0; j < subArray.length(); j++) {
                        JSONObject aRecord = subArray.getJSONObject(j);
                        mySubArray.add(aRecord);
                    }
                    Pair<String, List<JSONObject>> pair = new Pair<String, List<JSONObject>>(object.getString("title"), mySubArray);
                    dataSource.add(pair);
                }
            } catch (Exception e) {
                // Any read or parse error is only logged. Sections appended before the failure
                // stay in dataSource, and with none the list is empty.
                Log.e(TAG, "generateDataSource: ", e);
            }
        }
        @Override
        public void configurePinnedHeader(View header, int position, int alpha) {
            String[] sections = (String[])this.getSections();
            int section = this.getSectionForPosition(position);
            String title = sections[section];
            TextView headerText = (TextView)header;
            // Headers whose title is null or the literal text "null" are drawn fully transparent
            // rather than shown.
            if (title != null && !title.equals("null")) {
                headerText.setText(title);
                headerText.setBackgroundColor(OtsuHandBookIndexFragment.this.getResources().getColor(R.color.otsu_table_section_background_color));
                headerText.setPadding(8, 8, 0, 0);
                // Puts the fade value in the top byte of an ARGB white: alpha 255 gives
                // 0xFFFFFFFF, opaque white, and alpha 128 gives 0x80FFFFFF, half-transparent
                // white.
                headerText.setTextColor(alpha << 24 | (0xFFFFFF));
            } else {
                headerText.setBackgroundColor(Color.TRANSPARENT);
                headerText.setTextColor(Color.TRANSPARENT);
            }
        }

        @Override
        public View getAmazingView(final int position, View convertView, ViewGroup parent) {
            JSONObject record = (JSONObject)this.getItem(position);
            // Recycled rows are reused as they are, so only the fields set below change between
            // items.
            if (convertView == null) {  //行生成
                convertView = fragment.getActivity().getLayoutInflater().inflate(R.layout.otsu_table_cell, null);
            }
            // With a null record the reused row keeps the text of whatever item it showed before.
            if (record != null) {
                try {
                    View contentView = convertView.findViewById(R.id.content_view);
                    TextView title = (TextView)contentView.findViewById(R.id.title);
                    // Each item object needs a "title"; a missing one throws and is only logged.
                    title.setText(record.getString("title"));
                    TextView description = (TextView)contentView.findViewById(R.id.description);
                    description.setVisibility(View.GONE);
                } catch (Exception ex) {
                    Log.e(TAG, "getAmazingView: ", ex);
                }
            }
            convertView.setTag(position);
            // The tag and listener are reset on every bind, so a recycled row reports its current
            // position and not the one it was created for.
            convertView.setOnClickListener(v -> {
                    this.selectedAt(position, v);
            });
            return convertView;
        }

        private void selectedAt(int position, View view) {
            JSONObject aRecord = (JSONObject)this.getItem(position);
            try {
                MainActivity mainActivity = (MainActivity)OtsuHandBookIndexFragment.this.getActivity();
                mainActivity.presentOtsuWebBrowser("file:///android_asset/" + aRecord.getString("href") + ".html");
            } catch (Exception e) {
                Log.e(TAG, "selectedAt: ", e);
            }
        }
    }	
}
