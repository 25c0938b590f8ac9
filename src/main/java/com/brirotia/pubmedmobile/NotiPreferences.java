/*
 * Wraps the app's private SharedPreferences file for three settings: whether push checks run,
 * whether the help popup shows, and the keyword cursor that NewKeywordSearcher uses to rotate
 * through saved keywords. Each setter commits at once.
 */
package com.brirotia.pubmedmobile;

import android.content.Context;
import android.content.SharedPreferences;

public class NotiPreferences{

   Context mContext;
   SharedPreferences pref;
   
   public NotiPreferences( Context context ){
      mContext = context;
      pref = mContext.getSharedPreferences( mContext.getString(R.string.pref_name), Context.MODE_PRIVATE);
      // Noti use starts as true; a value saved earlier is kept.
      if (!pref.contains( mContext.getString(R.string.pref_name_noti_use) ))
         setNotiUse(true);
   }
   
   //start :: NotiUse
   public boolean getNotiUse(){
      // The false default is reached only if the key goes missing after construction, because the
      // constructor writes true when it is absent.
      return pref.getBoolean( mContext.getString(R.string.pref_name_noti_use), false);
   }
   public void setNotiUse( boolean notiUse ){
      SharedPreferences.Editor editor = pref.edit();
      editor.putBoolean( mContext.getString(R.string.pref_name_noti_use), notiUse );
      // commit writes synchronously, so the value is saved before the setter returns.
      editor.commit();
   }
   //end :: NotiUse
   
   //start :: HelpPopup
   public boolean getHelpPopup(){
      return pref.getBoolean( mContext.getString(R.string.pref_name_help_popup), true);
   }
   public void setHelpPopup( boolean helpPopup ){
      SharedPreferences.Editor editor = pref.edit();
      editor.putBoolean( mContext.getString(R.string.pref_name_help_popup), helpPopup );
      editor.commit();
   }
   //end :: HelpPopup
   
   //start :: KeywordIndex
   public int getKeywordIndex(){
      // 0 means the next check starts from the first saved keyword.
      return pref.getInt( mContext.getString(R.string.pref_name_keyword_index), 0);
   }
   public void setKeywordIndex( int keywordIndex ){
      SharedPreferences.Editor editor = pref.edit();
      editor.putInt( mContext.getString(R.string.pref_name_keyword_index), keywordIndex );
      editor.commit();
   }
   //end :: KeywordIndex
}
