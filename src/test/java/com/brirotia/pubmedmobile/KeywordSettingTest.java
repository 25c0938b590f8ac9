/*
 * Checks the saved-keyword list screen, KeywordSetting. It covers rows built from DataHelper with
 * their count or a red new label, the empty view and help dialog, and the menu items. It also
 * covers tapping and long-pressing a row, the per-keyword alert button with its limit of five, and
 * the hourly alarm the screen schedules. Rows are built by calling the adapter's getView directly
 * with no view to reuse, and started activities are read back from the activity's shadow.
 */
package com.brirotia.pubmedmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KeywordSettingTest extends AppTest {

    KeywordSetting open() {
        return Robolectric.buildActivity(KeywordSetting.class).setup().get();
    }

    View rowView(KeywordSetting activity, int position) {
        return activity.MyAdapter.getView(position, null, activity.mList);
    }

    String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Throws a NullPointerException when no activity was started.
     */
    String started(KeywordSetting activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void listsSavedSearchesAndSchedulesTheHourlyCheckOnce() {
        // Stored as heart+failure, the row shows heart failure. A count of 12 shows as 12, while a
        // flagged row shows new in red in place of its count.
        db.saveKeyword("heart+failure", false);
        db.updateKeywordCount("heart+failure", 12);
        db.saveKeyword("stroke", false);
        db.setKeywordNewCount("stroke");
        KeywordSetting activity = open();
        assertEquals(2, activity.mList.getAdapter().getCount());
        assertEquals("heart failure", text(rowView(activity, 0), R.id.keyword));
        assertEquals("12", text(rowView(activity, 0), R.id.time));
        TextView flagged = rowView(activity, 1).findViewById(R.id.time);
        assertEquals("new", flagged.getText().toString());
        assertEquals(Color.RED, flagged.getCurrentTextColor());
        assertEquals(View.GONE, activity.findViewById(R.id.noContents).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.search_btn_home);
        assertEquals(MainActivity.class.getName(), started(activity));
        shadowOf(activity).clickMenuItem(R.id.search_btn_add_new_words);
        assertEquals(SaveSearch.class.getName(), started(activity));

        // A second open must still leave a single alarm, repeating every 60 × 60 × 1000 =
        // 3,600,000 ms with request code 1234 and waking NewKeywordSearcher.
        open();
        List<ScheduledAlarm> alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(60 * 60 * 1000, alarms.get(0).interval);
        assertEquals(1234, shadowOf(alarms.get(0).operation).getRequestCode());
        assertEquals(NewKeywordSearcher.class.getName(),
                shadowOf(alarms.get(0).operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void helpShowsUntilItsButtonIsPressedAndFromTheMenu() {
        KeywordSetting activity = open();
        // With no rows, the empty view shows and the help dialog opens by itself.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noContents).getVisibility());
        assertEquals(context.getString(R.string.keyword_settings_help_popup_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // reset clears Robolectric's record of the latest dialog, so each open is checked for a
        // dialog of its own.
        ShadowAlertDialog.reset();
        open();
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        // Pressing the positive button and running the posted main-thread work must stop the
        // dialog opening by itself on later opens, while the menu item still opens it.
        help.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlertDialog.reset();
        activity = open();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(activity).clickMenuItem(R.id.search_btn_help);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void tappingARowOpensItsSearch() {
        db.saveKeyword("heart+failure", false);
        KeywordSetting activity = open();
        // The started intent is handed to MainActivity to check that it loads the search for the
        // stored keyword, + kept, and the list screen must finish.
        rowView(activity, 0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(HOME + "?term=heart+failure", main.mWebView.getUrl());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deletingTheLastRowShowsNoContents() {
        db.saveKeyword("cancer", false);
        KeywordSetting activity = open();
        // The long press offers a list whose first item deletes, then asks for confirmation. After
        // the idle, the row must be gone from the database and the adapter, and the empty view
        // shown.
        rowView(activity, 0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(db.getSavedKeyword().isEmpty());
        assertEquals(0, activity.mList.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noContents).getVisibility());
    }

    @Test
    public void alarmButtonTurnsAKeywordsAlertOnAndOff() {
        db.saveKeyword("cancer", false);
        KeywordSetting activity = open();
        ImageButton clock = rowView(activity, 0).findViewById(R.id.clock);
        // Each click flips noti between Y and N, swaps the alarm icon and sets notiUse, which is
        // read back through a fresh NotiPreferences to show it is stored. This keyword is the only
        // one on alert, so turning it off clears notiUse.
        clock.performClick();
        assertEquals("Y", row("cancer").noti);
        assertEquals(R.drawable.ic_alarm_on, shadowOf(clock.getBackground()).getCreatedFromResId());
        assertTrue(activity.notiPref.getNotiUse());
        clock.performClick();
        assertEquals("N", row("cancer").noti);
        assertEquals(R.drawable.ic_alarm_off, shadowOf(clock.getBackground()).getCreatedFromResId());
        assertFalse(activity.notiPref.getNotiUse());
        assertFalse(new NotiPreferences(context).getNotiUse());
    }

    @Test
    public void aSixthAlertIsRefused() {
        // Five alert keywords reach the limit, so the sixth row's button must be refused with a
        // toast, leaving that row at N and the alert count at five.
        for (int i = 1; i <= 5; ++i)
            db.saveKeyword("keyword" + i, true);
        db.saveKeyword("sixth", false);
        KeywordSetting activity = open();
        rowView(activity, 5).findViewById(R.id.clock).performClick();
        assertEquals(context.getString(R.string.keyword_settings_3count_message), ShadowToast.getTextOfLatestToast());
        assertEquals("N", row("sixth").noti);
        assertEquals(5, db.getNotiKeywordCount());
    }
}
