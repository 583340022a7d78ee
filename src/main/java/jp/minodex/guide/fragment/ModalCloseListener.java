package jp.minodex.guide.fragment;

import jp.minodex.disaster.otsu.MainActivity;

/** モーダル閉じるイベント */
class ModalCloseListener implements MainActivity.OnModalCloseListener {
    final HomeFragment homeFragment;
    ModalCloseListener(HomeFragment homeFragment) {
        super();
        this.homeFragment = homeFragment;
    }
    @Override
    public void onModalClose() {
        homeFragment.stopAr();
        // Both AR readings are reset to -1 after AR stops, so the rebuilt AR layout starts without
        // stale values.
        homeFragment.arHomeDistance = -1;
        homeFragment.arHomeDirection = -1;
        homeFragment.layoutMode = HomeFragment.LayoutMode.AR;
        homeFragment.setupLayout();
    }
}
