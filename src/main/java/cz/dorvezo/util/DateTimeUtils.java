package cz.dorvezo.util;

import android.content.Context;
import android.text.format.DateUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.event.Timestamp;

import java.util.Calendar;
import java.util.Date;

/**
 * Holds day boundaries captured when the object is built; they go stale after midnight until
 * reloadDateObjects() is called.
 */
public class DateTimeUtils {

    /**
     * Enum representing formatting type for formatDuration method. The <code>Number</code> type
     * formats the duration as hours, minutes and seconds and is used by default. The
     * <code>Text</code> and <code>FullText</code> types use plural unit strings and show at most
     * the two most significant non-zero units.
     */
    public enum FormatType {
        Number, Text, FullText
    }

    /**
     * Indexed by the ID_ constants below, so the array order built in getDateObjects() must match
     * them.
     */
    private Date[] mDateBoundaries;

    private final int ID_TODAY = 0;
    private final int ID_YESTERDAY = 1;
    private final int ID_TOMORROW = 2;
    private final int ID_DAYAFTERTOMORROW = 3;
    private final int ID_WEEKAGO = 4;

    private final String mTimeSameDayFormat;
    private final String mTimeSameDay24HourFormat;
    private final String mDateSameYearFormat;
    private final String mDateDifferentYearFormat;

    public DateTimeUtils() {
        mDateBoundaries = getDateObjects();
        mTimeSameDayFormat = "hh:mm a";
        mTimeSameDay24HourFormat = "kk:mm";
        mDateSameYearFormat = "MM/dd";
        mDateDifferentYearFormat = "MM/dd/yy";
    }

    /**
     * Returns Date object containing day, month, year same as current day's the 'day after the
     * coming day'.
     */
    public Date getDateBoundaryDayAfterTomorrow() {
        return mDateBoundaries[ID_DAYAFTERTOMORROW];
    }

    /**
     * Returns Date object containing day, month, year same as current day's tomorrow.
     */
    public Date getDateBoundaryTomorrow() {
        return mDateBoundaries[ID_TOMORROW];
    }

    /**
     * Returns Date object containing day, month, year same as current day.
     */
    public Date getDateBoundaryToday() {
        return mDateBoundaries[ID_TODAY];
    }

    /**
     * Returns Date object containing current day.
     */
    public static Date getCurrentTime() {
        // Returns local midnight of today, not the current instant.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // HOUR_OF_DAY is set last because Calendar uses the most recently set hour field. With
        // HOUR alone, a PM time would become noon.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        return cal.getTime();
    }

    /**
     * Returns Date object containing day, month, year same as current day's yesterday.
     */
    public Date getDateBoundaryYesterday() {
        return mDateBoundaries[ID_YESTERDAY];
    }

    /**
     * Returns Date object containing day, month, year same as current day's seven days ago.
     */
    public Date getDateBoundaryWeekAgo() {
        return mDateBoundaries[ID_WEEKAGO];
    }

    /**
     * Each add() moves from the previous result, not from today, so the steps cannot be reordered.
     * Example: the day after tomorrow is today+2, and adding -9 gives today-7.
     */
    private Date[] getDateObjects() {
        Calendar cal = Calendar.getInstance();
        Date averageDate = new Date();
        cal.setTime(averageDate);
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        Date today = cal.getTime();
        // Adding days rolls over month and year, so 1 March minus one day gives the last day of
        // February.
        cal.add(Calendar.DATE, -1);
        Date yesterday = cal.getTime();
        cal.add(Calendar.DATE, 2);
        Date tomorrow = cal.getTime();
        cal.add(Calendar.DATE, 1);
        Date dayAfterTomorrow = cal.getTime();
        cal.add(Calendar.DATE, -9);
        Date weekAgo = cal.getTime();

        return new Date[] {today, yesterday, tomorrow, dayAfterTomorrow, weekAgo};
    }

