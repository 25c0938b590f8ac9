/*
 * Checks MainActivity's browsing in its WebView through Robolectric's ShadowWebView. It covers the
 * launch page and ad view, links loaded in place, and the refresh and home menu items. It also
 * covers up and back walking the history, and the count fetch and up arrow on a page with a term.
 */
package com.brirotia.pubmedmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.webkit.WebView;
import android.widget.LinearLayout;
import com.google.android.gms.ads.AdView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends AppTest {

    MainActivity open(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Reads the display-home-as-up bit, which the up arrow follows.
     */
    boolean upShown(MainActivity activity) {
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void browsesKeepsLinksAndWalksBack() {
        MainActivity activity = open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        WebView web = activity.mWebView;
        ShadowWebView shadow = shadowOf(web);
        assertEquals(HOME, web.getUrl());
        assertTrue(((LinearLayout) activity.findViewById(R.id.adLayout)).getChildAt(0) instanceof AdView);

        // Returning true with the URL then loaded shows that the activity loads links in its own
        // view.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, HOME + "?term=cancer"));
        assertEquals(HOME + "?term=cancer", web.getUrl());
        shadowOf(activity).clickMenuItem(R.id.menu_btn_refresh);
        assertEquals(1, shadow.getReloadInvocations());
        shadowOf(activity).clickMenuItem(R.id.menu_btn_home);
        assertEquals(HOME, web.getUrl());

        // With two pages pushed, up and back each step back once. At the first page, up leaves the
        // activity open while back finishes it.
        shadow.pushEntryToHistory(HOME + "?term=a");
        shadow.pushEntryToHistory(HOME + "?term=b");
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(HOME + "?term=a", web.getUrl());
        activity.onBackPressed();
        assertEquals(HOME, web.getUrl());
        assertFalse(activity.isFinishing());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageWithTermStoresItsCountAndShowsUp() throws Exception {
        // The first two lines hold both words, one with a capital H, and lung cancer holds
        // neither, so the count is 2.
        articles("heart failure in adults", "Heart failure and exercise", "lung cancer");
        db.saveKeyword("heart failure", true);
        db.setKeywordNewCount("heart failure");
        // The extra carries the + form used in the URL, while the stored keyword has a space.
        MainActivity activity = open(new Intent(context, MainActivity.class).putExtra("keyword", "heart+failure"));
        WebView web = activity.mWebView;
        assertEquals(HOME + "?term=heart+failure", web.getUrl());

        // Finishing a page with a term must fetch and store its count of 2, clear the new flag set
        // above and show the up arrow; the home page hides it again.
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        finishFetches();
        assertTrue(upShown(activity));
        assertEquals(2, row("heart failure").count);
        assertFalse(row("heart failure").newCount);

        web.loadUrl(HOME);
        shadowOf(web).getWebViewClient().onPageFinished(web, HOME);
        assertFalse(upShown(activity));
    }
}
