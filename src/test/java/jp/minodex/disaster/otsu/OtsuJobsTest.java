/*
 * Exercises the fourth tab (index 3) end to end. The information list loads from the server, then
 * each row and button is checked for what it opens: an external activity, a screen pushed in the
 * same container, or a modal fragment tagged "modal". The handbook flow runs a page through the
 * modal web browser, with back and forward, a tel: confirm dialog and close. After every
 * interaction AppHost.idle lets queued transactions and callbacks run before the asserts. The
 * static helpers openTab, top, waitForRows, row, titles and find are also imported by
 * SafetyJobsTest.
 */
package jp.minodex.disaster.otsu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.disaster.otsu.fragment.OtsuHandBookIndexFragment;
import jp.minodex.disaster.otsu.fragment.OtsuWebBrowserFragment;
import jp.minodex.guide.fragment.BrowserFragment;
import jp.minodex.guide.fragment.CommonsDetailFragment;
import jp.minodex.guide.fragment.CommonsMoreFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs of the fourth tab (Otsu city information), against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OtsuJobsTest {

    @After
    public void waitForTheApp() {
        AppHost.quiesce();
    }

    /** The Shiga link, the three sections from the server (first alert or no data, history), the SNS buttons. */
    @Test
    public void cityInformationShowsTheAlertSectionsAndOpensTheirLinks() throws Exception {
        MainActivity activity = AppHost.start();
        // The list fills asynchronously, so the test polls until seven rows exist before reading
        // any title.
        BaseContainerFragment container = openTab(activity, 3);
        ListView list = waitForRows(container, 7);

        List<String> titles = titles(list);
        // Rows come as row 0 for the prefecture link, then two rows per section (first alert or
        // no-data, then history): 1–2 for the first section, 3–4 the second, 5–6 the third.
        assertEquals(activity.getString(R.string.otsu_info_prefecture_cell_title), titles.get(0));
        // EvacuationOrder and Shelter: the newest alert of Otsu, then the history row; VolcanicCms: no data.
        assertEquals("【大津市】高齢者等避難", titles.get(1));
        assertEquals(activity.getString(R.string.commons_history), titles.get(2));
        assertEquals("【大津市】避難所開設", titles.get(3));
        assertEquals(activity.getString(R.string.commons_no_data_title), titles.get(5));
        assertEquals(activity.getString(R.string.commons_history), titles.get(6));

        row(list, 0).performClick();
        // The prefecture row leaves the app; the next started intent carries the configured URL as
        // its data.
        assertEquals(activity.getString(R.string.otsu_info_prefecture_url), shadowOf(activity).getNextStartedActivity().getDataString());

        row(list, 1).performClick();
        AppHost.idle(100);
        assertTrue(top(container) instanceof CommonsDetailFragment);
        // Back pops the detail screen; waitForRows is called again rather than reusing list, so
        // the row comes from the screen now on top.
        activity.onBackPressed();
        AppHost.idle(100);
        row(waitForRows(container, 7), 2).performClick();
        AppHost.idle(100);
        assertTrue(top(container) instanceof CommonsMoreFragment);
        // The More screen is told which section to list through its "category" argument, and the
        // first section's history row passes EvacuationOrder.
        assertEquals("EvacuationOrder", top(container).getArguments().getString("category"));
        activity.onBackPressed();
        AppHost.idle(100);

        Fragment screen = top(container);
        // The LINE button starts an external ACTION_VIEW intent, while the Twitter button adds a
        // BrowserFragment tagged "modal" to the activity's own fragment manager.
        screen.getView().findViewById(R.id.otsu_sns_line).performClick();
        Intent line = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, line.getAction());
        assertEquals(activity.getString(R.string.otsu_info_sns_line_url), line.getDataString());
        screen.getView().findViewById(R.id.otsu_sns_twitter).performClick();
        AppHost.idle(100);
        Fragment modal = activity.getSupportFragmentManager().findFragmentByTag("modal");
        assertTrue(modal instanceof BrowserFragment);
        // webView searches the modal's whole view tree, and the shadow reports the last URL handed
        // to loadUrl.
        assertEquals(activity.getString(R.string.otsu_info_sns_twitter_url), shadowOf(webView(modal.getView())).getLastLoadedUrl());
    }

    /** The handbook index from res/raw, a page in the Otsu web browser, back and forward, a tel: link, close. */
    @Test
    public void handbookOpensItsPagesInTheWebBrowser() throws Exception {
        MainActivity activity = AppHost.start();
        BaseContainerFragment container = openTab(activity, 3);
        // The handbook button replaces the top screen of the same container instead of opening a
        // modal.
        top(container).getView().findViewById(R.id.info_handbook_button).performClick();
        AppHost.idle(100);
        assertTrue(top(container) instanceof OtsuHandBookIndexFragment);
        ListView list = waitForRows(container, 4);
        assertEquals("日ごろの備え", titles(list).get(0));

        // Row 1 opens a page from the app's assets in a modal web browser, with JavaScript
        // enabled.
        row(list, 1).performClick();
        AppHost.idle(100);
        Fragment modal = activity.getSupportFragmentManager().findFragmentByTag("modal");
        assertTrue(modal instanceof OtsuWebBrowserFragment);
        WebView web = (WebView) modal.getView().findViewById(R.id.webview);
        assertEquals("file:///android_asset/handbook/emergency_kit.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());

        // The page loads, a link opens another one (the engine keeps the history), then back
        // and forward through the buttons, which the page load enables.
        View back = modal.getView().findViewById(R.id.back_button);
        View forward = modal.getView().findViewById(R.id.forward_button);
        // Robolectric's WebView keeps history only through pushEntryToHistory, and the client
        // callbacks are what update the buttons, so each page is pushed before its callback runs.
        shadowOf(web).pushEntryToHistory("file:///android_asset/handbook/emergency_kit.html");
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        web.loadUrl("file:///android_asset/handbook/evacuation.html");
        shadowOf(web).pushEntryToHistory("file:///android_asset/handbook/evacuation.html");
        AppHost.idle(100);
        assertTrue(back.isEnabled());
        assertFalse(forward.isEnabled());
        back.performClick();
        // The shadow counts goBack calls without navigating, so onPageFinished is called by hand
        // to have the fragment re-read the history and enable forward.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/handbook/emergency_kit.html");
        assertTrue(forward.isEnabled());
        forward.performClick();
        assertEquals(1, shadowOf(web).getGoForwardInvocations());

        // A tel: link asks first and dials only on yes.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:0775233111"));
        AppHost.idle(100);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        // Nothing is started while the dialog waits for an answer.
        assertNull(shadowOf(activity).peekNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:0775233111", dial.getDataString());

        // Close removes the modal fragment, so the tag lookup then returns null.
        modal.getView().findViewById(R.id.close_button).performClick();
        AppHost.idle(100);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("modal"));
    }

    // ---------------------------------------------------------------- helpers

    static BaseContainerFragment openTab(MainActivity activity, int index) {
        ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.tab_bar);
        tabs.getChildAt(index).performClick();
        AppHost.idle(100);
        return (BaseContainerFragment) activity.getSupportFragmentManager().findFragmentByTag((String) tabs.getChildAt(index).getTag());
    }

    static Fragment top(BaseContainerFragment container) {
        // Pending child transactions are flushed first, so a screen just pushed by a click is
        // returned rather than the one below it.
        container.getChildFragmentManager().executePendingTransactions();
        return container.getChildFragmentManager().findFragmentById(R.id.container_framelayout);
    }

    /** The list of the screen on top of the container, once it holds at least count rows. */
    static ListView waitForRows(BaseContainerFragment container, int count) {
        // Polls for up to 20 seconds, idling 100 ms per round. A list counts only once it has an
        // adapter holding at least count items, so more rows also pass. For example, with count 7
        // and 5 rows loaded it keeps waiting.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ListView list = find(top(container).getView(), ListView.class);
            if (list != null && list.getAdapter() != null && list.getAdapter().getCount() >= count) {
                return list;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the list did not get " + count + " rows");
            }
            AppHost.idle(100);
        }
    }

    /** The row view at position, laid out by the list itself. */
    static View row(ListView list, int position) {
        // An exact 720x20000 px layout makes the list create its row children without a window;
        // 720 px is 360dp at xhdpi's factor of 2. Subtracting the first visible position maps an
        // adapter position to a child index, and a row beyond the 20000 px height gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 20000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Each row() call measures and lays out the list again, so reading n titles lays it out n
        // times.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) row(list, i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    static WebView webView(View root) {
        return find(root, WebView.class);
    }

    /**
     * Depth first: returns the view itself when it matches, otherwise the first match in child
     * order, or null when there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
