/*
 * Gives container fragments stack-style navigation over their child fragment manager. pushFragment
 * puts a fragment in place of the content of a frame layout, by default container_framelayout, and
 * can record a back-stack entry. popFragment undoes the latest recorded entry. Subclasses must
 * also accept connectivity change flags.
 */
package jp.minodex.core.container;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import jp.minodex.core.application.AppConfig;
import jp.minodex.disaster.otsu.R;

/**
 * Called from within Fragment wherever you wish to navigate
 * back and forth within it
 */
abstract public class BaseContainerFragment extends Fragment {

    abstract public void sendNetworkConnectivityChangedFlagToFirstFragment(boolean isOnline);

    public void pushFragment(Fragment fragment, boolean addToBackStack) {
        pushFragment(fragment, R.id.container_framelayout, addToBackStack);
    }

    public void pushFragment(Fragment fragment, int frameLayoutId, boolean addToBackStack) {

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.replace(frameLayoutId, fragment);

        // The transaction is committed only while the app's main activity exists and is not
        // finishing. commitAllowingStateLoss lets it go through even after the fragment state has
        // been saved.
        if (
                AppConfig.getInstance().getMainActivity() != null
                && !AppConfig.getInstance().getMainActivity().isFinishing()
                ) {

            transaction.commitAllowingStateLoss();
        }
        getChildFragmentManager().executePendingTransactions();
    }

    /**
     * Returns true only when a back-stack entry existed; the pop itself is queued by the fragment
     * manager rather than done before returning.
     */
    public boolean popFragment() {
        boolean isPopFragment = false;
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            isPopFragment = true;
            getChildFragmentManager().popBackStack();
        }
        return isPopFragment;
    }

    public void popAllFragment() {

        for (int i = 0; i < getChildFragmentManager().getBackStackEntryCount(); i++) {

            popFragment();
        }
    }
}
