/*
 * Lists the saved search keywords from DataHelper, lets the user open, edit or delete each one,
 * and toggles per-keyword notifications. onCreate loads the keyword list into the inner adapter,
 * shows the help dialog while the NotiPreferences flag is set, and makes sure an hourly broadcast
 * to NewKeywordSearcher is scheduled under request code 1234. Each row's alarm button writes the
 * keyword's notification choice to the database. It then calls checkAndStartNotiService, which
 * sets the shared notification-use preference to true only when at least one keyword is saved for
 * push. Leaving through the menu or a row starts another activity and finishes this one.
 */
package com.brirotia.pubmedmobile;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.net.URLDecoder;
import java.util.ArrayList;

public class KeywordSetting extends ActionBarActivity {
	/**
	 * Same list the adapter starts with; after a delete the adapter reloads its own copy, so this
	 * field is not refreshed.
	 */
	ArrayList<keywordItems> list;
	DataHelper db;
	ListView mList;
	AdView adView;
	NotiPreferences notiPref;
	keywordListAdapter MyAdapter = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.keywordsetting);
		
		notiPref=new NotiPreferences(getApplicationContext());
		
		mList = (ListView) this.findViewById(R.id.keywordlistview);
		
		if(notiPref.getHelpPopup()){
			showHelpPopup();
		}
		
		adView = new AdView(this);
	    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	    adView.setAdSize(AdSize.SMART_BANNER);
	    LinearLayout adLayout = (LinearLayout) findViewById(R.id.adLayout);
	    adLayout.addView(adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
		
		db = new DataHelper(getApplicationContext());
		// The empty-text view is toggled once at the end of onCreate, because the adapter's
		// notifyDataSetChanged override only runs after later changes.
		list = db.getSavedKeyword();

		MyAdapter = new keywordListAdapter(this, R.layout.keyword_list, list);
		mList.setAdapter(MyAdapter);
		
		setBroadCastSet();

		if(list.size()<1)
			setContentsVisible(true);
		else
			setContentsVisible(false);
	}
	
	/**
	 * Any state other than 1 uses FLAG_UPDATE_CURRENT, which reuses a matching PendingIntent and
	 * refreshes its extras. State 1 uses FLAG_CANCEL_CURRENT, which drops the old one first.
	 * Request code 1234 and the NewKeywordSearcher target must stay identical to the probes in
	 * setBroadCastSet and MainActivity, or those probes will not find this alarm.
	 */
	PendingIntent getPendingIntent(int state){
		int flag=PendingIntent.FLAG_UPDATE_CURRENT;
		if(state==1)
			flag=PendingIntent.FLAG_CANCEL_CURRENT;
		Intent i = new Intent(getApplicationContext(), NewKeywordSearcher.class);

		PendingIntent pi = PendingIntent.getBroadcast(
				getApplicationContext(), 1234, i, flag);

		return pi;
	}
	
	void setBroadCastSet() {
		// With FLAG_NO_CREATE, getBroadcast returns null when no matching PendingIntent exists, so
		// this probe only detects the alarm and never creates one.
		boolean alarmUp = (PendingIntent.getBroadcast(this, 1234, new Intent(this,
				NewKeywordSearcher.class),
				PendingIntent.FLAG_NO_CREATE) != null);
		if (alarmUp){
			Log.d("check","22222222222222");
		}
		else {
			Log.d("check","11111111111111");
			// 60 * 60 * 1000 = 3,600,000 ms, so the broadcast repeats once an hour.
			int oneHour = 60 * 60 * 1000;
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime(), oneHour, getPendingIntent(0));
		}
	}
	 
	@Override
	public void onBackPressed() {
		// MainActivity is started explicitly before the default back handling finishes this
		// activity, so back always returns to the browser screen.
		Intent intent = new Intent(getBaseContext(), 
				MainActivity.class );
		startActivity(intent);
		super.onBackPressed();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.search_btn_home: {
			Intent intent = new Intent(getBaseContext(), MainActivity.class);
			startActivity(intent);
			finish();
		}
			break;
		case R.id.search_btn_add_new_words: {
			Intent intent = new Intent(getBaseContext(), SaveSearch.class);
			startActivity(intent);
			finish();
		}
			break;
		case R.id.search_btn_help:
			showHelpPopup();
			break;
		default:
			break;
		}
		// The home and add-new-words cases finish this activity after starting the other screen,
		// so it is rebuilt with a fresh list on return.
		return super.onOptionsItemSelected(item);
	}
	
	void showHelpPopup(){
		new AlertDialog.Builder( this )
	    .setTitle( getString(R.string.keyword_settings_help_popup_title) )
	    .setMessage( 		R.string.keyword_settings_help_popup_message )
	    .setPositiveButton( R.string.keyword_settings_help_popup_btn_text, new DialogInterface.OnClickListener() {
	        public void onClick( DialogInterface dialog, int which ) {
	        	// Clearing the flag stops onCreate from opening this dialog again; it is cleared
	        	// only when the positive button is pressed.
	        	notiPref.setHelpPopup(false);
	        }
	    } )
	    .show();
	}
	
	void setContentsVisible(boolean use){
		TextView noContents = (TextView)findViewById(R.id.noContents);
		
		if(use)
			noContents.setVisibility(View.VISIBLE);
		else
			noContents.setVisibility(View.GONE);
	}

	public void onPause() {
	    adView.pause();
	    super.onPause();
	}

	public void onResume() {
	    super.onResume();
	    adView.resume();
	}

	public void onDestroy() {
	    adView.destroy();
	    super.onDestroy();
	}
	
	/**
	 * The flag is first set to false and then back to true only if getSavedKeywordOnPush returns a
	 * non-empty list. With an empty list it stays false.
	 */
	void checkAndStartNotiService(){
		cancelAllAlarm();
		DataHelper db = new DataHelper( this );
		ArrayList<keywordItems> keyword = db.getSavedKeywordOnPush();
		if( keyword.size() > 0 ){
			notiServiceOn();
			Log.d("keywordSetting noti test","noti start");
		}else{
			Log.d("keywordSetting noti test","noti cancel");
		}
	}
	
	void notiServiceOn(){
		notiPref.setNotiUse(true);
	}
	
	void cancelAllAlarm(){
		notiPref.setNotiUse(false);
	}
	
	/**
	 * Displays arSrc rows, with a keyword label, a new-or-count label and an alarm toggle; getItem
	 * returns the keyword string, and the id is the position.
	 */
	class keywordListAdapter extends BaseAdapter {
		Context maincon;
		LayoutInflater Inflater;
		ArrayList<keywordItems> arSrc;
		int layout;
		public keywordListAdapter(Context context, int alayout,
				ArrayList<keywordItems> aaSrc) {
			maincon = context;
			Inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aaSrc;
			layout = alayout;
		}
		public int getCount() {
			return arSrc.size();
		}
		public String getItem(int position) {
			return arSrc.get(position).keyword;
		}
		public long getItemId(int position) {
			return position;
		}
		/**
		 * Every refresh also switches the "no contents" text: shown for zero keywords, hidden
		 * otherwise.
		 */
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			if(arSrc.size()<1)
				setContentsVisible(true);
			else
				setContentsVisible(false);
		}
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Listeners created below capture pos, which is final, so each listener acts on the
			// row it was bound for.
			final int pos = position;
			final ImageButton btnSet;  
			if (convertView == null) {
				Log.d("key test", position + "");
				convertView = Inflater.inflate(layout, parent, false);
			}
			TextView keyword = (TextView) convertView.findViewById(R.id.keyword);
			// Keywords are stored URL-encoded and decoded only for display; for example
			// "heart+failure" shows as "heart failure".
			keyword.setText(URLDecoder.decode(arSrc.get(pos).keyword) );
			
			TextView time = (TextView) convertView.findViewById(R.id.time);
			
			String newMeta = "new";
			// When newCount is true, the label reads "new" in red; otherwise it shows the stored
			// count, such as "12", in the keyword label's colour.
			if(!arSrc.get(pos).newCount){
				newMeta = arSrc.get(pos).count+"";
				time.setTextColor(keyword.getTextColors());
			}else
				time.setTextColor(Color.RED);
			
			time.setText(newMeta);
			
			btnSet = (ImageButton) convertView.findViewById(R.id.clock);
			
			// The alarm icon is set only while the notification-use preference is on, picking on
			// or off from the row's "Y"/"N" noti value.
			if(notiPref.getNotiUse()){
				if(arSrc.get( pos ).noti.equals("Y"))
					btnSet.setBackgroundResource(R.drawable.ic_alarm_on);
				else
					btnSet.setBackgroundResource(R.drawable.ic_alarm_off);
			}
			
			RelativeLayout list = (RelativeLayout) convertView.findViewById(R.id.list1);
			
			list.setOnClickListener(new View.OnClickListener() {
				public void onClick( View v ) {
					Intent intent = new Intent(KeywordSetting.this, MainActivity.class);
					// The raw, still-encoded keyword is passed; MainActivity appends it to its
					// search URL as the term.
					intent.putExtra("keyword", arSrc.get( pos ).keyword);
					maincon.startActivity(intent);
					KeywordSetting.this.finish();
				}
			});
			
			list.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick( View v ) {
                    new AlertDialog.Builder(KeywordSetting.this)
                            .setItems(   new String[]{ 
                                    maincon.getString( R.string.keyword_settings_context_menu_delete), 
                                    maincon.getString( R.string.keyword_settings_context_menu_edit)}, 
                                new DialogInterface.OnClickListener() {
                                    public void onClick( DialogInterface dialog, int which) {
                                        // The 'which' argument contains the index position of the selected item
                                        if( which == 0 ) {
                                            new AlertDialog.Builder( maincon )
                                            .setTitle( 		maincon.getString( R.string.keyword_settings_delete_popup_title ) )
                                            .setMessage( 	maincon.getString( R.string.keyword_settings_delete_popup_msg ) )
                                            .setPositiveButton( maincon.getString( R.string.keyword_settings_delete_popup_btn_yes ),   new DialogInterface.OnClickListener() {
                                                public void onClick( DialogInterface dialog, int which) {
                                                    DataHelper db = new DataHelper( maincon );
                                                    // Deletes by keyword, then replaces arSrc with a
                                                    // fresh query so positions match the database;
                                                    // notifyDataSetChanged redraws the list and the
                                                    // empty-text check.
                                                    db.deleteKeyword( arSrc.get( pos ).keyword );
                                                    arSrc=db.getSavedKeyword();
                                                    MyAdapter.notifyDataSetChanged();
                                                }
                                            } )
                                            .setNegativeButton( maincon.getString( R.string.keyword_settings_delete_popup_btn_no ), null )
                                            .show();

                                        }else if( which == 1 ){
                                            // The isUpdate extra tells SaveSearch that it is
                                            // editing an existing keyword.
                                            Intent intent = new Intent(maincon, SaveSearch.class);
                                            intent.putExtra("keyword", arSrc.get( pos ).keyword);
                                            intent.putExtra("isUpdate", true);
                                            maincon.startActivity(intent);
                							KeywordSetting.this.finish();
                                        }
                                    }
                            } )
                            .show();
                    
                    // Returning true consumes the long press, so the row's click listener does not
                    // also fire.
                    return true;
                }
            } );
			
			btnSet.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Turning a keyword off always succeeds and updates the in-memory row, the
					// icon and the database together.
					if(arSrc.get( pos ).noti.equals("Y")){
						btnSet.setBackgroundResource(R.drawable.ic_alarm_off);
						arSrc.get( pos ).noti = "N";
						db.setKeywordNotiUse( arSrc.get( pos ).keyword, false );
					}else{
						// Enabling is refused with a toast when getNotiKeywordCount is above 4; at
						// a count of 4 the keyword is still switched on.
						if( db.getNotiKeywordCount() > 4 ){
							Toast.makeText(maincon, maincon.getString( R.string.keyword_settings_3count_message ), Toast.LENGTH_LONG).show();
						}else{
							btnSet.setBackgroundResource(R.drawable.ic_alarm_on);
							arSrc.get( pos ).noti = "Y";
							db.setKeywordNotiUse( arSrc.get( pos ).keyword, true );
						}
					}
					// Runs after every press, including a refused one, so the preference is
					// brought in line with what is stored in the database.
					checkAndStartNotiService();
				}
			});

			return convertView;
		}
	}

}
