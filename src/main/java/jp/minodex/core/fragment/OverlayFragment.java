/*
 * Shows at most one overlay layout at a time over the activity's content frame. presentConfirm and
 * presentAlert first remove any current overlay, then inflate the given layout, wire its buttons
 * and add it to android.R.id.content. hideOverlayView detaches the overlay again, and onPause
 * calls it so overlays never stay after leaving the screen. pushFragment puts a child fragment in
 * place of a frame's content.
 */
package jp.minodex.core.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import jp.minodex.disaster.otsu.R;

public class OverlayFragment extends android.support.v4.app.Fragment implements OverlayFragmentInterface {

    /**
     * Root view that NetFragment's indicator code searches; that code skips its work while this is
     * null.
     */
    public View view;
    private LinearLayout overlayView;

    public OverlayFragment() {}

    public static OverlayFragment newInstance() {
        return new OverlayFragment();
    }

    @Override
    public void onPause() {

        super.onPause();

        hideOverlayView();
    }

    @Override
    public void presentConfirm(int layout, View.OnClickListener yListener, View.OnClickListener nListener) {

        hideOverlayView();

        // The layout's root must be a LinearLayout containing buttons with the ids y_button and
        // n_button.
        overlayView = (LinearLayout)getActivity().getLayoutInflater().inflate(layout, null);

        ((Button) overlayView.findViewById(R.id.y_button)).setOnClickListener(yListener);
        ((Button) overlayView.findViewById(R.id.n_button)).setOnClickListener(nListener);

        ((FrameLayout)getActivity().findViewById(android.R.id.content)).addView(overlayView);
    }

    @Override
    public void presentAlert(int layout, View.OnClickListener okListener) {

        hideOverlayView();

        // The layout's root must be a LinearLayout containing a button with the id ok_button.
        overlayView = (LinearLayout)getActivity().getLayoutInflater().inflate(layout, null);

        ((Button) overlayView.findViewById(R.id.ok_button)).setOnClickListener(okListener);

        ((FrameLayout)getActivity().findViewById(android.R.id.content)).addView(overlayView);
    }

    @Override
    public void hideOverlayView() {

        if (overlayView == null) {
            return;
        }

        ((FrameLayout)getActivity().findViewById(android.R.id.content)).removeView(overlayView);
        // Clearing the field makes repeated calls return early instead of touching the activity.
        overlayView = null;
    }

    public void pushFragment(Fragment fragment, int frameLayoutID, boolean addToBackStack) {

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.replace(frameLayoutID, fragment);
        // Plain commit, then the queued transaction is run at once so the child fragment is in
        // place when this returns.
        transaction.commit();
        getChildFragmentManager().executePendingTransactions();
    }
}
