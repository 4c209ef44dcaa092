/*
 * The start command (README: mvn -q test -Dtest=StartApp). Robolectric is the app's host here: it
 * starts the stand-in backend with a sample data file dated in the previous, current and next
 * month of today, sets the proxy setting and ACRA's form URI to it, creates the application from
 * the manifest, registers the calendar provider stand-in, launches the launcher activity, runs the
 * UpdateService that the first start asks for as Android would, and prints what the screen shows:
 * title, tabs, each month's label and rows, the menu items.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import moe.obnezo.mangamemo.R;
import moe.obnezo.mangamemo.TestData;
import moe.obnezo.mangamemo.services.UpdateService;

// native graphics: the rows show the downloaded thumbnails
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        File data = File.createTempFile("sample", ".json");
        data.deleteOnExit();
        Files.write(data.toPath(), sample().getBytes(StandardCharsets.UTF_8));
        BackendServer server = new BackendServer(data).useAsProxy();
        try {
            Application app = RuntimeEnvironment.getApplication();
            server.useForCrashReports();
            Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            runUpdateService();

            System.out.println("Title: " + activity.getTitle());
            ActionBar bar = activity.getActionBar();
            for (int i = 0; i < bar.getTabCount(); i++)
                System.out.println("Tab: " + bar.getTabAt(i).getText() + (bar.getTabAt(i) == bar.getSelectedTab() ? " (selected)" : ""));
            printMonth(activity);
            activity.findViewById(R.id.previousMonth).performClick();
            printMonth(activity);
            activity.findViewById(R.id.nextMonth).performClick();
            activity.findViewById(R.id.nextMonth).performClick();
            printMonth(activity);
            printMenu(shadowOf(activity).getOptionsMenu(), "Menu: ");
        } finally {
            server.stop();
        }
    }

    /** Runs the UpdateService that was started last, as Android runs an IntentService, and delivers its reports. */
    public static void runUpdateService() {
        // Robolectric only records a started service instead of running it, so the update asked
        // for at first start waits until this method takes it and runs it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null || !UpdateService.class.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("UpdateService was not started: " + intent);
        ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1);
        // Here the IntentService's worker looper handles the queued intent only when idled, while
        // Android handles it at once on the worker thread. The destroy call below stands in for
        // the stopSelf that IntentService calls itself once the intent is handled.
        shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printMonth(Activity activity) {
        // Robolectric's paused main looper runs posted work only when idled. Anything that a click
        // or the update posted to the main thread reaches the views only here.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Month: " + ((TextView) activity.findViewById(R.id.currentMonth)).getText());
        int[] lists = {R.id.checklistPreviousMonth, R.id.checklistCurrentMonth, R.id.checklistNextMonth};
        ListView list = activity.findViewById(lists[((ViewFlipper) activity.findViewById(R.id.checklistViewFlipper)).getDisplayedChild()]);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("  " + text(row, R.id.publicationTitle) + " " + text(row, R.id.publicationSequenceValue)
                    + " | " + text(row, R.id.publicationPublisher) + " | " + text(row, R.id.publicationDate));
        }
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }

    private static void printMenu(Menu menu, String prefix) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) continue;
            System.out.println(prefix + item.getTitle());
            if (item.hasSubMenu()) printMenu(item.getSubMenu(), "  ");
        }
    }

    private static String sample() {
        return "{\"publicationsList\":[" + String.join(",",
                TestData.publicationJson(1, 10, "Moonlit Harbor", "Kumo Press", -1, 12, "\"sequenceValue\":\"4\",\"image\":true,\"price\":5.9"),
                TestData.publicationJson(2, 11, "Paper Comet", "Hoshi Books", -1, 0, "\"sequenceValue\":\"1\""),
                TestData.publicationJson(3, 10, "Moonlit Harbor", "Kumo Press", 0, 12, "\"sequenceValue\":\"5\",\"image\":true,\"price\":5.9"),
                TestData.publicationJson(4, 12, "Iron Lantern", "Hoshi Books", 0, 20, "\"sequenceValue\":\"9\",\"ISBN\":\"9788812345670\""),
                TestData.publicationJson(5, 11, "Paper Comet", "Hoshi Books", 1, 3, "\"sequenceValue\":\"2\",\"image\":true"),
                TestData.publicationJson(6, 13, "Quiet Orbit", "Kumo Press", 1, 0, "\"sequenceValue\":\"1\""))
                + "],\"newsList\":[{\"id\":1,\"variant\":1,\"summary\":\"Checklist online\","
                + "\"detail\":\"The checklist now holds the releases of three months.\",\"source\":null}]}";
    }
}
