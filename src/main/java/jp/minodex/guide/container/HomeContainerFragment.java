package jp.minodex.guide.container;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.disaster.otsu.R;
import jp.minodex.guide.fragment.HomeFragment;

/**
 * ホームコンテナ
 *
 */
public class HomeContainerFragment extends BaseContainerFragment {

    /** 初期画面のフラグメント */
    private HomeFragment		firstFragment;

    /** Viewの初期化済みフラグ */
    private boolean				isViewInited = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.container_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!this.isViewInited) {
            this.isViewInited = true;
            this.initView();
        }
    }

    /**
     * Viewの初期化
     */
    private void initView()
    {
        this.firstFragment = new HomeFragment();
        this.pushFragment(this.firstFragment, false);
    }

    /**
     * ネットワーク接続状態が変わったことを、下位のFragmentに伝える
     * <p>
     * HomeFragment reads the connectivity itself when its map gets ready on resume (online: dev
     * tiles and a fetch, offline: GSI standard tiles and cached data), so a resumed home screen
     * is resumed again, as CoreFragment.setupOnline does; one that is not resumed reads it later.
     * @param constantlyFlag ネットワーク接続状態変化フラグ true : 接続 false : 非接続
     */
    @Override
    public void sendNetworkConnectivityChangedFlagToFirstFragment(boolean constantlyFlag) {
        if (firstFragment.isResumed()) {
            firstFragment.onResume();
        }
    }
}
