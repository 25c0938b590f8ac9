/*
 * Checks SaveSearch, which is opened from MainActivity's save menu item with the page's term or
 * from the list's rename item with a stored keyword. It refuses a keyword that is too short or
 * already saved. On saving, it stores the keyword, fetches its count and opens the list screen.
 */
package com.brirotia.pubmedmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaveSearchTest extends AppTest {

    SaveSearch open(Intent intent) {
        return Robolectric.buildActivity(SaveSearch.class, intent).setup().get();
    }

    @Test
    public void savesTheCurrentSearchWithItsCount() throws Exception {
        // The first two lines hold both words, and heart disease lacks failure, so the count is 2.
        articles("heart failure in adults", "chronic heart failure", "heart disease");
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("keyword", "heart+failure")).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_btn_save_search);
        // The started intent prefills the field with the page's term, its + turned into a space.
        SaveSearch save = open(shadowOf(main).getNextStartedActivity());
        assertEquals("heart failure", save.mEditText.getText().toString());

        save.mSaveBtn.performClick();
        finishFetches();
        assertEquals(2, row("heart failure").count);
        assertEquals(KeywordSetting.class.getName(),
                shadowOf(save).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusesAShortOrAlreadySavedKeyword() {
        db.saveKeyword("cancer", false);
        SaveSearch save = open(new Intent(context, SaveSearch.class));
        // ab is refused as too short and cancer as already saved; neither adds a row or opens a
        // screen.
        save.mEditText.setText("ab");
        save.mSaveBtn.performClick();
        assertEquals(context.getString(R.string.save_search_short_keyword), ShadowToast.getTextOfLatestToast());
        save.mEditText.setText("cancer");
        save.mSaveBtn.performClick();
        assertEquals(context.getString(R.string.save_search_same_keyword), ShadowToast.getTextOfLatestToast());
        assertEquals(1, db.getSavedKeyword().size());
        assertNull(shadowOf(save).getNextStartedActivity());
    }

    @Test
    public void renamesASavedSearchFromTheList() throws Exception {
        // lung cancer and lung cancer screening hold both words, while breast cancer lacks lung,
        // so the renamed keyword counts 2.
        articles("lung cancer", "lung cancer screening", "breast cancer");
        db.saveKeyword("cancer", false);
        KeywordSetting list = Robolectric.buildActivity(KeywordSetting.class).setup().get();
        list.MyAdapter.getView(0, null, list.mList).performLongClick();
        // The second item of the long-press list renames the keyword.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        SaveSearch save = open(shadowOf(list).getNextStartedActivity());
        assertEquals("cancer", save.mEditText.getText().toString());

        save.mEditText.setText("lung cancer");
        save.mSaveBtn.performClick();
        finishFetches();
        // Renaming must replace the row instead of adding one.
        assertEquals(1, db.getSavedKeyword().size());
        assertEquals(2, row("lung cancer").count);
    }
}
