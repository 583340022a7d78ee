/*
 * Shows the city information screen: a row of social links, a list backed by OtsuInfoAdapter, and
 * a button into the handbook. onResume sends the screen label through AppUtil.gaiSend. If
 * MainActivity reports a connection, it then runs setupList, which wires the four link buttons,
 * replaces the list view and finally calls setupHandbook; otherwise it runs setupOffline. The list
 * is a MeasuredAmazingListView, which sizes itself to the sum of its rows when the parent does not
 * fix its height.
 */
package jp.minodex.disaster.otsu.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.disaster.otsu.MainActivity;
import jp.minodex.disaster.otsu.R;
import jp.minodex.disaster.otsu.list.adapter.OtsuInfoAdapter;

/**
 * 大津市SNSフラグメント
 *
 */
public class OtsuInfoFragment extends CoreFragment {
    private static final String TAG = "OtsuInfoFragment";
    private OtsuInfoAdapter adapter;

    /**
     * A list view that reports the combined height of its rows instead of the height its parent
     * offers, so it can sit inside another layout without its own scrolling area.
     */
    private class MeasuredAmazingListView extends AmazingListView {
        /**
         * Limits how many rows are inflated and measured in one pass, since every row is built
         * anew through getView.
         */
        private static final int MAX_SIZE = 99;

