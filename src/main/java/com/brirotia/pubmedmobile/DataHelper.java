/*
 * Reads and writes the keyword table. Each row holds a keyword, a Y/N notification flag, a stored
 * result count and a 0/1 new-results flag; the insert fills the first column with null. Each
 * method opens its own DataOpenHelper, runs its statement and closes the helper before returning.
 * Adding or renaming a keyword also starts HttpRequest.updateTotalCount, which fetches the count
 * in the background and later writes it back through updateKeywordCount and setKeywordOldCount.
 */
package com.brirotia.pubmedmobile;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

public class DataHelper {
	
	Context mContext;		
	DataOpenHelper mHelper;
	
	/**
	 * Assigned by some read methods; the others use a local variable of the same name.
	 */
	SQLiteDatabase db;
	
	public DataHelper(Context mContext) {
		this.mContext = mContext;
	}
	
	/**
	 * Inserts the keyword with notifications off when it is absent, then refreshes its count in
	 * the background whether or not it was new.
	 */
	void CheckNewKeyword(String keyword) {
		if(isNewKeyword(keyword)) {
			saveKeyword(keyword, false);
		}
		
		HttpRequest hr = new HttpRequest(mContext);
		hr.updateTotalCount(keyword);
	}
	
	/**
	 * The row is renamed first so that the background count update, keyed by the new text, finds
	 * it.
	 */
	void updateKeyword(String newKeyword, String oldKeyword) {
		mUpdateKeyword(newKeyword, oldKeyword);
		
		HttpRequest hr = new HttpRequest(mContext);
		hr.updateTotalCount(newKeyword);
	}
	
	/**
	 * Any matching row makes result non-empty, so true means no row holds this exact keyword.
	 */
	boolean isNewKeyword(String keyword) {
		boolean res = false;
		
		mHelper = new DataOpenHelper(mContext);
		SQLiteDatabase db = mHelper.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM keyword where keyword = ?;", new String[] {String.valueOf(keyword)});
		String result = "";
		
		Log.d("db helper", "SELECT * FROM keyword where keyword = '" + keyword + "'; :: " + c.getCount());
		
		while (c.moveToNext()) {
			result += c.getString(0);
		}
		
		if(result.length() < 1) {
			res = true;
		}
		
		c.close();
		mHelper.close();
		
		return res;
	}

	protected void saveKeyword(String keyword, boolean noti) {
		String notiString = "N";
		if(noti)
			notiString = "Y";
		
		mHelper = new DataOpenHelper(mContext);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// The row starts with count 0 and newCount 0 until the background fetch stores a real
		// count.
		db.execSQL("INSERT INTO keyword VALUES (null, ?, ?, 0, 0);", new Object[] {keyword, notiString});
		
		mHelper.close();
	}
	
	protected void mUpdateKeyword(String newKeyword, String oldKeyword) {
		mHelper = new DataOpenHelper(mContext);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// Changes only the text, so the row keeps its flag and counts.
		db.execSQL("UPDATE keyword SET keyword = ? WHERE keyword = ?", new Object[] {newKeyword, oldKeyword});
		Log.d("db helper", "UPDATE keyword SET keyword = '" + newKeyword + "' WHERE keyword = '" + oldKeyword + "'");
		
		mHelper.close();
	}

	void setKeywordNotiUse(String keyword, boolean useNoti) {
		mHelper = new DataOpenHelper(mContext);
		SQLiteDatabase db = mHelper.getWritableDatabase();

		String notiString = "N";
		if(useNoti)
			notiString = "Y";
		
		db.execSQL("UPDATE keyword SET noti = ? WHERE keyword = ?", new Object[] {notiString, keyword});
		Log.d("db helper", "UPDATE keyword SET noti = '" + notiString + "' WHERE keyword = '" + keyword + "'");
		
		mHelper.close();
	}
	
	void updateKeywordCount(String keyword, int newCount) {
		mHelper = new DataOpenHelper(mContext);
		SQLiteDatabase db = mHelper.getWritableDatabase();

		// Matches by exact keyword text; if the keyword is absent, no row changes.
		db.execSQL("UPDATE keyword SET count = " + newCount + " WHERE keyword = ?", new Object[] {keyword});
		mHelper.close();
	}
	
