/*
 * Opens screens directly, as their callers would, and checks what they show and where a tap leads.
 * Lists are pushed onto the first tab's container and read once enough row views exist, waiting
 * through AppHost.waitUntil. The volcano legend is shown through MainActivity, and the NaviCon
 * hand-off is checked through the intents AppConfig starts before and after the package is
 * installed. Small recursive helpers walk a view tree depth-first to find WebViews, ImageViews and
 * TextViews.
 */
package jp.minodex.guide;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.disaster.otsu.AppHost;
import jp.minodex.disaster.otsu.MainActivity;
import jp.minodex.disaster.otsu.R;
import jp.minodex.guide.fragment.BrowserFragment;
import jp.minodex.guide.fragment.RegionalInfoFragment;
import jp.minodex.guide.fragment.TwitterBrowserFragment;
import jp.minodex.guide.fragment.TwitterFragment;
import jp.minodex.guide.fragment.VolcanoLegendFragment;

import static jp.minodex.disaster.otsu.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Screens the app has but doesn't open, opened as their callers would: the lists pushed on
 * a tab container, the legend through MainActivity, the NaviCon hand-off through AppConfig.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DormantJobsTest {

    /**
     * Lets AppHost settle after every test so its work doesn't run into the next one.
     */
    @After
    public void waitForTheApp() {
        AppHost.quiesce();
    }

    @Test
    public void twitterListShowsCautionFirstThenAccountsWithImagesAndARowOpensItsTimeline() throws Exception {
        MainActivity activity = AppHost.start();
        // The screens are pushed on the first tab's container, whose tag is held by tab button 0.
        BaseContainerFragment container = homeContainer(activity);
        container.pushFragment(new TwitterFragment(), true);
        // Waits for four laid-out rows: the caution row and three accounts.
        ListView list = waitForRows(container, 4);
        // The stand-in's first two accounts have images, the third none.
        waitUntil("the account images", () -> image(list.getChildAt(1)).getVisibility() == View.VISIBLE && image(list.getChildAt(2)).getVisibility() == View.VISIBLE);

        assertEquals(activity.getString(R.string.twitter_caution_title), title(list.getChildAt(0)));
        // The caution row shows only its title.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.description).getVisibility());
        assertEquals("@example_otsu_bousai", ((TextView) list.getChildAt(1).findViewById(R.id.description)).getText().toString());
        assertTrue(image(list.getChildAt(1)).getDrawable() != null);
        // The account without an image hides its image view entirely rather than leaving it empty.
        assertEquals(View.GONE, image(list.getChildAt(3)).getVisibility());

        list.getChildAt(0).performClick();
        AppHost.idle(100);
        Fragment caution = top(container);
        // The exact class is compared, so a TwitterBrowserFragment here would fail.
        assertEquals(BrowserFragment.class, caution.getClass());
        assertEquals(activity.getString(R.string.twitter_caution_url), caution.getArguments().getString("url_string"));

        activity.onBackPressed();
        AppHost.idle(100);
        // Read again after the pop instead of reusing list, so the rows tapped belong to the
        // screen now on top.
        ListView again = waitForRows(container, 4);
        again.getChildAt(1).performClick();
        AppHost.idle(100);
        Fragment timeline = top(container);
        assertTrue(timeline instanceof TwitterBrowserFragment);
        // loadedUrl reads the last URL loaded by the first WebView in the fragment's view tree.
        assertEquals("https://twitter.com/example_otsu_bousai", loadedUrl(timeline));
    }

    @Test
    public void regionalLinksAreThePrefectureThenTheCityOfTheLocationAndARowOpensTheBrowser() throws Exception {
        MainActivity activity = AppHost.start();
        BaseContainerFragment container = homeContainer(activity);
        container.pushFragment(new RegionalInfoFragment(), true);
        ListView list = waitForRows(container, 2);

        // Both titles fill string templates with the prefecture and city names of the device's
        // location.
        assertEquals(String.format(activity.getString(R.string.regional_info_prefecture_link_template), "滋賀県"), title(list.getChildAt(0)));
        assertEquals(String.format(activity.getString(R.string.regional_info_city_link_template), "大津市"), title(list.getChildAt(1)));

        list.getChildAt(1).performClick();
        AppHost.idle(100);
        Fragment browser = top(container);
        assertEquals(BrowserFragment.class, browser.getClass());
        assertEquals("https://www.city.otsu.lg.jp/", loadedUrl(browser));
    }

    @Test
    public void volcanoLegendRendersTheBlocksOfThePlist() throws Exception {
        MainActivity activity = AppHost.start();
        // The legend is shown in modal_container, not on a tab container.
        activity.presentVolcanoLegend("VolcanoLegendMtFuji.plist");
        AppHost.idle(100);

        Fragment legend = activity.getSupportFragmentManager().findFragmentById(R.id.modal_container);
        assertTrue(legend instanceof VolcanoLegendFragment);
        View scrollView = legend.getView().findViewById(R.id.scroll_view);
        // texts() collects every TextView under the scroll view, depth-first.
        List<String> texts = texts(scrollView);
        assertTrue(texts.toString(), texts.contains("富士山ハザードマップの凡例"));
        assertTrue(texts.toString(), texts.contains("溶岩流が到達するおそれ: 3時間以内"));
        assertTrue(texts.toString(), texts.contains("登山道・林道"));
        assertEquals("富士山ハザードマップの凡例", title(legend.getView().findViewById(R.id.navigation_title)));
        // Each row's image is the drawable named after the plist's image name.
        List<ImageView> images = images(scrollView);
        // Eleven image rows are expected in the MtFuji legend, and each must have a drawable.
        assertEquals(11, images.size());
        for (ImageView image : images) {
            assertTrue(image.getDrawable() != null);
        }
    }

    @Test
    public void naviConGetsThePlaceWhenInstalledElseItsStorePageOpens() throws Exception {
        MainActivity activity = AppHost.start();
        LatLng latLng = new LatLng(35.0045, 135.8686);

        // With NaviCon not installed, the hand-off opens the store search for its package instead.
        AppConfig.getInstance().presentNavicon("市役所", latLng);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://search?q=pname:jp.co.denso.navicon.view", store.getDataString());

        PackageInfo navicon = new PackageInfo();
        navicon.packageName = "jp.co.denso.navicon.view";
        // Installs the package in Robolectric's package manager, so the second call takes the
        // installed branch.
        shadowOf(activity.getPackageManager()).installPackage(navicon);
        AppConfig.getInstance().presentNavicon("市役所", latLng);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("navicon", sent.getData().getScheme());
        // The coordinates are written with six decimals, for example 35.0045 becomes "35.004500".
        assertEquals("35.004500,135.868600", sent.getData().getQueryParameter("ll"));
        assertEquals("市役所", sent.getData().getQueryParameter("title"));
        // The callback URL tells NaviCon how to return to the app.
        assertEquals("hinanjyojp://navicon/", sent.getData().getQueryParameter("callURL"));
    }

    private static BaseContainerFragment homeContainer(MainActivity activity) {
        ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.tab_bar);
        return (BaseContainerFragment) activity.getSupportFragmentManager().findFragmentByTag((String) tabs.getChildAt(0).getTag());
    }

    private static Fragment top(BaseContainerFragment container) {
        return container.getChildFragmentManager().findFragmentById(R.id.container_framelayout);
    }

    /** Waits until the list of the top screen shows count rows. */
    private static ListView waitForRows(BaseContainerFragment container, int count) {
        // A one-element array lets the lambda hand the found list back to the caller.
        ListView[] found = new ListView[1];
        waitUntil("the list", () -> {
            // The top screen's view is null until it has been created, and such a poll returns
            // false.
            View view = top(container).getView();
            ViewGroup layout = view == null ? null : (ViewGroup) view.findViewById(R.id.list_layout);
            if (layout == null || layout.getChildCount() == 0) {
                return false;
            }
            found[0] = (ListView) layout.getChildAt(layout.getChildCount() - 1);
            // getChildCount counts laid-out row views, not adapter items, so count means rows
            // actually shown.
            return found[0].getChildCount() >= count;
        });
        return found[0];
    }

    private static String title(View row) {
        // The title is looked up by the support library's title id.
        return ((TextView) row.findViewById(android.support.v4.R.id.title)).getText().toString();
    }

    private static ImageView image(View row) {
        return (ImageView) row.findViewById(R.id.image);
    }

    private static String loadedUrl(Fragment browser) {
        WebView webView = firstWebView(browser.getView());
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static WebView firstWebView(View view) {
        // Depth-first search that returns the first WebView found, or null when there is none.
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = firstWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<ImageView> images(View view) {
        List<ImageView> images = new ArrayList<>();
        // An ImageView is added without searching inside it; any other ViewGroup is searched child
        // by child in order.
        if (view instanceof ImageView) {
            images.add((ImageView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                images.addAll(images(((ViewGroup) view).getChildAt(i)));
            }
        }
        return images;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Any TextView subclass, a Button for example, is collected too, and its children are not
        // visited.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
