/*
 * Holds one saved keyword row: the keyword, its noti value, its last stored result count and
 * whether it has new results.
 */
package com.brirotia.pubmedmobile;

class keywordItems{
   String keyword, noti;
   int count;
   boolean newCount;
   
   keywordItems(String aKeyword, String aNoti, int aCount){
      keyword = aKeyword;
      noti = aNoti;
      count = aCount;
      newCount = false;
   }
   keywordItems(String aKeyword, String aNoti, int aCount, int aNewCount){
      keyword = aKeyword;
      noti = aNoti;
      count = aCount;
      // Any nonzero flag means the keyword has new results.
      newCount = aNewCount != 0;
   }
}
