/*
 * Declares the overlay operations: a yes/no confirm, a single-button alert, and removal of the
 * current overlay.
 */
package jp.minodex.core.fragment;

import android.view.View;

public interface OverlayFragmentInterface {

    public void presentConfirm(int layout, View.OnClickListener yResId, View.OnClickListener nResId);

    public void presentAlert(int resLayoutId, View.OnClickListener resId);

    public void hideOverlayView();
}
