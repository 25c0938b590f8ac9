/*
 * On each broadcast it first passes a window of up to five saved keywords to
 * HttpRequest.checkNewCount, keeping a cursor in NotiPreferences so that successive broadcasts
 * cover the whole list in turns. Then, if notifications are on, it starts one DownThread per push
 * keyword to fetch that keyword's PubMed mobile search page. Each thread hands its page to
 * mAfterDown, which cuts the result count out from between two resource strings, stores it and
 * forwards to mNotiHandler. The counters keywordCount, resultCount and notiCount are shared by all
 * three stages: one notification goes out after every keyword has reported, and any failure zeroes
 * them.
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

public class NewKeywordSearcher  extends BroadcastReceiver {
   
   /**
    * One thread per push keyword, indexed by thread id so that handler messages can look their
    * thread up through msg.what.
    */
   ArrayList<DownThread> mThread;
   ArrayList<keywordItems> keyword;
   NotiPreferences notiPref;
   NotificationManager mNotiManager;
   Context mContext;
   /**
    * keywordCount is the number of threads started, resultCount the number of pages parsed so far,
    * and notiCount the number of keywords whose count grew.
    */
   int keywordCount, resultCount, notiCount;
   String startString, endString;
   /**
    * Size of the keyword window checked on each broadcast.
    */
   final int MAX_COUNT = 5;
   
   
@Override
public void onReceive(Context context, Intent intent) {
   mContext = context;
   notiPref = new NotiPreferences(mContext);
   
   checkNewKeyword();
   checkNotiKeyword();
}

void checkNewKeyword(){
   DataHelper db = new DataHelper(mContext);
   int totalIndex = notiPref.getKeywordIndex();
   ArrayList<keywordItems> list = db.getSavedKeywordForUpdateCount();
   // Window example: a saved index of 8 with 10 keywords gives endIndex 13, capped to 10, so
   // keywords 8 and 9 are checked and the cursor then wraps to 0.
   int endIndex = totalIndex + MAX_COUNT;
   if (endIndex > list.size())
      endIndex = list.size();
   HttpRequest hr = new HttpRequest(mContext);
   String tempKeyword = "";
   for ( ; totalIndex < endIndex ; ++totalIndex ){
      hr.checkNewCount(list.get(totalIndex).keyword);
      tempKeyword = tempKeyword + list.get(totalIndex).keyword ;
   }
   Log.d("1111", tempKeyword);
   // Wraps to 0 once the loop has reached the end of the list, so the next broadcast starts from
   // the beginning again.
   if (totalIndex >= list.size())
      totalIndex = 0;
   notiPref.setKeywordIndex(totalIndex);
}
void checkNotiKeyword(){
   // Nothing runs unless notifications are on; NotiPreferences writes true when no value exists
   // yet.
   if (notiPref.getNotiUse()){
      // Read once here; mAfterDown uses them as the markers around the count in the page.
      startString = mContext.getString(R.string.result_count_start_string);
      endString = mContext.getString(R.string.result_count_end_string);
      
      GregorianCalendar cal = new GregorianCalendar();
      SimpleDateFormat df = new SimpleDateFormat("HH");
      int h = Integer.parseInt(df.format(cal.getTime()));//24시간 중에 지금 몇시인지 체크      
      DataHelper db = new DataHelper(mContext);
      
      keyword = db.getSavedKeywordOnPush();
      // Set before any thread starts so that mNotiHandler knows how many results to wait for.
      keywordCount = keyword.size();
      Log.d("alarmReceiver", "onReceive noti count :: " + keywordCount);
      mThread = new ArrayList<DownThread>();
      for (int i = 0 ; i < keywordCount ; ++i){
         // The keyword is URL-encoded into the query, and its saved count travels with the thread
         // as the baseline for comparison.
         mThread.add(new DownThread("http://www.ncbi.nlm.nih.gov/m/pubmed/?term=" + URLEncoder.encode(keyword.get(i).keyword), keyword.get(i).keyword, keyword.get(i).count, i));
         mThread.get(i).start();
      }
   }
   
}

/**
 * Downloads one page into mResult, then posts its thread id and keyword to mAfterDown; mResult
 * stays empty unless the response is 200 OK.
 */
class DownThread extends Thread {
   String mAddr, mKeyword, mResult;
   int mBeforeCount, mThreadId;
   
   DownThread(String addr, String keyword, int beforeCount, int threadId) {
      mAddr = addr;
      mKeyword = keyword;
      mResult = "";
      mBeforeCount = beforeCount;
      mThreadId = threadId;
   }

