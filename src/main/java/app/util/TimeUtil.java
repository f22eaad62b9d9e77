package app.util;

import java.util.Calendar;
import java.util.GregorianCalendar;

public 
abstract class TimeUtil {
    
    
    private static final int unset = -1;
    private static final byte[] emptyBytes = new byte[0];
    
    
    /**
     * Convert year, month (1-based), day, hour, minute and second in the default time zone to milliseconds from Jan 1, 1970.
     */
    public static final long toEpochMillis( final int year, final int month, final int day, final int hour, final int minute, final int second ) {
        Calendar calendar = new GregorianCalendar();
        // The calendar starts at the current instant and set() below leaves milliseconds
        // untouched, so clear them here.
        calendar.set( Calendar.MILLISECOND, 0 );
        // Calendar months are 0-based: month 1 becomes 0, January.
        calendar.set( year, month - 1, day, hour, minute, second );
        
        return calendar.getTime().getTime();        
        
    }
    
    public static final int getUnset() {
        return unset;
    }
    
    public static final byte[] getEmptyBytes() {
    	return emptyBytes;
    }
}