    /**
     * Compares day, month and year of two passed dates.
     *
     * @param date1 first date to be compared
     * @param date2 second date to be compared
     * @return true if the compared date have same day, month and year
     */
    public static boolean isSameDay(Date date1, Date date2) {
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        calendar1.setTime(date1);
        calendar2.setTime(date2);

        // All three fields are needed because the day of the month alone repeats every month. Both
        // dates are read in the default time zone.
        return calendar1.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH)
                && calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH)
                && calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR);
    }

    /**
     * Compares year of two passed dates.
     *
     * @param date1 first date to be compared
     * @param date2 second date to be compared
     * @return true if the compared dates have same year
     */
    public static boolean isSameYear(Date date1, Date date2) {
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        calendar1.setTime(date1);
        calendar2.setTime(date2);

        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR);
    }

    /**
     * Returns event time format.
     * <li/>today -> HH:mm AM/ HH:mm
     *
     * @param item        calendar Timestamp, currently not used
     * @param is24Format  returns either 24hour or 12hour format
     */
    public String getEventDateTimeFormat(Timestamp item, boolean is24Format) {
        // The timestamp is ignored; only the time format is returned.
        if (is24Format)
            return mTimeSameDay24HourFormat;
        else
            return mTimeSameDayFormat;
    }

    /**
     * Returns the duration of the call formatted as numbers; hours are included only when the
     * duration lasts at least an hour.
     *
     * @param lengthInSec duration of call in seconds
     * @return the length of the call as formatted string
     */
    public static String formatDuration(long lengthInSec) {
        return formatDuration(lengthInSec, FormatType.Number);
    }

    /**
     * Returns the duration of the call formatted according to the given type.
     *
     * @param lengthInSec duration of call in seconds
     * @param formatType  type of formatting
     * @return the length of the call as formatted string
     */
    public static String formatDuration(long lengthInSec, FormatType formatType) {
        int hours = 0;
        int min = 0;
        // Below 60 the whole value stays in sec, including negative values.
        int sec = (int)lengthInSec;

        if (lengthInSec >= 60) {
            min = (int)lengthInSec / 60;
            sec = (int)(lengthInSec % 60);
        }

        // Example: 3725 s gives 62 min 5 s, then 1 h 2 min 5 s.
        if (min >= 60) {
            hours = min / 60;
            min = min % 60;
        }

        // Any other type, including null, falls through to the numeric format.
        if (formatType == FormatType.Text) {
            return formatDurationToText(hours, min, sec, R.plurals.hours, R.plurals.minutes,
                    R.plurals.seconds);
        } else if (formatType == FormatType.FullText) {
            return formatDurationToText(hours, min, sec, R.plurals.hours_tb, R.plurals.minutes_tb,
                    R.plurals.seconds_tb);
        }

        return formatDurationToNumber(hours, min, sec);
    }

    private static String formatDurationToNumber(int hours, int min, int sec) {
        // Example: 3725 s gives the hms string with 1, 2, 5, and 125 s gives the ms string with 2,
        // 5.
        if (hours > 0) {
            return (AndroidUtil.getString(R.string.lbl_duration_hms, hours, min, sec));
        } else {
            return (AndroidUtil.getString(R.string.lbl_duration_ms, min, sec));
        }
    }

    /**
     * Shows the first non-zero unit and the one after it, so lower units are dropped. Example:
     * 3605 s shows only one hour, because minutes are 0 and seconds are not reached. Zero shows as
     * 0 seconds.
     */
    private static String formatDurationToText(int hours, int minutes, int sec, int hourText,
                                               int minText, int secText) {

        if (hours > 0) {
            return getDuration(hours, minutes, hourText, minText);
        } else if (minutes > 0) {
            return getDuration(minutes, sec, minText, secText);
        } else {
            return AndroidUtil.getString(secText, sec);
        }
    }

    private static String getDuration(int firstValue, int secondValue, int resFirstValue,
                                      int resSecondValue) {
        String firstUnit = getDurationUnit(firstValue, resFirstValue);
        String secondUnit = getDurationUnit(secondValue, resSecondValue);
        // Trimming removes stray spaces at the ends when one unit string is empty.
        return AndroidUtil.getString(R.string.lbl_duration, firstUnit, secondUnit).trim();
    }

    private static String getDurationUnit(int value, int res) {
        // A zero value gives an empty string rather than a zero count.
        return value > 0 ? AndroidUtil.getString(res, value) : "";
    }

    /**
     * Returns given timestamp in defined format.
     *
     * @param date timestamp
     * @return Formatted date string in defined format.
     */
    public String getFormattedDate(Date date) {
        Context context = AndroidUtil.getContext();
        // Compares against the cached today boundary, which can be stale after a year change.
        boolean isSameYear = DateTimeUtils
                .isSameYear(getDateBoundaryToday(), date);

        return DateUtils.formatDateTime(context, date.getTime(),
                (isSameYear) ? DateUtils.FORMAT_NO_YEAR : DateUtils.FORMAT_SHOW_YEAR);

    }

    /**
     * Refreshes current Date objects in case date has been changed.
     */
    public void reloadDateObjects() {
        // Call this after the date changes, because every boundary getter returns values captured
        // earlier.
        mDateBoundaries = getDateObjects();
    }
}