        public MeasuredAmazingListView(Context context) {
            super(context);
        }   
        public MeasuredAmazingListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
        public MeasuredAmazingListView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            if (heightMode != MeasureSpec.EXACTLY) {
                int height = 0;
                ListAdapter adapter = this.getAdapter();
                // A missing or empty adapter leaves height at 0.
                if (adapter != null && !adapter.isEmpty()) {
                    int i;
                    for (i = 0; i < adapter.getCount() && i < MAX_SIZE; i++) {
                        // measure the height of each list item
                        View listItem = adapter.getView(i, null, this);
                        // once updated, origin LayoutParams is gone
                        if (listItem instanceof ViewGroup) {
                            listItem.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        }
                        listItem.measure(widthMeasureSpec, heightMeasureSpec);
                        height += listItem.getMeasuredHeight();
                    }
                    // add dividers of the measured items
                    height = height + this.getDividerHeight() * i;
                }
                // AT_MOST keeps the limit when the content is taller
                if (heightMode != MeasureSpec.AT_MOST || height <= heightSize) {
                    heightSize = height;
                }
            } else {
                // With an EXACTLY spec the height from super.onMeasure is kept unchanged.
                heightSize = this.getMeasuredHeight();
            }
            this.setMeasuredDimension(this.getMeasuredWidth(), heightSize);
        }
    }

    /** 表示領域のListView */
    private MeasuredAmazingListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = (View)inflater.inflate(R.layout.otsu_info_fragment, null);
        this.setupNavigation();        
        return this.view;
    }

    @Override
    public void onResume() {
        AppUtil.gaiSend(getActivity(),"大津市情報");
        super.onResume();
        
        // A missing main activity counts as offline, as does a reported lack of connection.
        if (AppConfig.getInstance().getMainActivity() != null &&
            AppConfig.getInstance().getMainActivity().isNetworkConnected()) {
            this.setupList();
        }else{
            this.setupOffline();
        }
    }	

    /**
     * ナビゲーション設定処理
     */
    private void setupNavigation() {
        LinearLayout navigationIndicator = (LinearLayout)this.view.findViewById(R.id.navigation);
        View naviagationTitle = navigationIndicator.findViewById(R.id.navigation_title);
        this.navigationTitleText = getString(R.string.otsu_info_initial_title_label);    	
        TextView titleText = (TextView)naviagationTitle.findViewById(R.id.title);
        titleText.setText(this.navigationTitleText);
        navigationIndicator.findViewById(R.id.left_button).setVisibility(View.GONE);
        navigationIndicator.findViewById(R.id.right_button).setVisibility(View.GONE);
    }

    /**
     * ハンドブックのlist設定処理
     */
    private void setupHandbook() {
        // Pushes the handbook index onto the parent container. The cast needs this fragment to sit
        // inside a BaseContainerFragment, as it does when hosted by OtsuInfoContainerFragment.
        OtsuInfoFragment fragment = this;
        TextView text = (TextView)this.view.findViewById(R.id.otsu_info_handbook_section);
        text.setText(getString(R.string.otsu_info_handbook_section_title));
        ImageButton handBook = (ImageButton) view.findViewById(R.id.info_handbook_button);
        // This listener is only set when setupList runs, so while the screen came up offline the
        // button does nothing.
        handBook.setOnClickListener(view -> {
                OtsuHandBookIndexFragment fragment2 = new OtsuHandBookIndexFragment();
                ((BaseContainerFragment)fragment.getParentFragment()).pushFragment(fragment2, true);
        });
    }
    
    /**
     * list設定処理
     */
    private void setupList() {
        // Rebuilt on every online resume. The website and LINE buttons hand their URLs to an
        // outside app through ACTION_VIEW, while Facebook and Twitter open in
        // MainActivity.presentModalWeb with an empty second argument. Each button first sends its
        // own label through AppUtil.gaiSend.
        OtsuInfoFragment fragment = this;
        // SNSのリンクボタン
        TextView snsSection = (TextView)this.view.findViewById(R.id.otsu_info_sns_section);
        snsSection.setText(getString(R.string.otsu_info_sns_section_title));
        ImageButton webImage = (ImageButton)view.findViewById(R.id.otsu_sns_web);
        webImage.setOnClickListener(view -> {
                AppUtil.gaiSend(fragment.getActivity(),"大津市情報-HP・ソーシャルメディア一覧-大津市役所");
                fragment.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(fragment.getString(R.string.otsu_info_sns_web_url))));
        });
        ImageButton facebookImage = (ImageButton)view.findViewById(R.id.otsu_sns_facebook);
        facebookImage.setOnClickListener(view -> {
                AppUtil.gaiSend(fragment.getActivity(),"大津市情報-HP・ソーシャルメディア一覧-Facebook");
                ((MainActivity)fragment.getActivity()).presentModalWeb(fragment.getString(R.string.otsu_info_sns_facebook_url),"");
        });
        ImageButton lineImage = (ImageButton)view.findViewById(R.id.otsu_sns_line);
        lineImage.setOnClickListener(view -> {
                AppUtil.gaiSend(fragment.getActivity(),"大津市情報-HP・ソーシャルメディア一覧-LINE");
                fragment.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(fragment.getString(R.string.otsu_info_sns_line_url))));
        });
        ImageButton twitterImage = (ImageButton)view.findViewById(R.id.otsu_sns_twitter);
        twitterImage.setOnClickListener(view -> {
                AppUtil.gaiSend(fragment.getActivity(),"大津市情報-HP・ソーシャルメディア一覧-Twitter");
                ((MainActivity)fragment.getActivity()).presentModalWeb(fragment.getString(R.string.otsu_info_sns_twitter_url),"");
        });
        /** カスタムListViewの生成 */
        this.adapter = new OtsuInfoAdapter(this);
        LinearLayout layout = (LinearLayout) this.view.findViewById(R.id.list_layout);
        // Drops the list left by an earlier resume so that only one list stays in list_layout.
        if (this.listView != null) {
            layout.removeView(this.listView);
        }
        //カスタムリスト
        ColorDrawable sage = new ColorDrawable(this.getResources().getColor(R.color.light_gray));
        this.listView = new MeasuredAmazingListView(this.getActivity());
        this.listView.setDivider(sage);
        this.listView.setDividerHeight(1);
        View header = LayoutInflater.from(this.getActivity()).inflate(R.layout.table_section_view_blue, this.listView, false);
        this.listView.setPinnedHeaderView(header);
        this.listView.setItemsCanFocus(true);
        this.listView.setAdapter(adapter);
        layout.addView(this.listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Called last, so the handbook button is wired only on the online path.
        this.setupHandbook();
    }

    @Override
    public void setupOnline() {
        // Called by the container when the connection comes back: the offline view goes and
        // onResume rebuilds the list from scratch.
        super.setupOnline();
    }

    @Override
    public void setupOffline() {
        // The offline view is laid over the screen; its navigation bar gets this title.
        super.setupOffline();
        // Reads offline, which the setupOffline call above is expected to have prepared, so the
        // order of these two steps matters.
        View navigationIndicator = offline.findViewById(R.id.navigation);
        View naviagationTitle = navigationIndicator.findViewById(R.id.navigation_title);
        TextView titleText = (TextView)naviagationTitle.findViewById(R.id.title);
        titleText.setText(getString(R.string.twitter_initial_title_label));
    }
}
