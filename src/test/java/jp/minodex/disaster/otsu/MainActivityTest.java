/*
 * Drives the whole app under Robolectric on a 360x640dp xhdpi screen. It starts MainActivity
 * through AppHost, checks that the boot view is gone, and taps every tab. For each tab it checks
 * that the container fragment holds the expected first screen, resumed and shown. The container is
 * found by the tag that the tab view carries. Last, it recreates the activity while another tab is
 * selected and counts the children of the tab content area.
 */
package jp.minodex.disaster.otsu;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.disaster.otsu.fragment.OtsuInfoFragment;
import jp.minodex.disaster.otsu.fragment.OtsuSafetyFragment;
import jp.minodex.guide.fragment.CommonsFragment;
import jp.minodex.guide.fragment.GeographyFragment;
import jp.minodex.guide.fragment.HomeFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {

    @After
    public void waitForTheApp() {
        AppHost.quiesce();
    }

    @Test
    public void startsPassesTheBootScreenAndEachTabOpensItsFirstScreen() throws Exception {
        MainActivity activity = AppHost.start();
        assertEquals(View.GONE, activity.findViewById(R.id.boot_view).getVisibility());

        ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.tab_bar);
        Class<?>[] firstScreens = {HomeFragment.class, GeographyFragment.class, CommonsFragment.class, OtsuInfoFragment.class, OtsuSafetyFragment.class};
        // The tab bar must have exactly one child per expected screen, so index i addresses the
        // same tab in both tabs and firstScreens.
        assertEquals(firstScreens.length, tabs.getChildCount());

        // From the last tab back to the first, so that every tap changes the tab.
        for (int i = firstScreens.length - 1; i >= 0; i--) {
            tabs.getChildAt(i).performClick();
            AppHost.idle(100);
            assertTrue(tabs.getChildAt(i).isSelected());
            // Each tab view's tag is the fragment-manager tag of its container; the lookup returns
            // null if no container was added under it, and the next assert fails.
            Fragment container = activity.getSupportFragmentManager().findFragmentByTag((String) tabs.getChildAt(i).getTag());
            assertTrue(container instanceof BaseContainerFragment);
            // No navigation happens on a tab here, so the fragment in the container's frame layout
            // is that tab's first screen.
            Fragment screen = container.getChildFragmentManager().findFragmentById(R.id.container_framelayout);
            assertTrue(firstScreens[i].getSimpleName() + " expected, got " + screen, firstScreens[i].isInstance(screen));
            assertTrue(screen.isResumed());
            assertTrue(screen.getView().isShown());
        }

        // Made again on another tab (the device turned): the new start shows the Home tab alone.
        tabs.getChildAt(2).performClick();
        AppHost.idle(100);
        MainActivity again = AppHost.recreate();
        // Tab index 2 is selected before the recreate, so a single child means only one container
        // is in realtabcontent after the restart.
        assertEquals(1, ((ViewGroup) again.findViewById(R.id.realtabcontent)).getChildCount());
    }
}
