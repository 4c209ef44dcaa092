/*
 * Runs the checklist update from the main menu against a local backend and checks everything it
 * touches: the month lists, the followed entry in the database, the thumbnail and cover folders,
 * the broadcast events, the menu and progress views, and the repeating alarm. Each test gets a new
 * empty data file and server in startServer. serve rewrites that file before the update runs. The
 * second test deletes the file to make the server answer KO, which shows the server reads the file
 * when a request arrives.
 */
package moe.obnezo.mangamemo.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import host.BackendServer;
import host.StartApp;
import moe.obnezo.mangamemo.R;
import moe.obnezo.mangamemo.TestData;
import moe.obnezo.mangamemo.ui.MainActivity;
import unnamed.CoverStorage;
import unnamed.FollowedPublication;
import unnamed.LocalBroadcaster;
import unnamed.PublicationDatabase;
import unnamed.PublicationStatus.FollowStatus;

/** Update of the checklist from the menu, through the stand-in backend. */
// the rows show the downloaded thumbnails (ImageView.setImageURI): only native graphics decode them
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private File data;
    private BackendServer server;

    @Before
    public void startServer() throws IOException {
        // The file starts empty, so any test that updates without calling serve reaches a server
        // with no valid data.
        data = File.createTempFile("backend", ".json");
        data.deleteOnExit();
        // The server is kept in a field so stopServer can stop it after every test, even one that
        // failed.
        server = new BackendServer(data).useAsProxy();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Builds the whole response around the given objects. For example, serve(a, b) writes
     * {"publicationsList":[a,b],"newsList":[]}, and serve() with no arguments writes an empty
     * list.
     */
    private void serve(String... publications) throws IOException {
        Files.write(data.toPath(), ("{\"publicationsList\":[" + String.join(",", publications) + "],\"newsList\":[]}")
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Counts the adapter items of the ListView with that id. The cast fails if the id belongs to
     * another kind of view.
     */
    private static int rows(MainActivity activity, int list) {
        return ((ListView) activity.findViewById(list)).getAdapter().getCount();
    }

    /**
     * Reads the state of the update item from the menu the activity has already created, so the
     * activity must have gone through setup().
     */
    private static boolean updateEnabled(MainActivity activity) {
        return shadowOf(activity).getOptionsMenu().findItem(R.id.main_menu_action_update).isEnabled();
    }

    @Test
    public void updateFromMenu() throws IOException {
        // Before the update, the local database holds publication 3 as "Old title", followed as
        // WAITING. The update must overwrite this followed entry rather than add a new one.
        TestData.follow(app, TestData.savePublications(app, TestData.publicationJson(3, 30, "Old title", "Kumo", 0, 5)).get(0),
                FollowStatus.WAITING);
        // The fifth arguments -1, 1 and 0 match the single row expected in each of the previous,
        // next and current month lists. Only publications 2 and 3 declare an image.
        serve(TestData.publicationJson(1, 10, "Alpha", "Kumo", -1, 10),
                TestData.publicationJson(2, 20, "Beta", "Hoshi", 1, 0, "\"image\":true"),
                TestData.publicationJson(3, 30, "New title", "Kumo", 0, 7, "\"image\":true"));
        File thumbnails = new File(CoverStorage.getThumbnailDirectory()), covers = new File(CoverStorage.getCoverDirectory());
        // mkdirs returns false for a folder that already exists, so this also asserts the folders
        // start out absent.
        assertTrue(thumbnails.mkdirs() && covers.mkdirs());
        // Publication 99 is unknown to the backend, so its files are orphans. "notes" has no
        // extension, and cover 3.jpg belongs to a publication the update keeps.
        for (File f : new File[] {new File(thumbnails, "99.jpg"), new File(thumbnails, "notes"), new File(covers, "99.jpg"), new File(covers, "3.jpg")})
            assertTrue(f.createNewFile());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final List<String> events = new ArrayList<>();
        // The receiver is registered before the click so that no event of the run is missed.
        LocalBroadcaster.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                double progress = intent.getDoubleExtra("EVENT_DOWNLOAD_THUMBNAILS_RUNNING", Double.NaN);
                // Each event is recorded as its message, plus the progress rounded to a percent
                // when present. For example, 1/3 gives 33 and 2/3 gives 67.
                events.add(intent.getSerializableExtra("EVENT_MESSAGE_FROM_UPDATE_SERVICE") + (Double.isNaN(progress) ? "" : " " + Math.round(progress * 100)));
            }
        }, new IntentFilter("EVENTS_FROM_UPDATE_SERVICE_TO_GUI"));

        shadowOf(activity).clickMenuItem(R.id.main_menu_action_update);
        // The assertions below expect the update to be finished when this call returns.
        StartApp.runUpdateService();

        Dialog progress = ShadowDialog.getLatestDialog();
        // A progress dialog was created during the update and is closed once the update ends.
        assertTrue(progress instanceof ProgressDialog && !progress.isShowing());
        assertEquals(1, rows(activity, R.id.checklistPreviousMonth));
        assertEquals(1, rows(activity, R.id.checklistCurrentMonth));
        assertEquals(1, rows(activity, R.id.checklistNextMonth));
        PublicationDatabase db = PublicationDatabase.openReadable(app);
        FollowedPublication followed = db.getFollowedList().get(0);
        db.close();
        assertEquals("New title", followed.getTitle());
        assertEquals(7, followed.getPublicationDate().get(Calendar.DAY_OF_MONTH));
        // thumbnails of the publications with an image; orphans go, files without a dot and images still in use stay
        assertTrue(new File(thumbnails, "2.jpg").length() > 0 && new File(thumbnails, "3.jpg").length() > 0);
        assertFalse(new File(thumbnails, "1.jpg").exists() || new File(thumbnails, "99.jpg").exists() || new File(covers, "99.jpg").exists());
        assertTrue(new File(thumbnails, "notes").exists() && new File(covers, "3.jpg").exists());
        // Progress moves in thirds over all three publications, although only two of them have an
        // image.
        assertEquals("[NETWORK_AVAILABLE, JSON_READ_COMPLETE, DOWNLOAD_THUMBNAILS_RUNNING 33, DOWNLOAD_THUMBNAILS_RUNNING 67, "
                + "DOWNLOAD_THUMBNAILS_RUNNING 100, DOWNLOAD_THUMBNAILS_COMPLETE]", events.toString());
        assertEquals(View.GONE, activity.findViewById(R.id.mainProgressBar).getVisibility());
        assertTrue(updateEnabled(activity));
        assertTrue(UpdateService.isUpdateScheduled(app));
        // Besides the scheduled flag, the alarm must repeat every twelve hours.
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
                .anyMatch(alarm -> alarm.getIntervalMs() == AlarmManager.INTERVAL_HALF_DAY));
    }

    @Test
    public void offlineShowsWarningAndKoShowsErrorDialog() throws IOException {
        TestData.savePublications(app, TestData.publicationJson(1, 10, "Alpha", "Kumo", 0, 5));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        // With no active network, the update stops before any request is sent.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(activity).clickMenuItem(R.id.main_menu_action_update);
        StartApp.runUpdateService();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.offlineWarning).getVisibility());
        assertTrue(server.requests.isEmpty());

        // the data file can't be read: the server answers KO, and the checklist stays as it was
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // Deleting the data file is the only change between the two runs, so the error dialog
        // comes from the KO answer.
        assertTrue(data.delete());
        shadowOf(activity).clickMenuItem(R.id.main_menu_action_update);
        StartApp.runUpdateService();
        assertEquals(View.GONE, activity.findViewById(R.id.offlineWarning).getVisibility());
        // This is the first request of the test, because the offline run sent none.
        assertEquals(1, server.requests.size());
        assertEquals(activity.getString(R.string.update_service_error_dialog_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(updateEnabled(activity));
        // The current month still shows the single publication saved before the failed update.
        assertEquals(1, rows(activity, R.id.checklistCurrentMonth));
    }
}