   public void run() {
      Log.d("thread id :: " + mThreadId + " :: " + mKeyword, mAddr);
      try {
         // Each download waits 500 ms per thread id before it starts, off the receiver's thread.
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
            // Lines are joined without separators, since the parser only looks for the two
            // markers.
            if ((conn.getResponseCode() == HttpURLConnection.HTTP_OK)) {
               BufferedReader br = new BufferedReader(
                     new InputStreamReader(conn.getInputStream()));
               while (true) {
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
      } catch (Exception e) {
         Log.d("html", e.toString());
         // A failed download zeroes the shared counters, so keywordCount stays 0 and the check in
         // mNotiHandler can no longer pass for this round; the message below is still sent.
         keywordCount = 0;
         resultCount = 0;
         notiCount = 0;
      }
      Message msg = mAfterDown.obtainMessage();
      msg.what = mThreadId;
      msg.obj = mKeyword;
      mAfterDown.sendMessage(msg);
   }

} // 쓰레드 끝

/**
 * Created when the receiver's fields are set up, so it is bound to the Looper of the thread that
 * constructs the receiver and handles messages there one at a time, not on the download threads.
 */
Handler mAfterDown = new Handler() {
   public void handleMessage(Message msg) {
      int startIndex = mThread.get(msg.what).mResult.indexOf(startString);
      // startPosition is only used for the count once the check below confirms that both markers
      // were found.
      int startPosition = startIndex + startString.length();
      int endPosition = mThread.get(msg.what).mResult.indexOf(endString, startPosition);
      Log.d("check 1", msg.obj + " :: " + mThread.get(msg.what).mResult.length() + " :: " + startPosition + " :: " + endPosition );
      if (startIndex > -1 && endPosition > -1) {
         // The site writes counts of a thousand or more with separators, such as "1,234".
         int result = Integer.parseInt(mThread.get(msg.what).mResult.substring(startPosition, endPosition).replace(",", ""));
         String keyword = mThread.get(msg.what).mKeyword;
         DataHelper db = new DataHelper(mContext);
         // The new count is stored whether or not it rose.
         db.updateKeywordCount(keyword, result);
         Log.d("check 2", mThread.get(msg.what).mKeyword +  " :: " + mThread.get(msg.what).mBeforeCount + " :: " + result);
         // Only a strict rise over the saved count marks the keyword as new and counts toward the
         // notification; an equal or lower count does not.
         if (mThread.get(msg.what).mBeforeCount < result){
            notiCount++;
            db.setKeywordNewCount(mThread.get(msg.what).mKeyword);
         }
         resultCount++;
         Log.d("1 notihandler", msg.obj + " :: " + resultCount);
         // Forwards the before and after counts and the keyword; mNotiHandler itself only checks
         // the shared counters.
         Message msg2 = mNotiHandler.obtainMessage();
         msg2.what = msg.what ;
         msg2.arg1 = mThread.get(msg.what).mBeforeCount ;
         msg2.arg2 = result ;
         msg2.obj = msg.obj ;
         mNotiHandler.sendMessage(msg2);
      } else {
         Log.d("1 handler", "else " + msg.obj + " :: " + msg.what);
         // A page without both markers ends the round in the same way as a failed download.
         keywordCount = 0;
         resultCount = 0;
         notiCount = 0;
      }
   }
};

Handler mNotiHandler = new Handler() {
   public void handleMessage(Message msg) {
      Log.d("2 notihandler", msg.obj + " :: " + keywordCount + " :: " + resultCount);
      
      // Example: with three keywords started, the third parsed page makes both counts 3, so the
      // notification decision runs once and the counters then reset for the next broadcast.
      if (keywordCount == resultCount && resultCount != 0 && keywordCount != 0){
         Log.d("3 notihandler", msg.obj + " :: " + keywordCount + " :: " + resultCount);
         String contentTitle = mContext.getString(R.string.noti_title);
         String contentText = "";
         if (notiCount > 1)
            contentText = mContext.getString(R.string.noti_new_result_contents);
         else if (notiCount > 0)
            contentText = mContext.getString(R.string.noti_new_result_contents);
         else
            contentText = mContext.getString(R.string.noti_no_result_contents);
         
         // A notification is posted only when at least one keyword grew.
         if (notiCount > 0){
            mNotiManager = (NotificationManager)mContext.getSystemService(mContext.NOTIFICATION_SERVICE);
             
            Intent notiIntent = new Intent(mContext, KeywordSetting.class);
            notiIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            // Opens KeywordSetting; because notify also uses id 848, a later round replaces the
            // earlier notification.
            PendingIntent content = PendingIntent.getActivity(mContext, 848, notiIntent, 0);
             
            NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(mContext);
            Notification noti = notiBuilder.setContentTitle(contentTitle).setContentText(contentText)
                   .setDefaults(Notification.DEFAULT_SOUND)
                   .setVibrate(new long[]{100, 100, 200, 200, 200, 200, 200})
                   .setAutoCancel(true)
                   .setTicker(mContext.getString(R.string.noti_ticker_title))
                   .setContentIntent(content)
                   .setSmallIcon(R.drawable.ic_launcher).build();
             
            mNotiManager.notify(848, noti);
         }
         keywordCount = 0;
         resultCount = 0;
         notiCount = 0;
      }
   }
};
   
}
