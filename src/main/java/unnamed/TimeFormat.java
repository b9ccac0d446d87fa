/*
 * Formats timestamps as clock times, dates, weekdays and relative phrases. A user offset in
 * milliseconds, stored under TIMEZONE_OFFSET, is loaded when the class loads and applied to every
 * time. The formatters share one Calendar and Date and shift the time before reading fields, so
 * they synchronize on the class. Day comparisons do the arithmetic directly with the default
 * zone's raw offset instead.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class TimeFormat {
    private static Calendar calendar;
    private static Date currentDate;
    public static int rawOffset;
    /**
     * Extra milliseconds added to each time before formatting; it stays 0 when nothing is stored
     * or the stored text is not a number.
     */
    public static int timeZoneOffset;

    static {
        String offset;
        if (!StringUtil.isEmpty(offset = ConfigStore.get("TIMEZONE_OFFSET"))) {
            try { TimeFormat.timeZoneOffset = Integer.parseInt(offset); } catch (Exception e) {}
        }

        calendar = Calendar.getInstance();
        currentDate = new Date();
        TimeFormat.rawOffset = TimeZone.getDefault().getRawOffset();
    }

    public static void setTimeZoneOffset(int offset) {
        TimeFormat.timeZoneOffset = offset;
        ConfigStore.put("TIMEZONE_OFFSET", String.valueOf(offset));
    }

    public static int getTimeZoneOffset() { return timeZoneOffset; }
    /**
     * The Calendar keeps the default zone, so the fields read are default-zone time plus
     * timeZoneOffset.
     */
    private static void updateCalendar(long time) { currentDate.setTime(time+timeZoneOffset); calendar.setTime(currentDate); }

    private static String twoDigits(int i) {
        // For example 7 becomes "07" and 12 stays "12".
        if (i < 10) return "0"+i;
        return String.valueOf(i);
    }

    public static synchronized String formatTime(long time) {
        Calendar c = calendar;
        updateCalendar(time);
        StringBuffer b = new StringBuffer();
        b.append(TimeFormat.twoDigits(c.get(Calendar.HOUR_OF_DAY)));
        b.append(":");
        b.append(TimeFormat.twoDigits(c.get(Calendar.MINUTE)));
        return b.toString();
    }

    public static boolean isSameDay(long time, long otherTime) {
        return TimeFormat.toDayStart(time) == TimeFormat.toDayStart(otherTime);
    }

    public static synchronized String formatDate(long t, boolean brief) {
        return formatDateParts(t, brief, false);
    }

    private static synchronized String formatDateParts(long t, boolean brief, boolean includeNumericMonth) {
        Calendar c = calendar;
        updateCalendar(t);
        String r = "";

        int y = c.get(Calendar.YEAR);
        int mo = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DATE);

        if (includeNumericMonth) {
            // The numeric form is year/month/day or month/day, with the 0-based month raised by 1.
            return (brief?y+"/":"")+(mo+1)+"/"+(day);
        } else {
            // In this branch includeNumericMonth is false, so the month name is always used,
            // followed by the day, with the year in front when brief is true.
            r = (brief?y+" ":"")+(includeNumericMonth?mo+1+"":Localizer.monthNames[mo])+" "+(day);
        }
        return r;
    }

    public static synchronized String formatClock(long time, boolean includeSeconds) {
        Calendar c = calendar;
        updateCalendar(time);

        int h = c.get(Calendar.HOUR_OF_DAY);
        int m = c.get(Calendar.MINUTE);
        int s = c.get(Calendar.SECOND);
        return twoDigits(h)+":"+twoDigits(m)+(includeSeconds?":"+twoDigits(s):"");
    }

    private static synchronized String formatWeekday(long time) {
        Calendar c = calendar;
        updateCalendar(time);
        // DAY_OF_WEEK counts from SUNDAY, so Sunday maps to index 0 and Saturday to 6.
        return Localizer.dayNames[c.get(Calendar.DAY_OF_WEEK)-Calendar.SUNDAY];
    }

    public static String formatDateTime(long time, boolean includeDayOfWeek, boolean includeYear) {
        return formatFullDateTime(time, includeDayOfWeek, includeYear, false);
    }

    public static String formatFullDateTime(long time, boolean includeDayOfWeek, boolean includeYear, boolean numericMonth) {
        // The date part, an optional weekday, then HH:mm, separated by spaces.
        return formatDateParts(time, includeYear, numericMonth)+" "+(includeDayOfWeek?formatWeekday(time)+" ":"")+formatClock(time, false);
    }

    public static String formatShortDate(long time) {
        return formatDateTime(time, false, false);
    }

    private static long toDayStart(long t) {
        t += rawOffset+timeZoneOffset;
        // Shifts the time into local time, drops the part past midnight and shifts back. Example
        // with a raw offset of 3600000 and a user offset of 0: t of 90000000 becomes 93600000, and
        // dropping the remainder of 7200000 leaves 86400000. The result, 82800000, is local
        // midnight.
        return (t-(t%86400000L))-rawOffset-timeZoneOffset;
    }

    public static boolean isSameMinute(long time, long otherTime) {
        // Compares whole minutes since the epoch, with no offset applied.
        return time/60000L == otherTime/60000L;
    }

    public static String timeAgo(long then) {
        long now = System.currentTimeMillis();
        long diff = now-then;

        // Anything under two minutes, including times in the future.
        if (diff < 120000L) {
            return Localizer.translate("a moment ago");
        } else if (diff < 3600000L) {
            // For example 300000 ms gives "5 minutes ago"; from 60 to 89 minutes the next branch
            // gives "an hour ago".
            return StringUtil.replace(
                    Localizer.translate("%d minutes ago"),
                    "%d",
                    (diff/60000L)+""
            );
        } else if (diff < 5400000L) {
            return Localizer.translate("an hour ago");
        } else if (diff < 86400000L) {
            // Whole hours, rounded down: 9000000 ms gives 2.
            return StringUtil.replace(
                    Localizer.translate("%d hours ago"),
                    "%d",
                    (diff/3600000L)+""
            );
        } else {
            return formatShortDate(then);
        }
    }
}
