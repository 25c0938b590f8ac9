/*
 * Checks the PubMed result count of every keyword whose notification flag is 'Y' when an alarm
 * broadcast arrives, and posts notifications about the outcome. onReceive loads those keywords and
 * starts one DownThread per keyword. Each thread downloads the mobile search page and reports its
 * index to mAfterDown. mAfterDown parses the count found between two string-resource markers,
 * stores it, and passes it on to mNotiHandler, which posts one summary once every keyword has
 * reported. The counters keywordCount, resultCount and notiCount are shared across these steps and
 * are reset to zero after a summary or any failure.
 */
package com.brirotia.pubmedmobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;

public class AlarmReceiver extends BroadcastReceiver {

	Context mContext;
	NotificationManager mNotiManager;

	/**
	 * Keywords read at each broadcast; index i here matches index i in mThread and the message
	 * what value.
	 */
	ArrayList<keywordItems> keyword;

	/**
	 * Kept so the handlers can reach each thread's downloaded page and earlier count through the
	 * index in msg.what.
	 */
	ArrayList<DownThread> mThread;

	/**
	 * Number of keywords in this round; compared with resultCount to decide when the summary is
	 * due.
	 */
	int keywordCount;
	/**
	 * Keywords whose count has been parsed so far in this round.
	 */
	int resultCount;

	/**
	 * Keywords whose parsed count is higher than the stored one; picks the summary text.
	 */
	int notiCount;

	/**
	 * Markers around the result count in the page; read in onReceive before any thread starts, so
	 * both handlers can use them.
	 */
	String startString, endString;
	
	@Override
	public void onReceive(Context context, Intent intent) {

		this.mContext = context;

		startString = mContext.getString(R.string.result_count_start_string);
		endString = mContext.getString(R.string.result_count_end_string);

		GregorianCalendar cal = new GregorianCalendar();
		SimpleDateFormat df = new SimpleDateFormat(
				"HH");
		
		Integer.parseInt(df.format(cal.getTime()));

			// When no keyword has notifications on, the list is empty, no thread starts and
			// nothing is posted.
			DataHelper db = new DataHelper(context);
			keyword = db.getSavedKeywordOnPush();

	  		keywordCount = keyword.size();

	  		Log.d("alarmReceiver", "onReceive noti count :: " + keywordCount);

	  		mThread = new ArrayList<DownThread>();
	  		for(int i = 0; i < keywordCount; i++) {
				// The index i serves both as the stagger factor for the thread's delay and as the
				// key back into mThread and keyword.
				mThread.add(new DownThread("http://www.ncbi.nlm.nih.gov/m/pubmed/?term=" 
						+ URLEncoder.encode(keyword.get(i).keyword), keyword.get(i).keyword, keyword.get(i).count, i));
				
				mThread.get(i).start();
			}
	}

	class DownThread extends Thread{

		String mAddr;
		String mResult;
		String mKeyword;
		/**
		 * Count stored before this broadcast; mAfterDown compares the parsed count against it.
		 */
		int mBeforeCount;
		int mThreadId;

		DownThread(String addr, String keyword, int beforeCount, int threadId){
			this.mAddr = addr;
			this.mKeyword = keyword;
			this.mResult = "";
			this.mBeforeCount = beforeCount;

			this.mThreadId = threadId;
		}

