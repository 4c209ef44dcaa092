/*
 * Represents a publication date as a GregorianCalendar at midnight, with a hasDay flag for dates
 * known only to the month. Month-only dates keep day 1 until compareTo or toCalendar puts them on
 * the first or last day of the month, as the imprecise-order setting chooses. toString formats
 * them without a day. Several methods read settings through
 * MangaMemoApplication.getInstance().getSettings(), so the application instance must exist first.
 * Parcels carry the instant in milliseconds plus the flag.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import moe.obnezo.mangamemo.MangaMemoApplication;

public class PublicationDate extends GregorianCalendar implements Parcelable {
    private boolean hasDay = true;

    /**
     * month is zero-based as in Calendar and the day is fixed at 1, so July 2021 is new
     * PublicationDate(2021, 6).
     */
    public PublicationDate(int year, int month) {
        super(year, month, 1);

        set(HOUR, 0);
        set(MINUTE, 0);
        set(SECOND, 0);
        set(MILLISECOND, 0);

        hasDay = false;
    }

    public PublicationDate(int year, int month, int day) {
        super(year, month, day);

        set(HOUR, 0);
        set(MINUTE, 0);
        set(SECOND, 0);
        set(MILLISECOND, 0);
    }

    /**
     * The implicit super constructor starts from the current time; setTimeInMillis then replaces
     * it with the written instant.
     */
    private PublicationDate(Parcel in) {
        setTimeInMillis(in.readLong());
        setHasDay(in.readInt() == 1);
    }

    public static PublicationDate currentMonth() {
        Calendar now = getInstance();

        return new PublicationDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH));
    }

    @Override
    public String toString() {
        String finalForm, monthOnlyForm;
        Locale defaultLocale = new Locale(MangaMemoApplication.getInstance().getSettings().getLanguage());

        if (MangaMemoApplication.getInstance().getSettings().isJapaneseDateFormat()) {
            StringBuilder data = new StringBuilder();

            // Year 2021, month index 6 and day 15 give 2021年7月15日; a month-only date leaves out
            // the 日 part.
            data.append(get(Calendar.YEAR)).append("年");
            data.append((get(Calendar.MONTH) + 1)).append("月");
            if (hasDay)
                data.append(get(Calendar.DAY_OF_MONTH)).append("日");

            finalForm = data.toString();
        } else {
            SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.LONG, defaultLocale);

            if (hasDay) {
                finalForm = sdf.format(getTime());
            } else {
                // For a month-only date, the day field and one adjacent separator are cut from the
                // locale's long pattern. "d MMMM y" becomes "MMMM y", and "MMMM d, y" becomes
                // "MMMM, y".
                String localizedPattern = sdf.toLocalizedPattern();

                monthOnlyForm = null;

                localizedPattern = localizedPattern.replace("dd", "d");

                int pos;

                // Removes the day field and its adjacent separator from the localized pattern
                if ((pos = localizedPattern.indexOf('d')) != -1) {
                    try {
                        String pattern;

                        if (pos == 0 && !Character.isLetter(localizedPattern.charAt(1)))
                            pattern = localizedPattern.substring(2);
                        else if (pos == localizedPattern.length() - 1 && !Character.isLetter(localizedPattern.charAt(pos - 1)))
                            pattern = localizedPattern.substring(0, pos - 1);
                        else {
                            if (!Character.isLetter(localizedPattern.charAt(pos - 1)))
                                pattern = localizedPattern.substring(0, pos - 1) + localizedPattern.substring(pos + 1);
                            else if (!Character.isLetter(localizedPattern.charAt(pos + 1)))
                                pattern = localizedPattern.substring(0, pos) + localizedPattern.substring(pos + 1);
                            else
                                pattern = localizedPattern.replace("d", "");
                        }

                        sdf = new SimpleDateFormat(pattern, defaultLocale);

                        monthOnlyForm = sdf.format(getTime());
                    } catch (IndexOutOfBoundsException ex) {
                        Log.e("MangaMemo", "IndexOutOfBoundsException durante la conversione del pattern della data", ex);
                    }
                }

                // If the pattern has no d or the cut throws, monthOnlyForm is still null and the
                // method returns null.
                finalForm = monthOnlyForm;
            }

            sdf = new SimpleDateFormat("MMMM", defaultLocale);

            String month = sdf.format(getTime());
            // The month name is capitalized and swapped into the result, so "luglio 2021" becomes
            // "Luglio 2021".
            String capitalizedMonth = month.substring(0, 1).toUpperCase() + month.substring(1);

            if (finalForm != null)
                finalForm = finalForm.replace(month, capitalizedMonth);
        }

        return finalForm;
    }

    public boolean isAfter(Calendar c) {
        return this.compareTo(c) > 0;
    }

    public boolean isBefore(Calendar c) {
        return this.compareTo(c) < 0;
    }

    @Override
    public int compareTo(Calendar c) {
        boolean order = "after".equalsIgnoreCase(MangaMemoApplication.getInstance().getSettings().getImpreciseOrder());

        // A month-only date on either side is moved to its last day for "after" (ignoring case)
        // and to its first day otherwise. This changes the day stored in this object and in a
        // month-only argument.
        if (!hasDay)
            super.set(Calendar.DAY_OF_MONTH, order ? getActualMaximum(Calendar.DAY_OF_MONTH) : 1);

        if (c instanceof PublicationDate && !((PublicationDate) c).hasDay)
            c.set(Calendar.DAY_OF_MONTH, order ? c.getActualMaximum(Calendar.DAY_OF_MONTH) : 1);

        // Compares instants, so time fields count too. On a tie between two PublicationDates, the
        // month-only one sorts after for "after" and before otherwise: Boolean.compare(false,
        // true) is -1, times -1 gives 1. Against a plain Calendar, a month-only tie gives 1 or -1
        // the same way.
        int result = super.compareTo(c);

        //noinspection StatementWithEmptyBody
        if (result != 0) {
        } else if (c instanceof PublicationDate)
            result = Boolean.compare(hasDay, ((PublicationDate) c).hasDay) * (order ? -1 : 1);
        else if (!hasDay)
            result = order ? 1 : -1;

        return result;
    }

    /**
     * Compares dates only, rebuilt at midnight in the default zone. A month-only date uses its
     * last day whatever the setting, so July 2021 is not before 15 July 2021.
     */
    public boolean isBeforeDate(Calendar c) {
        return new GregorianCalendar(get(Calendar.YEAR), get(Calendar.MONTH),
                hasDay ? get(Calendar.DAY_OF_MONTH) : getActualMaximum(Calendar.DAY_OF_MONTH)).before(
                new GregorianCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)));
    }

    public Calendar toCalendar() {
        // Starts from the current time in UTC, then overwrites the date and all time fields,
        // giving midnight UTC; a month-only day follows the same rule as compareTo.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        calendar.set(Calendar.YEAR, get(Calendar.YEAR));
        calendar.set(Calendar.MONTH, get(Calendar.MONTH));

        if (hasDay())
            calendar.set(Calendar.DAY_OF_MONTH, get(Calendar.DAY_OF_MONTH));
        else
            calendar.set(Calendar.DAY_OF_MONTH, "after".equalsIgnoreCase(MangaMemoApplication.getInstance().getSettings().getImpreciseOrder()) ? getActualMaximum(Calendar.DAY_OF_MONTH) : 1);

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the instant and the flag are written, not the time zone.
        dest.writeLong(getTimeInMillis());
        dest.writeInt(hasDay() ? 1 : 0);
    }

    public static final Creator<PublicationDate> CREATOR = new Creator<PublicationDate>() {
        @Override
        public PublicationDate createFromParcel(Parcel in) {
            return new PublicationDate(in);
        }

        @Override
        public PublicationDate[] newArray(int size) {
            return new PublicationDate[size];
        }
    };

    public boolean hasDay() {
        return hasDay;
    }

    /**
     * Changes only the flag, not the stored day.
     */
    public void setHasDay(boolean hasDay) {
        this.hasDay = hasDay;
    }
}
