package com.brirotia.pubmedmobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import searchsite.SearchSite;

/** Starts the search site's stand-in on a data file of the test's own for every test. */
abstract class AppTest {

    static final String HOME = "http://www.ncbi.nlm.nih.gov/m/pubmed/";

    Context context;
    DataHelper db;
    Path articles;
    SearchSite site;

    @Before
    public void startSite() throws Exception {
        context = RuntimeEnvironment.getApplication();
        db = new DataHelper(context);
        articles = Files.createTempFile("articles", ".txt");
        site = new SearchSite(articles);
        site.useAsProxy();
    }

    @After
    public void stopSite() throws Exception {
        site.close();
        Files.delete(articles);
    }

    void articles(String... lines) throws Exception {
        Files.write(articles, Arrays.asList(lines));
    }

    /** Waits for the app's fetch threads, then runs what they posted to the main thread. */
    static void finishFetches() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith("com.brirotia.pubmedmobile."))
                thread.join(20000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stored row of a keyword, as DataHelper reads it. */
    keywordItems row(String keyword) {
        for (keywordItems item : db.getSavedKeyword()) {
            if (item.keyword.equals(keyword))
                return item;
        }
        return null;
    }
}
