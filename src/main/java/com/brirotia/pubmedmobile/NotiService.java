/*
 * A started service that schedules three daily timers, for 15:00, 16:00 and 17:00, each of which
 * posts a notification carrying its label and hour. onStartCommand works out the delay to the next
 * occurrence of each hour, and onDestroy cancels the timers.
 */
package com.brirotia.pubmedmobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

public class NotiService extends Service {
   
   NotificationManager mNotiManager;
   ArrayList<Timer> mTimer;
   
   @Override            
   public void onCreate() {
      super.onCreate();
      
   }
   
   @Override
   public void onDestroy() {
      super.onDestroy();
      // Cancelling ends the daily repetition; mTimer is filled in onStartCommand.
      for (int i = 0 ; i < mTimer.size() ; ++i)
         mTimer.get(i).cancel();
      Log.d("service", "Service end");

      Toast.makeText(this, "Service end", Toast.LENGTH_SHORT).show(); 
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      super.onStartCommand(intent, flags, startId);
      
      mNotiManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
      // Each start builds a fresh list of timers.
      mTimer = new ArrayList<Timer>();
      SharedPreferences pref = getApplicationContext().getSharedPreferences( getApplicationContext().getString(R.string.pref_name), Context.MODE_PRIVATE);
      boolean isNotiUse = pref.getBoolean( getApplicationContext().getString(R.string.pref_name_noti_use), false);
      
      GregorianCalendar cal = new GregorianCalendar();
      SimpleDateFormat df = new SimpleDateFormat("HH");
      SimpleDateFormat mDf = new SimpleDateFormat("mm");     
      String[] sText = new String[3];
      sText[0] = "test1";
      sText[1] = "test2";
      sText[2] = "test3";
      int[] sHour = new int[3];
      sHour[0] = 15;
      sHour[1] = 16;
      sHour[2] = 17;
      
      // Milliseconds in an hour; 24 of them, 86,400,000, still fit in an int.
      int oneHour = 3600000;
              
      String test = "start :: ";
      for (int i = 0 ; i < sText.length ; ++i) {
         int Hour = Integer.parseInt(df.format(cal.getTime()));
         int Minute = Integer.parseInt(mDf.format(cal.getTime())) * 60 * 1000;

         Log.d("noti test", "!! " + Hour);
         
         // An hour that has already arrived today is scheduled for tomorrow.
         if (sHour[i] <= Hour) {
            Log.d("check", "11111111111");
            Hour =  24 - (Hour - sHour[i]);
         }
         else
         {
            Log.d("check", "22222222222");
            Hour =  sHour[i] - Hour;   
         }
         // From here Hour holds milliseconds, and subtracting the minutes already elapsed aims at
         // the top of the hour, with seconds ignored. Example at 16:20: the 15:00 timer waits 23 h
         // minus 20 min, 81,600,000 ms, and the 17:00 timer waits 1 h minus 20 min, 2,400,000 ms.
         Hour *= oneHour;
         Hour -= Minute;
         
         Log.d("noti Test", sText[i] + " :: " + Hour + " :: " + (1000 * 60 * 60 * 24));
         test += Hour/1000 + " :: ";
         Log.d("noti Test", "====================================================");
         mTimer.add(new Timer());
         // At a fixed rate, each timer repeats every 24 hours after its first run.
         mTimer.get(mTimer.size() - 1).scheduleAtFixedRate(new MyTimer(sText[i], sHour[i]), Hour, 1000 * 60 * 60 * 24);//callback을 걸고싶은 Timer / 타이머 시작시간 / 이후 시간 간격
      }
      Toast.makeText(getApplicationContext(), test, Toast.LENGTH_LONG).show(); 
      
      // Asks the system to recreate the service after it is killed.
      return START_STICKY;
   }

   /**
    * Runs on the Timer's own thread; every run uses notification id 1001, so each one replaces the
    * last.
    */
   class MyTimer extends TimerTask {
      String mText;
      int mHour;
      
      public MyTimer(String text, int hour){
         mText = text;
         mHour = hour;
      }
      @Override
      public void run(){
         Intent intent = new Intent( NotiService.this, MainActivity.class );
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         PendingIntent content = PendingIntent.getActivity(NotiService.this, 0, intent, 0);
         
         Notification noti = new NotificationCompat.Builder(getApplicationContext())
         .setContentTitle("노티 발사")
         .setContentText("노티를 쏩니다 :: " + mText + " :: " + mHour)
         .setDefaults(Notification.DEFAULT_SOUND)
         .setVibrate(new long[]{100, 100, 200, 200, 200, 200, 200})
         .setAutoCancel(true)
         .setTicker("노티 상태줄 메세지 :: " + mText)
         .setContentIntent(content)
         .setSmallIcon(R.drawable.temp_ic_launcher).build();
         
         mNotiManager.notify(1001, noti);
      }
   }

   @Override
   public IBinder onBind(Intent intent) {
      // The service is only started, never bound.
      return null;
   }  
 }
