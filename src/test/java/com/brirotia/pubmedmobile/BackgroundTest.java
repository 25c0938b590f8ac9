/*
 * Checks the app's background keyword checks against the local search server that AppTest starts.
 * These are the hourly NewKeywordSearcher, AlarmReceiver, HttpRequest.updateTotalCount and
 * NotiService. Each test seeds keyword rows through DataHelper and article lines through
 * articles(), then fires a receiver, a request or the service. It then calls finishFetches, so the
 * fetch threads end and what they posted to the main thread runs before the stored counts,
 * newCount flags and notifications are asserted. A keyword's fetched count is the number of
 * article lines that hold all of its words.
 */
package com.brirotia.pubmedmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest extends AppTest {

    ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * A key that the notification lacks fails the test with a NullPointerException.
     */
    String extra(Notification notification, String key) {
        return notification.extras.getCharSequence(key).toString();
    }

    /**
     * Calls the receiver directly, as its alarm would, and then waits for its fetches.
     */
    void hourlyCheck() throws InterruptedException {
        new NewKeywordSearcher().onReceive(context, new Intent(context, NewKeywordSearcher.class));
        finishFetches();
    }

    @Test
    public void hourlyAlarmFlagsRisenCountsAndNotifies() throws Exception {
        // cancer matches two lines and rises from its stored 0, so it must be flagged; stroke
        // matches one line, equal to its stored 1, so it must not.
        articles("cancer in adults", "lung cancer", "stroke units");
        db.saveKeyword("cancer", true);
        db.saveKeyword("stroke", false);
        db.updateKeywordCount("stroke", 1);
        // Opening the list screen schedules the hourly alarm, and sending its PendingIntent fires
        // it as the alarm manager would.
        Robolectric.buildActivity(KeywordSetting.class).setup();
        shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().get(0).operation.send();
        finishFetches();

        assertEquals(2, row("cancer").count);
        assertTrue(row("cancer").newCount);
        assertFalse(row("stroke").newCount);
        // The hourly check's notice is read by id 848, and tapping it must open the list screen.
        Notification notification = notifications().getNotification(848);
        assertEquals(context.getString(R.string.noti_new_result_contents), extra(notification, Notification.EXTRA_TEXT));
        assertEquals(KeywordSetting.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void hourlyCheckTakesFiveKeywordsABroadcastAndFlagsOnlyARise() throws Exception {
        // Only term5 matches a line. The first broadcast is expected to take five keywords, term0
        // to term4, leaving the index at 5 with term5 still unflagged. The second takes term5,
        // which rises from 0 to 1, and wraps the index to 0.
        articles("term5 study");
        db.saveKeyword("term0", true);
        for (int i = 1; i <= 5; ++i)
            db.saveKeyword("term" + i, false);
        hourlyCheck();
        assertEquals(5, new NotiPreferences(context).getKeywordIndex());
        assertFalse(row("term5").newCount);
        hourlyCheck();
        assertEquals(0, new NotiPreferences(context).getKeywordIndex());
        assertTrue(row("term5").newCount);
        // term0 is checked but stays at 0, so it is not flagged, and the rise of term5, saved
        // without alerts, posts no notice.
        assertFalse(row("term0").newCount);
        assertNull(notifications().getNotification(848));
    }

    @Test
    public void alarmSummaryStoresCountsAndPostsNewResults() throws Exception {
        // cancer matches two lines and stroke none, so its stored 3 must fall to 0: the summary
        // stores a count that falls as well as one that rises.
        articles("cancer in adults", "lung cancer");
        db.saveKeyword("cancer", true);
        db.saveKeyword("stroke", true);
        db.updateKeywordCount("stroke", 3);
        // Delivered as a broadcast to the receiver's component rather than by calling onReceive.
        context.sendBroadcast(new Intent(context, AlarmReceiver.class));
        finishFetches();

        assertEquals(2, row("cancer").count);
        assertEquals(0, row("stroke").count);
        Notification notification = notifications().getNotification(1001);
        assertEquals(context.getString(R.string.noti_title), extra(notification, Notification.EXTRA_TITLE));
        assertEquals(context.getString(R.string.noti_new_result_contents), extra(notification, Notification.EXTRA_TEXT));
    }

    @Test
    public void aFailedFetchKeepsTheCountAndPostsNoResponse() throws Exception {
        db.saveKeyword("cancer", true);
        db.updateKeywordCount("cancer", 5);
        // close waits for the server thread to end, so the proxy settings point at a closed port
        // and the fetch fails.
        site.close();
        new HttpRequest(context).updateTotalCount("cancer");
        finishFetches();
        // A failed fetch must leave the stored 5 in place rather than write 0.
        assertEquals(5, row("cancer").count);

        new AlarmReceiver().onReceive(context, new Intent(context, AlarmReceiver.class));
        finishFetches();
        // With the fetch failing, notice 1001 must not carry the results title, and a notice with
        // id 0 must be posted.
        assertNotEquals(context.getString(R.string.noti_title),
                extra(notifications().getNotification(1001), Notification.EXTRA_TITLE));
        assertNotNull(notifications().getNotification(0));
    }

    @Test
    public void countsWithSeparatorsAndKeywordsWithReservedCharactersAreRead() throws Exception {
        // 1200 lines hold cats, & and dogs, while the appended line lacks the other two words, so
        // the count is 1200, which the site writes as 1,200.
        articles(Collections.nCopies(1200, "cats & dogs").toArray(new String[0]));
        Files.write(articles, Arrays.asList("cats only"), StandardOpenOption.APPEND);
        db.saveKeyword("cats & dogs", true);
        // Had the & reached the site unencoded, the query would split there and the term would be
        // cats alone, counting 1201; getting 1200 shows that the keyword arrives whole.
        new HttpRequest(context).updateTotalCount("cats & dogs");
        finishFetches();
        assertEquals(1200, row("cats & dogs").count);
        // A stored 1000 rising to 1200 must be flagged and stored, and from 0 the alarm summary
        // must store 1200 too.
        db.updateKeywordCount("cats & dogs", 1000);
        hourlyCheck();
        assertTrue(row("cats & dogs").newCount);
        assertEquals(1200, row("cats & dogs").count);
        db.updateKeywordCount("cats & dogs", 0);
        new AlarmReceiver().onReceive(context, new Intent(context, AlarmReceiver.class));
        finishFetches();
        assertEquals(1200, row("cats & dogs").count);
    }

    @Test
    public void receiversReturnBeforeTheirFetchesStart() throws Exception {
        for (int i = 0; i < 4; ++i)
            db.saveKeyword("term" + i, true);
        long start = System.currentTimeMillis();
        new AlarmReceiver().onReceive(context, new Intent(context, AlarmReceiver.class));
        new NewKeywordSearcher().onReceive(context, new Intent(context, NewKeywordSearcher.class));
        assertTrue(System.currentTimeMillis() - start < 1000);
        // Joins those fetch threads so they don't run on into the next test.
        finishFetches();
    }

    @Test
    public void serviceSchedulesTimedNoticesUntilStopped() {
        // After create, the start command is expected to set up three timers and toast a message
        // beginning with start ::.
        ServiceController<NotiService> controller = Robolectric.buildService(NotiService.class).create().startCommand(0, 1);
        NotiService service = controller.get();
        assertEquals(3, service.mTimer.size());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("start :: "));
        // Runs one timer task directly instead of waiting for its time, and its notice under id
        // 1001 must name the task.
        service.new MyTimer("test1", 15).run();
        assertTrue(extra(notifications().getNotification(1001), Notification.EXTRA_TEXT).contains("test1"));
        controller.destroy();
        assertEquals("Service end", ShadowToast.getTextOfLatestToast());
    }
}
