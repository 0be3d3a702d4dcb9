/*
 * Small time helpers: the current time as a compact string or as milliseconds, a locale-formatted
 * date and time for display, and a sign-only comparison of two millisecond values.
 */
package edu.mit.media.ie.shair.emergency_app.utility;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.Time;

import edu.mit.media.ie.shair.emergency_app.ShAirApplication;

import java.util.Date;

public class TimeUtil {
    /* Return the string for the current time */
    public static String getNowString() {
        Time t = new Time();
        t.setToNow();
        // Gives the current local time in the compact yyyyMMdd'T'HHmmss form, with a trailing Z
        // when the time is in UTC.
        return t.format2445();
    }
    
    /* Return the value for now */
    public static long getNowLong() {
    	Time t = new Time();
    	t.setToNow();
    	// false makes toMillis use the isDst value that setToNow filled in.
    	return t.toMillis(false);
    }
    
    public static String format(long time) {
    	Date date = new Date(time);
    	Context context = ShAirApplication.getInstance();
		java.text.DateFormat date_format = DateFormat.getDateFormat(context);
		String dateString = date_format.format(date);
		java.text.DateFormat time_format = DateFormat.getTimeFormat(context);
		String timeString = time_format.format(date);
		// Date and time use the user's system formats for the application context, joined by two
		// spaces.
		return dateString + "  " + timeString;
    }
  
  public static int compare(long lhs, long rhs) {
      // Returns -1, 0 or 1; for example compare(5, 9) gives -1.
      return Long.signum(lhs - rhs);
  }
}
