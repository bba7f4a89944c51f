/*
 * Holds a set of weekdays as a seven-bit mask, bit 0 for Monday through bit 6 for Sunday, matching
 * the order of DAY_ORDER. Callers set bits with setDay, read them back as a mask or boolean array,
 * ask how many days remain until the next set day, or get a localized text such as a day list,
 * every day or never.
 */
package it.brivivik.volumeace;

import android.content.Context;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public final class DaysOfWeek {
    /**
     * Maps a bit index to the Calendar constant, which also indexes the arrays from
     * DateFormatSymbols, so bit 0 shows Monday's name.
     */
    private static int[] DAY_ORDER = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
            Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};

      private int dayMask;

      private boolean isDaySet(int day) {
          return ((dayMask & (1 << day)) > 0);
      }

      boolean[] toBooleanArray( ){
          boolean[] ret = new boolean[7];
          for (int i = 0; i < 7; i++) {
              ret[i] = isDaySet(i);
          }
          return ret;
      }
      
      int getMask(){ return dayMask;}

      // Giorni da oggi al prossimo giorno selezionato (0 = oggi), -1 se nessuno
      int daysUntilNext(Calendar c) {

    	  if (dayMask==0) return -1;
    	  
    	  // Turns Calendar's Sunday-first numbering into this mask's Monday-first index: Monday
    	  // (2) gives 0 and Sunday (1) gives 6.
    	  int start = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
    	  
    	  int k = 0;
    	  
    	  // Walks forward from today and wraps past Sunday, so 0 means today is set. Example: on a
    	  // Wednesday (start 2) with only Monday set, it tests 2 through 6 and then 0, returning
    	  // 5.
    	  while (k<7 && !isDaySet((k+start)%7)){
    		  k++;
    	  }
    	  
    	  return k;
      }

      public void setDay(int day, boolean set) {
          if (set) {
              dayMask |= (1 << day);
          } else {
              dayMask &= ~(1 << day);
          }
      }



      public String describe(Context context, boolean showNever) {
    	  
    	  StringBuilder ret = new StringBuilder();
    	   
          // Selezionato Mai
          if (dayMask == 0) {
              return showNever ? context.getText(R.string.never).toString() : "";
          }

          // Selezionati tutti i giorni
          if (dayMask == 127) {
              return context.getText(R.string.every_day).toString();
          }

          int dayCount = 0;
          for (int i = dayMask; i > 0; i >>= 1) {
              if ((i & 1) == 1) dayCount += 1;
          }

          DateFormatSymbols dfs = new DateFormatSymbols();
          // Several days use short weekday names, while a single day is spelled out in full.
          String[] dayList = (dayCount > 1) ?
                  dfs.getShortWeekdays() :
                  dfs.getWeekdays();

          for (int i = 0; i < 7; i++) {
              if ((dayMask & (1 << i)) != 0) {
                  ret.append(dayList[DAY_ORDER[i]]);
                  dayCount -= 1;
                  // dayCount counts down as days are written, so the separator goes between days
                  // but not after the last one.
                  if (dayCount > 0) ret.append(context.getText(R.string.day_concat));
              }
          }
          return ret.toString();
      }

      DaysOfWeek(int days) {
          dayMask = days;
      }
  }
