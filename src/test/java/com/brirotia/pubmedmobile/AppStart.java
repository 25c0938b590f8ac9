package com.brirotia.pubmedmobile;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import searchsite.SearchSite;

/**
 * Starts the app in Robolectric, its host here, with the search site's stand-in answering, and
 * prints what the launcher's screen holds. It asserts nothing and stays out of the plain test run:
 * mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        try (SearchSite site = new SearchSite(SearchSite.ARTICLES)) {
            site.useAsProxy();
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            System.out.println("Screen: " + activity.getTitle() + " (" + activity.getLocalClassName() + ")");
            System.out.println("Loaded: " + activity.mWebView.getUrl());
            Menu menu = new RoboMenu(activity);
            activity.onCreateOptionsMenu(menu);
            for (int i = 0; i < menu.size(); ++i)
                System.out.println("Menu: " + menu.getItem(i).getTitle());
        }
    }
}
