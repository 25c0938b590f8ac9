/*
 * Runs an in-app browser over the configured home URL, opened on a search for the "keyword" extra
 * when one is passed. The search term is recovered from the current URL by getWebViewKeyword.
 * After each page load, MyWebClient uses that term to show or hide the up arrow and to update
 * counts through HttpRequest or DataHelper. Menu items navigate inside the WebView or hand the
 * term to SaveSearch or KeywordSetting, and the back key walks the WebView history before it
 * leaves.
 */
package com.brirotia.pubmedmobile;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class MainActivity extends ActionBarActivity {

	WebView mWebView;
	AdView adView;
	ActionBar actionBar;
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_main );
		
		
		actionBar = getSupportActionBar(); 
		
		adView = new AdView(this);
	    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	    adView.setAdSize(AdSize.SMART_BANNER);
	    LinearLayout adLayout = (LinearLayout) findViewById(R.id.adLayout);
	    adLayout.addView(adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);

		mWebView = (WebView) findViewById( R.id.myWebView );
		mWebView.setWebViewClient( new MyWebClient() );
        WebSettings set = mWebView.getSettings();
        set.setJavaScriptEnabled( true );
        set.setBuiltInZoomControls( false );
        
		// KeywordSetting passes its stored keyword here; without it the plain home page loads.
		String savedKeyword = getIntent().getStringExtra("keyword");
		if( savedKeyword == null ){
			Log.d( "oncreate" , "1");
			mWebView.loadUrl( getString(R.string.pubmed_home_url) );
		}else{
			Log.d( "oncreate" , "2");
			mWebView.loadUrl( getString(R.string.pubmed_home_url) + "?term=" +savedKeyword );
		}
		
        // Checks whether the request-code-1234 broadcast to NewKeywordSearcher already exists,
        // using the same probe as KeywordSetting; the result is only logged.
        boolean alarmUp = (PendingIntent.getBroadcast(this, 1234, new Intent(this,
				NewKeywordSearcher.class),
				PendingIntent.FLAG_NO_CREATE) != null);
		if (alarmUp)
			Log.d("check","true !!!!!!!!!!!!!!!!!!!");
		else
			Log.d("check","false !!!!!!!!!!!!!!!!!!!");

	}

	/* WebViewClient를 핸들링하기 위해 상속 받는 클래스 */
	class MyWebClient extends WebViewClient {
		/** 페이지에서 링크 클릭하는 경우, 새로운 페이지로 이동할 때 호출된다. */
		@Override
		public boolean shouldOverrideUrlLoading( WebView view, String url ) {
			// Loading the URL in the same view and returning true keeps navigation inside this
			// WebView.
			view.loadUrl( url );
			return true;
		}

		/** 페이지가 로딩되는 동안 호출된다.*/
		@Override
		public void onPageStarted( WebView view, String url, Bitmap favicon ) {
		    
			Log.d( "onPageStarted", url );
		}

		/** 페이지가 로딩된 후 호출된다. */
		@Override
		public void onPageFinished( WebView view, String url ) {
			String keyword = getWebViewKeyword();
			Log.d( "count" , ":"+keyword+":" );
			// A non-empty term other than this literal shows the up arrow and asks HttpRequest to
			// update its total count. The literal itself resets its count to 0 and marks the old
			// count. An empty term, meaning the home page, hides the arrow.
			if(keyword.length()>0 &&  !keyword.equals("11166160/")){
				actionBar.setDisplayHomeAsUpEnabled(true);
				Log.d("count 1", keyword );
				HttpRequest hr = new HttpRequest(getApplicationContext());
				hr.updateTotalCount(keyword);
			}else if(keyword.equals("11166160/")){
				DataHelper db = new DataHelper(getApplicationContext());
				db.updateKeywordCount(keyword,0);
				db.setKeywordOldCount(keyword);
			}else{
				actionBar.setDisplayHomeAsUpEnabled(false);
			}
		}
	}

	public boolean onCreateOptionsMenu( Menu menu ) {
		Log.d( "main", "menu start 1" );

		getMenuInflater().inflate( R.menu.main, menu );

		return true;
	}

	public boolean onOptionsItemSelected( MenuItem item ) {
		switch ( item.getItemId() ) {
		case android.R.id.home:
			// Passing false keeps the activity open: on the home page it reloads instead of
			// finishing.
			webViewHistoryBack( false );
			break;
		case R.id.menu_btn_refresh:
			mWebView.reload();
			break;
		case R.id.menu_btn_home:
			mWebView.loadUrl( getString(R.string.pubmed_home_url) );
			break;
		case R.id.menu_btn_saved_searches: {
			Intent intent = new Intent(getBaseContext(), 
					KeywordSetting.class);
			startActivity( intent );
			finish();
		}
			break;
		case R.id.menu_btn_save_search: {
			String sendingKeyword = getWebViewKeyword();
			
			Intent intent = new Intent(this, 
					SaveSearch.class);
			
			// An empty term, as on the home page, sends no extra, so SaveSearch opens without a
			// keyword.
			if( sendingKeyword.length() > 0 )
				intent.putExtra("keyword", sendingKeyword );
			
			startActivity(intent);
			finish();
		}
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected( item );
	}
	
	/**
	 * On the exact home URL, finish decides between closing and reloading. Elsewhere, the view
	 * steps back through its history, and when there is no history it falls back to the home URL.
	 */
	void webViewHistoryBack( boolean finish ) {
		if( getString(R.string.pubmed_home_url).equals( mWebView.getUrl() ) ) {
			if( finish )
				finish();
			else
				mWebView.reload();
		}else {
			if( mWebView.canGoBack() ){
				mWebView.goBack();
			}else{
				mWebView.loadUrl( getString(R.string.pubmed_home_url) );
			}
		}
	}
	
	/**
	 * Strips the home URL and "?term=" from the current URL; for example, home URL +
	 * "?term=cancer" gives "cancer", and the home URL alone gives "".
	 */
	String getWebViewKeyword(){
		String keyword = mWebView.getUrl();
		keyword = keyword.replace( getString(R.string.pubmed_home_url), "")
	    			.replace("?term=", "");
	    
	    return keyword;
	}
	
	@Override
	public void onBackPressed() {
		// Back closes the activity only from the home page; on other pages it moves back in the
		// WebView history.
		webViewHistoryBack( true );
	}
	
	@Override
	public void onPause() {
	    adView.pause();
	    super.onPause();
	}

	@Override
	public void onResume() {
	    super.onResume();
	    adView.resume();
	}
	
	@Override
	public void onDestroy() {
	    adView.destroy();
	    super.onDestroy();
	}

}
