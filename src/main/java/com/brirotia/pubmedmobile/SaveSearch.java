/*
 * Screen for adding or editing a saved search keyword. The intent may carry an existing keyword
 * and an isUpdate flag. On save, input shorter than three characters is refused, an update
 * replaces the old keyword, and a new keyword is stored only if DataHelper reports it is not
 * already saved. On success it opens KeywordSetting and closes this screen.
 */
package com.brirotia.pubmedmobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class SaveSearch extends ActionBarActivity {

   Button mSaveBtn;
   EditText mEditText;
   String savedKeyword;
   /**
    * Set from the intent in onCreate, defaulting to false, before any click can reach the
    * listener.
    */
   Boolean isUpdate;
   
   @Override   
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.save_search);
      
      mEditText = (EditText)findViewById(R.id.save_search_keyword);
      mSaveBtn = (Button)findViewById(R.id.save_search_save_btn);
      
      mSaveBtn.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            String newKeyword = mEditText.getText().toString();
            
            // Example: "ab" is refused with a toast, while "abc" passes.
            if (newKeyword.length() < 3){
               Toast.makeText(SaveSearch.this, getString(R.string.save_search_short_keyword), Toast.LENGTH_LONG).show();
            } else {
               
               DataHelper db = new DataHelper(SaveSearch.this);
               if (isUpdate){
                  // Updates skip the isNewKeyword check that new keywords go through.
                  db.updateKeyword(newKeyword, savedKeyword);
                  Intent intent = new Intent( getBaseContext(), KeywordSetting.class );
                  startActivity( intent );
                  finish();
               } else {
                  if (db.isNewKeyword(newKeyword)){
                     db.CheckNewKeyword(newKeyword);
                     Intent intent = new Intent( getBaseContext(), KeywordSetting.class );
                     startActivity( intent );
                     finish();
                  } else {
                     Toast.makeText(SaveSearch.this, R.string.save_search_same_keyword, Toast.LENGTH_LONG).show();
                  }
               }
            }
         }
      });
   
      Intent intent = getIntent();
      savedKeyword = intent.getStringExtra("keyword");
      isUpdate = intent.getBooleanExtra("isUpdate", false);
      if (savedKeyword != null)
         mEditText.setText(savedKeyword.replace("+", " "));
   }
   
   @Override
   public void onBackPressed() {
      
      // Back opens MainActivity, and the default handling then finishes this screen.
      Intent intent = new Intent( getBaseContext(), MainActivity.class );
      startActivity( intent );
      super.onBackPressed();
   }
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {     
      getMenuInflater().inflate(R.menu.save_search, menu);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      return super.onOptionsItemSelected(item);
   }
}
