package com.brirotia.pubmedmobile;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database; table keyword holds, in this order, the columns that DataHelper
 * inserts positionally: id, keyword, noti ('Y'/'N'), count and newCount (a 0/1 flag).
 */
public class DataOpenHelper extends SQLiteOpenHelper {
	
	public DataOpenHelper(Context context) {
		super(context, "pubmed.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE keyword (id INTEGER PRIMARY KEY AUTOINCREMENT, keyword TEXT, "
				+ "noti TEXT, count INTEGER, newCount INTEGER);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
