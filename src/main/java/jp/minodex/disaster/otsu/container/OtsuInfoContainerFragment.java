/*
 * Hosts the city information screen. On the first onActivityCreated it creates one
 * OtsuInfoFragment and pushes it as the container's starting page through pushFragment. Network
 * changes reported to the container are then passed on to that fragment as setupOnline or
 * setupOffline, so forwarding needs the first push to have set firstFragment.
 */
package jp.minodex.disaster.otsu.container;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.disaster.otsu.R;
import jp.minodex.disaster.otsu.fragment.OtsuInfoFragment;

/**
 * 大津市情報コンテナ
 *
 */
public class OtsuInfoContainerFragment extends BaseContainerFragment {

    /** 初期画面のフラグメント */
    private OtsuInfoFragment		firstFragment;

    /** Viewの初期化済みフラグ */
    private boolean				isViewInited = false;

    @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.container_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this flag, a second onActivityCreated on the same container instance would
        // create and push another start fragment on top of the first.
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
        this.firstFragment = new OtsuInfoFragment();
        this.pushFragment(this.firstFragment, false);
    }
    
    /**
     * ネットワーク接続状態が変わったことを、下位のFragmentに伝える
     * <p>
     * constantlyFlag true:接続、false:非接続
     * @param constantlyFlag ネットワーク接続状態変化フラグ 
     */
    @Override
    public void sendNetworkConnectivityChangedFlagToFirstFragment(boolean constantlyFlag) {
        // Needs initView to have run first, because firstFragment is only assigned there.
        if (constantlyFlag) {
            firstFragment.setupOnline();
        }else{
            firstFragment.setupOffline();
        }
    }	
}