		@Override
		public void run() {
			Log.d("thread id :: " + mThreadId + " :: " + mKeyword, mAddr);
			
			try {
				// The download thread waits, not the receiver; the delay grows with the id (0, 500,
				// 1000 ms...), so later keywords start further apart.
				sleep(mThreadId * 500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

	        StringBuilder html = new StringBuilder();
	        try {

	            URL url = new URL(mAddr);

	            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

	            if (conn != null) {
	                conn.setConnectTimeout(10000);
	                conn.setReadTimeout(10000);
	                conn.setUseCaches(false);
	                // Any other status leaves mResult empty, which mAfterDown then handles as a
	                // missing marker.
	                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

	                    // Lines are joined without their line breaks, so the page is searched as
	                    // one continuous string.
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
	                Log.d("handler", "html thread :: " + mKeyword + " :: " + mResult.length());
	            }
	            
	        } catch (Exception ex) {
	        	// On a network or I/O error, a no-response notice is posted under id 1001 and the
	        	// round counters are reset. The message below is still sent afterwards.
	        	Log.d("html", ex.toString());
				mNotiManager = (NotificationManager) mContext.getSystemService
	 				      (Context.NOTIFICATION_SERVICE); 
				  
				  // make intent to go main page
				  Intent notiIntent = new Intent(mContext, MainActivity.class);
				  notiIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				  
				  PendingIntent content = PendingIntent.getActivity(mContext, 0,
				    notiIntent, 0);
				  
				  Notification noti = new NotificationCompat.Builder(mContext)
				    .setContentTitle("서버 응답 없음")
				    .setContentText("서버 응답 없음 :: " + mKeyword)
				    .setDefaults(Notification.DEFAULT_SOUND)
				    .setVibrate(new long[] {100, 100, 200, 200, 200, 200, 200})
				    .setAutoCancel(true)
				    .setTicker("서버 응답 없음")
				    .setContentIntent(content)
				    .setSmallIcon(R.drawable.temp_ic_launcher)
				    .build();
				  
				  mNotiManager.notify(1001, noti);
				  
				  keywordCount = 0;
	    		  resultCount = 0;

	    		  notiCount = 0;
	        }
	        
	        // Sent after both success and failure; msg.what is the index into mThread, and msg.obj
	        // carries the keyword for logs and notice text.
	        Message msg = mAfterDown.obtainMessage();
	        msg.what = mThreadId;
	        msg.obj = mKeyword;
	        mAfterDown.sendMessage(msg);
		}

	}

	/**
	 * Created with the receiver, so messages run on that thread's Looper one at a time, and the
	 * shared counters are changed only there, never on the download threads.
	 */
	Handler mAfterDown = new Handler() {
		public void handleMessage(Message msg) {

			// indexOf returns -1 when the start marker is absent, so startPosition is then below
			// startString.length(); the end marker is looked for only after the start marker.
			int startPosition = mThread.get(msg.what).mResult.indexOf(startString) + startString.length();
			int endPosition = mThread.get(msg.what).mResult.indexOf(endString, startPosition);

			Log.d("1 handler", msg.obj + " :: " + mThread.get(msg.what).mResult.length() + " :: " + startPosition + " :: " + endPosition);

			// Example: if the page holds the start marker, then "1,234", then the end marker, the
			// substring is "1,234", which becomes 1234 once the commas are dropped.
			if(startPosition >= startString.length() && endPosition > -1) {
				// The site writes counts of a thousand or more with separators, such as "1,234".
				int result = Integer.parseInt(mThread.get(msg.what).mResult.substring(startPosition, endPosition).replace(",", ""));
				String keyword = mThread.get(msg.what).mKeyword;

				DataHelper db = new DataHelper(mContext);
				// The new count is stored before the comparison below, which uses mBeforeCount as
				// read at broadcast time.
				db.updateKeywordCount(keyword, result);

				if(mThread.get(msg.what).mBeforeCount < result) {

					Log.d("check 2", mThread.get(msg.what).mKeyword + " :: " + mThread.get(msg.what).mBeforeCount + " :: " + result);
					notiCount++;
				}

				resultCount++;

				// arg1 and arg2 carry the old and new counts; mNotiHandler itself only logs obj.
				Message notiMsg = mNotiHandler.obtainMessage();
				notiMsg.what = msg.what;
				notiMsg.arg1 = mThread.get(msg.what).mBeforeCount;
				notiMsg.arg2 = result;
				notiMsg.obj = msg.obj;

				mNotiHandler.sendMessage(notiMsg);
			}
			else {
				Log.d("1 handler", "else " + msg.obj + " :: " + msg.what);
				
				// The page lacks a marker (this includes an empty page after a failed fetch). A
				// second no-response notice is posted, using the thread index as its id, so each
				// failing keyword gets its own notice.
				mNotiManager = (NotificationManager) mContext.getSystemService
		 				      (Context.NOTIFICATION_SERVICE); 
					  
				  // make intent to go main page
				  Intent notiIntent = new Intent(mContext, MainActivity.class);
				  notiIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				  
				  PendingIntent content = PendingIntent.getActivity(mContext, 0,
				    notiIntent, 0);
				  
				  Notification noti = new NotificationCompat.Builder(mContext)
				    .setContentTitle("서버 응답 없음2")
				    .setContentText("서버 응답 없음2 :: " + msg.obj)
				    .setDefaults(Notification.DEFAULT_SOUND)
				    .setVibrate(new long[] {100, 100, 200, 200, 200, 200, 200})
				    .setAutoCancel(true)
				    .setTicker("서버 응답 없음2")
				    .setContentIntent(content)
				    .setSmallIcon(R.drawable.temp_ic_launcher)
				    .build();
				  
				  mNotiManager.notify(msg.what, noti);
				
	    		  // After this reset keywordCount is 0, so later results in the same round push
	    		  // resultCount above it and no summary follows for this round.
	    		  keywordCount = 0;
	    		  resultCount = 0;

	    		  notiCount = 0;

				return;

			}
		}
	};

	Handler mNotiHandler = new Handler() {
		public void handleMessage(Message msg) {
			Log.d("notihandler", (String)msg.obj);

			// Fires only after the last keyword reports. For example, with 3 keywords the third
			// parsed result makes both counters 3. The resultCount != 0 test stops a reset round
			// from matching 0 == 0.
			if(keywordCount == resultCount && resultCount != 0) {
				String notiTitle = mContext.getString(R.string.noti_title);
				String notiContent = null;

				// One or more rising keywords use the new-result text; only zero rises pick the
				// no-result text.
				if(notiCount > 1) {
					notiContent = mContext.getString(R.string.noti_new_result_contents);
				}
				else if(notiCount > 0) {
					notiContent = mContext.getString(R.string.noti_new_result_contents);
				}
				else {
					notiContent = mContext.getString(R.string.noti_no_result_contents);
				}

				mNotiManager = (NotificationManager) mContext.getSystemService (Context.NOTIFICATION_SERVICE); 

				// make intent to go keyword settings page
				Intent notiIntent = new Intent(mContext, KeywordSetting.class);
				notiIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				PendingIntent content = PendingIntent.getActivity(mContext, 0,
						notiIntent, 0);

				NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(mContext);

				Notification noti = notiBuilder.setContentTitle(notiTitle)
						.setContentText(notiContent)
						.setDefaults(Notification.DEFAULT_SOUND)
						.setVibrate(new long[] {100, 100, 200, 200, 200, 200, 200})
						.setAutoCancel(true)
						.setTicker(mContext.getString(R.string.noti_ticker_title))
						.setContentIntent(content)
						.setSmallIcon(R.drawable.temp_ic_launcher)
						.build();

				mNotiManager.notify(1001, noti);

				// Cleared here because onReceive sets keywordCount itself but never resets
				// resultCount or notiCount.
				keywordCount = 0;
				resultCount = 0;

				notiCount = 0;
			}
		}
	};
}
