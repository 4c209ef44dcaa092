/*
 * Loads the app's settings from the default SharedPreferences into fields that other classes read
 * through getters. The constructor first repairs two stored values. It writes a language code when
 * none is stored, and turns the "prefPlusApp" entry from a string into a boolean. It then calls
 * load, which re-reads every key. apply updates the in-memory preferences at once, so load already
 * sees what the constructor wrote. The fields are a snapshot: later changes show up only after
 * load runs again, while setPlusApp writes through.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.Locale;

import moe.obnezo.mangamemo.R;

public class AppPreferences {
    private String language;
    private boolean plusApp;
    private boolean autoUpdates;
    private boolean japaneseDateFormat;
    private boolean animations;
    private boolean parentalControl;
    private String impreciseOrder;
    private boolean imagesDownload;
    private boolean imagesDownloadWifiOnly;
    private boolean notifications;
    private long notificationsTime;
    private String notificationsImpreciseDates;
    private boolean news;
    private boolean calendarIntegration;
    private String calendarToUse;
    private String calendarEventTitle;
    private int calendarEventColor;

    public AppPreferences(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // A null here means no language was ever stored, and the block below fills it in.
        language = sharedPreferences.getString("prefAppLanguage", null);

        if (language == null) {
            String lingua = Locale.getDefault().getLanguage();

            // The device language is kept only if it appears in R.array.language_values; otherwise
            // the English code is used. For example, a device code "it" is stored only if the
            // array holds "it". Once stored, this check is skipped on later runs even if the
            // device language changes.
            if (Arrays.asList(context.getResources().getStringArray(R.array.language_values)).contains(lingua))
                language = lingua;
            else
                language = Locale.ENGLISH.getLanguage();

            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

            sharedPreferencesEditor.putString("prefAppLanguage", language);
            sharedPreferencesEditor.apply();
        }

        // Migrates the old string-encoded flag to a boolean; a stored boolean makes getString throw
        try {
            // When the key is absent, getString returns null, equalsIgnoreCase(null) is false, and
            // false is stored. When it holds a string, the flag is true only if that string
            // equals, ignoring case, ApiParams.encode of "true" with a key built from a fixed
            // prefix and AppUtils.getKeySuffix().
            plusApp = ApiParams.encode(Boolean.TRUE.toString(), "MangaMemo" + AppUtils.getKeySuffix()).equalsIgnoreCase(
                    sharedPreferences.getString("prefPlusApp", null));
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

            // The string entry is removed before the boolean is put under the same key. Afterwards
            // getString on it throws, so this whole block is skipped on every later run.
            sharedPreferencesEditor.remove("prefPlusApp");
            sharedPreferencesEditor.apply();
            sharedPreferencesEditor.putBoolean("prefPlusApp", plusApp);
            sharedPreferencesEditor.apply();
        } catch (ClassCastException ignored) {}

        // load reads plusApp and language again from what was just written, so the fields match
        // storage.
        load(sharedPreferences);
    }

    /**
     * Reads each key into its field, using a fixed default when the key is absent, and writes
     * nothing, so it can be called again to refresh. language has no default here and relies on
     * the constructor having stored one.
     */
    public void load(SharedPreferences sharedPreferences) {
        plusApp = sharedPreferences.getBoolean("prefPlusApp", false);

        language = sharedPreferences.getString("prefAppLanguage", null);

        autoUpdates = sharedPreferences.getBoolean("prefEnableAutoUpdates", true);

        japaneseDateFormat = sharedPreferences.getBoolean("prefUseJapaneseDateFormat", false);

        animations = sharedPreferences.getBoolean("prefEnableAnimations", true);

        parentalControl = sharedPreferences.getBoolean("prefEnableParentalControl", false);

        // PublicationDate.compareTo and toCalendar compare this with "after", ignoring case; any
        // other value puts month-only dates on the first of the month instead of the last.
        impreciseOrder = sharedPreferences.getString("prefOrderImpreciseDates", "after");

        imagesDownload = sharedPreferences.getBoolean("prefEnableImagesDownload", true);
        imagesDownloadWifiOnly = sharedPreferences.getBoolean("prefEnableImagesDownloadOverWiFiOnly", false);

        notifications = sharedPreferences.getBoolean("prefEnableNotifications", true);
        notificationsTime = sharedPreferences.getLong("prefNotificationsTime", 63900000);
        notificationsImpreciseDates = sharedPreferences.getString("prefNotificationsImpreciseDates", "first");

        news = sharedPreferences.getBoolean("prefEnableNews", true);

        calendarIntegration = sharedPreferences.getBoolean("prefEnableCalendarIntegration", false);
        calendarToUse = sharedPreferences.getString("prefCalendarToUse", null);
        calendarEventTitle = sharedPreferences.getString("prefCalendarEventTitle", "Manga Memo");
        calendarEventColor = sharedPreferences.getInt("prefCalendarEventColor", Color.YELLOW);
    }

    /**
     * Updates the field and persists it at once, unlike the other settings, which this class only
     * reads.
     */
    public void setPlusApp(Context context, boolean plusApp) {
        this.plusApp = plusApp;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

        sharedPreferencesEditor.putBoolean("prefPlusApp", plusApp);
        sharedPreferencesEditor.apply();
    }

    public boolean isPlusApp() {
        return plusApp;
    }

    /**
     * Language code that PublicationDate.toString turns into its Locale.
     */
    public String getLanguage() {
        return language;
    }

    public boolean isAutoUpdates() {
        return autoUpdates;
    }

    public boolean isJapaneseDateFormat() {
        return japaneseDateFormat;
    }

    public boolean isAnimations() {
        return animations;
    }

    public String getImpreciseOrder() {
        return impreciseOrder;
    }

    public boolean isImagesDownload() {
        return imagesDownload;
    }

    public boolean isImagesDownloadWifiOnly() {
        return imagesDownloadWifiOnly;
    }

    public boolean isNotifications() {
        return notifications;
    }

    public long getNotificationsTime() {
        return notificationsTime;
    }

    public String getNotificationsImpreciseDates() {
        return notificationsImpreciseDates;
    }

    public boolean isNews() {
        return news;
    }

    public boolean isCalendarIntegration() {
        return calendarIntegration;
    }

    public String getCalendarToUse() {
        return calendarToUse;
    }

    public String getCalendarEventTitle() {
        return calendarEventTitle;
    }

    public int getCalendarEventColor() {
        return calendarEventColor;
    }
}
