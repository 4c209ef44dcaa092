/*
 * Keeps a process-wide handle to the application object and its preferences, and schedules the
 * daily publications notification alarm only on the very first launch. Services read settings
 * through getInstance().getSettings(), so they depend on onCreate having run first.
 */
package moe.obnezo.mangamemo;

import android.app.Application;

import java.io.File;

import moe.obnezo.mangamemo.services.NotificationPublicationsService;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

import unnamed.AppPreferences;

@ReportsCrashes(
        formUri = "http://www.app-backend.example/APPS/mangamemo/crashCollectorService.php",
        mode = ReportingInteractionMode.SILENT,
        httpMethod = HttpSender.Method.POST,
        reportType = HttpSender.Type.JSON
)
public class MangaMemoApplication extends Application {

    private static MangaMemoApplication instance = null;

    private AppPreferences settings = null;

    private boolean firstLaunch = false;

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        // A first launch is detected by the missing shared_prefs folder next to the files
        // directory. It is checked before the settings object is built below.
        firstLaunch = ! new File(getFilesDir().getParent() + "/shared_prefs").exists();

        ACRA.init(this);

        settings = new AppPreferences(this);

        if (firstLaunch) {
            //pre-set notifications alarm
            NotificationPublicationsService.scheduleDailyAlarm(this);
        }

    }

    public static MangaMemoApplication getInstance() {
        return instance;
    }

    public AppPreferences getSettings() {
        return settings;
    }

}