	void setKeywordOldCount(String keyword) {
		updateNewKeywordCount(keyword, false);
	}
	
	void setKeywordNewCount(String keyword) {
		updateNewKeywordCount(keyword, true);
	}
	
	/**
	 * Writes 1 when isNew is true and 0 otherwise; getSavedKeywordForUpdateCount selects only rows
	 * at 0.
	 */
	protected void updateNewKeywordCount(String keyword, boolean isNew) {
		mHelper = new DataOpenHelper(mContext);
		SQLiteDatabase db = mHelper.getWritableDatabase();

		int newCount = 0;
		if(isNew)
			newCount = 1;
		
		db.execSQL("UPDATE keyword SET newCount = " + newCount + " WHERE keyword = ?", new Object[] {keyword});
		mHelper.close();
	}
	
	int getKeywordCount(String keyword) {
		int res = 0;
		
		mHelper = new DataOpenHelper(mContext);
		db = mHelper.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT count FROM keyword WHERE keyword = ?", new String[] {String.valueOf(keyword)});
		
		// Returns 0 when no row matches; when several rows match, the last one read wins.
		while (c.moveToNext()) {
			res = c.getInt(0);			
		}
		
		c.close();
		mHelper.close();
		
		return res;
	}

	void deleteKeyword(String keyword) {
		mHelper = new DataOpenHelper(mContext);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.execSQL("DELETE FROM keyword WHERE keyword=?;", new Object[] {keyword});
		mHelper.close();
	}
	
	/**
	 * Builds a comma list such as "a, b, " with a trailing separator, or "data empty" when the
	 * table has no rows.
	 */
	String CheckKeyword() {
		mHelper = new DataOpenHelper(mContext);
		db = mHelper.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT keyword FROM keyword", null);
		String result = "";
		
		while (c.moveToNext()) {
			String str = c.getString(0);
			
			result += str + ", ";
			
		}
		
		if(result.length() == 0) {
			result = "data empty";
		}
		
		c.close();
		mHelper.close();
		
		Log.d("result", result);
		
		return result;
	}

	/**
	 * isPush limits the rows to those whose noti is 'Y'; the overloads below choose the flag.
	 */
	private ArrayList<keywordItems> getSavedKeywordOnPush(boolean isPush) {
		ArrayList<keywordItems> items = new ArrayList<keywordItems>();

		String statement = "SELECT keyword, noti, count, newCount FROM keyword";
		String addQuery = " WHERE noti = 'Y'";

		if(isPush)
			statement += addQuery;

		mHelper = new DataOpenHelper(mContext);
		db = mHelper.getReadableDatabase();
		Cursor c = db.rawQuery(statement, null);

		while (c.moveToNext()) {
			items.add(new keywordItems(c.getString(0), c.getString(1), c.getInt(2), c.getInt(3)));
		}

		c.close();
		mHelper.close();

		return items;
	}
	
	ArrayList<keywordItems> getSavedKeywordForUpdateCount() {
		ArrayList<keywordItems> items = new ArrayList<keywordItems>();

		// Skips rows whose flag was set to 1 by setKeywordNewCount.
		String statement = "SELECT keyword, noti, count, newCount FROM keyword WHERE newCount == 0";
		
		mHelper = new DataOpenHelper(mContext);
		db = mHelper.getReadableDatabase();
		Cursor c = db.rawQuery(statement, null);

		while (c.moveToNext()) {
			items.add(new keywordItems(c.getString(0), c.getString(1), c.getInt(2), c.getInt(3)));
		}

		c.close();
		mHelper.close();

		return items;
	}
	
	/**
	 * Counts the rows by loading them all into a list.
	 */
	int getNotiKeywordCount() {
		return getSavedKeywordOnPush(true).size();
	}

	ArrayList<keywordItems> getSavedKeywordOnPush() {
		return getSavedKeywordOnPush(true);
	}

	ArrayList<keywordItems> getSavedKeyword() {
		return getSavedKeywordOnPush(false);
	}
}
