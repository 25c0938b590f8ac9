/*
 * Fetches the mobile PubMed search page for one keyword on a background thread and turns the
 * number between two string-resource markers into a stored count. updateTotalCount writes the
 * parsed count, or 0 when none is found, and clears the keyword's new-results flag. checkNewCount
 * only compares the parsed count with the stored one and sets the flag when the new count is
 * higher. The thread hands its result to a Handler, so parsing and database writes run on the
 * thread that created this object. mAfterDown reads the page from mThread, which holds only the
 * most recent thread.
 */
package com.brirotia.pubmedmobile;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class HttpRequest {
	
	Context mContext;
	DownThread mThread;	
	
	int resultCount = 0;
	
	HttpRequest(Context mContext) {
		this.mContext = mContext;
	}
	
	/**
	 * Always returns false; the count arrives later through mAfterDown. Decoding before encoding
	 * means "a%20b" and "a b" both become "a+b" in the address.
	 */
	boolean updateTotalCount(String keyword) {
		this.mThread = new DownThread("http://www.ncbi.nlm.nih.gov/m/pubmed/?term=" 
				+ URLEncoder.encode(URLDecoder.decode(keyword)), keyword, false);
		
		Log.d("count 2", keyword);
		mThread.start();

		return false;
	}

	/**
	 * Same fetch, but the page travels inside the message, so mCheckHandler does not read mThread.
	 */
	boolean checkNewCount(String keyword) {
		this.mThread = new DownThread("http://www.ncbi.nlm.nih.gov/m/pubmed/?term=" 
				+ URLEncoder.encode(URLDecoder.decode(keyword)), keyword, true);
		
		mThread.start();
		
		return false;
	}
	
	class DownThread extends Thread{

		String mAddr;
		String mResult;
		String mKeyword;
		boolean mIsCheckNewCount;

		DownThread(String addr, String keyword, boolean isCheckNewCount){
			this.mAddr = addr;
			// The keyword is URL-decoded for storage and lookup; the address holds it encoded again.
			this.mKeyword = URLDecoder.decode(keyword);
			this.mResult = "";
			
			this.mIsCheckNewCount = isCheckNewCount;
		}

		@Override
		public void run() {
			
	        StringBuilder html = new StringBuilder();
	        try {

	            URL url = new URL(mAddr);

	            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

	            if (conn != null) {
	                conn.setConnectTimeout(10000);
	                conn.setReadTimeout(10000);
	                conn.setUseCaches(false);
	                // A non-200 reply leaves mResult empty; on the update path that still reaches
	                // mAfterDown and is stored as count 0.
	                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

	                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	                    
	                    for (;;) {
	                        String line = br.readLine();
	                        if (line == null)
	                            break;
	                        html.append(line);
	                    }
	                    br.close();
	                    
	                    mResult = html.toString();
	                }
	                conn.disconnect();
	            }
	            
	        } catch (Exception ex) {
	        	Log.d("html", ex.toString());
	        	Log.d("count 4", "!!!!!!!!!!!!!!!!!!");
	        	// A failed fetch sends nothing, so the stored count is kept.
	        	return;
	        }
	        
	        if(mIsCheckNewCount) {
		        Message msg = mCheckHandler.obtainMessage();
		        msg.obj = new keywordItems(mKeyword, mResult);
		        mCheckHandler.sendMessage(msg);
	        }
	        else {
	        	mAfterDown.sendEmptyMessage(0);
	        }
		}

	}

	/**
	 * Pairs a decoded keyword with its downloaded page for mCheckHandler. It is distinct from the
	 * package-level keywordItems that DataHelper builds from four values.
	 */
	class keywordItems {
		String keyword;
		String result;
		
		keywordItems(String keyword, String result) {
			this.keyword = keyword;
			this.result = result;
		}
	}
	
	Handler mAfterDown = new Handler() {
		public void handleMessage(Message msg) {
			String startString = mContext.getString(R.string.result_count_start_string);
			String endString = mContext.getString(R.string.result_count_end_string);
			
			// With the start marker missing, startPosition is length-1; the end marker is looked for
			// only after the start marker.
			int startPosition = mThread.mResult.indexOf(startString) + startString.length();
			int endPosition = mThread.mResult.indexOf(endString, startPosition);
			
			// Example: a page with the start marker, then "12,345", then the end marker stores
			// 12345.
			if(startPosition >= startString.length() && endPosition > -1) {
				// Counts of a thousand or more come with separators, such as "1,234".
				int result = Integer.parseInt(mThread.mResult.substring(startPosition, endPosition).replace(",", ""));
				String keyword = mThread.mKeyword;
				
				DataHelper db = new DataHelper(mContext);
				db.updateKeywordCount(keyword, result);
				// Resets newCount to 0, so getSavedKeywordForUpdateCount picks the keyword again.
				db.setKeywordOldCount(keyword);

				Log.d("count 3", keyword + " :: " + result);
				Log.d("httpRequest", keyword + " count :: " + result);
			}
			else {
				DataHelper db = new DataHelper(mContext);
				// A page without a marker, including an empty page from a non-200 reply, stores 0
				// and also clears the flag.
				db.updateKeywordCount(mThread.mKeyword, 0);
				db.setKeywordOldCount(mThread.mKeyword);
				
				Log.d("count 4", mThread.mKeyword + " :: 444444444444 :: " + startPosition + " :: " + endPosition);
			}
		}
	};

	Handler mCheckHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			String startString = mContext.getString(R.string.result_count_start_string);
			String endString = mContext.getString(R.string.result_count_end_string);
			
			keywordItems item = (keywordItems)msg.obj;

			int startPosition = item.result.indexOf(startString) + startString.length();
			int endPosition = item.result.indexOf(endString, startPosition);
			
			// Pages without both markers are ignored and the row is left untouched.
			if(startPosition >= startString.length() && endPosition > -1) {
				int result = Integer.parseInt(item.result.substring(startPosition, endPosition).replace(",", ""));
				String keyword = item.keyword;
				
				DataHelper db = new DataHelper(mContext);
				// oldCount is read before any write; this path changes only the flag, never the
				// stored count.
				int oldCount = db.getKeywordCount(keyword); 
				// An equal or smaller count leaves the flag as it was, so a flag set by an earlier
				// check stays set.
				if(result > oldCount) {
					db.setKeywordNewCount(keyword);
					Log.d("11111", "new");
				}
				else {
					Log.d("11111", "old");
				}

				Log.d("11111", keyword + " count :: " + result + " :: " + oldCount);
			}
			
			
		}
	};
		
}
