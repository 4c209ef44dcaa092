/*
 * Stateless helpers shared across the app: applying the language setting to resources, testing and
 * trimming user text, two-digit padding, check-digit tests for ISBN and ISSN barcodes, and the key
 * suffix that ApiParams signs with. Only initActivity touches the application object.
 */
package unnamed;

import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import moe.obnezo.mangamemo.MangaMemoApplication;

public class AppUtils {

    /**
     * Run first in each activity's onCreate: applies the language of the settings to the app's
     * resources.
     */
    public static void initActivity() {
        MangaMemoApplication application = MangaMemoApplication.getInstance();
        Resources resources = application.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = new Locale(application.getSettings().getLanguage());
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /** A non-null, non-empty string. */
    public static boolean isNotEmpty(String text) {
        return text != null && text.length() > 0;
    }

    /** Text with something besides blanks. */
    public static boolean isValidText(String text) {
        return text != null && text.trim().length() > 0;
    }

    /** The trimmed text, null when nothing is left. */
    public static String cleanText(String text) {
        return isValidText(text) ? text.trim() : null;
    }

    /** 3 becomes "03". */
    public static String padTwoDigits(int value) {
        return String.format(Locale.US, "%02d", value);
    }

    /** ISBN-13 barcode (prefix 978 or 979) or ISBN-10, with a valid check digit. */
    public static boolean isIsbn(String code) {
        if (code == null) return false;
        if (code.matches("\\d{9}[\\dXx]")) {
            int sum = 0;
            for (int i = 0; i < 10; i++)
                sum += (10 - i) * (i == 9 && Character.toUpperCase(code.charAt(i)) == 'X' ? 10 : code.charAt(i) - '0');
            return sum % 11 == 0;
        }
        // A ten-character code that fails its sum ends here, because it cannot match the 13-digit
        // pattern.
        return code.matches("97[89]\\d{10}") && isEan13(code);
    }

    /** EAN-13 barcode of an ISSN (prefix 977) with a valid check digit. */
    public static boolean isIssn(String code) {
        return code != null && code.matches("977\\d{10}") && isEan13(code);
    }

    private static boolean isEan13(String code) {
        int sum = 0;
        for (int i = 0; i < 13; i++)
            sum += (i % 2 == 0 ? 1 : 3) * (code.charAt(i) - '0');
        return sum % 10 == 0;
    }

    /** Whether a calendar was chosen (its id is stored as the name of the preference value). */
    public static boolean isValidCalendarName(String calendarId) {
        // Only digits pass, so an unset or non-numeric value counts as no calendar chosen.
        return calendarId != null && calendarId.matches("\\d+");
    }

    /** The part of the signing key that follows the app name. */
    public static String getKeySuffix() {
        return ".checklist.v1";
    }
}
