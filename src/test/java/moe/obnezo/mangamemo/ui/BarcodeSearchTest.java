/*
 * Runs barcode searches from the menu: the scanner intent is answered with a made-up result, the
 * extended search goes to a local backend, and the test checks the details screen, a dialog or a
 * toast. Tasks run on the calling thread and the main looper is idled after each scan, so every
 * assertion sees the finished search. The backend holds four publications: one with an ISBN, one
 * with an ISSN and a two-digit extension, and two titles that both start with "Tom".
 */
package moe.obnezo.mangamemo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import host.BackendServer;
import moe.obnezo.mangamemo.R;
import moe.obnezo.mangamemo.TestData;
import unnamed.ExtendedSearchTask;
import unnamed.Publication;
import unnamed.PublicationDatabase;
import unnamed.TaskListener;

/** Barcode search: menu → scanner → extended search on the stand-in backend → details or a message. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeSearchTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        File data = File.createTempFile("backend", ".json");
        data.deleteOnExit();
        // Publications 8 and 9 share the word "Tom", so a title search cut short at the ampersand
        // would return both.
        Files.write(data.toPath(), ("{\"publicationsList\":["
                + TestData.publicationJson(4, 40, "Iron Lantern", "Hoshi", -6, 20, "\"ISBN\":\"9788812345670\"") + ","
                + TestData.publicationJson(7, 70, "Monthly Orbit", "Kumo", 0, 0, "\"ISSN\":\"9771234567003\",\"ISSN_UPC_EAN_extension\":\"05\"") + ","
                + TestData.publicationJson(8, 80, "Tom & Jerry", "Kumo", 0, 3) + ","
                + TestData.publicationJson(9, 90, "Tom Thumb", "Kumo", 0, 4)
                + "]}").getBytes(StandardCharsets.UTF_8));
        server = new BackendServer(data).useAsProxy();
        // AsyncTask work then runs at once on the calling thread, so each search is done before
        // the test's next step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The local database starts with only "Alpha", which lets the test check that a found
        // publication is added and the existing one is kept.
        TestData.savePublications(app, TestData.publicationJson(1, 10, "Alpha", "Kumo", 0, 5));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Opens the scanner from the menu and answers with an EAN_13 code, plus an extension only when
     * one is given. The looper is then idled so the search and its dialog or toast are finished.
     */
    private void scan(String code, String extension) {
        shadowOf(activity).clickMenuItem(R.id.main_menu_action_read_barcode);
        ShadowActivity.IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scanner.intent.getAction());
        assertEquals(76030, scanner.requestCode);
        Intent result = new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "EAN_13");
        if (extension != null) result.putExtra("SCAN_RESULT_UPC_EAN_EXTENSION", extension);
        // The reply is tied to the same intent the activity started, so the activity receives it
        // under that request code.
        shadowOf(activity).receiveResult(scanner.intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertDetailsOf(long id) {
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(PublicationDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(id, details.getLongExtra("PUBLICATION_REFERENCE", -1));
    }

    private String lastRequest() {
        // Takes the most recent request the server has logged; this throws if nothing was sent
        // yet.
        return server.requests.get(server.requests.size() - 1);
    }

    private String lastDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void scannedIsbnOpensTheDetails() {
        scan("9788812345670", null);
        // The ISBN is the last query parameter, after whatever the service path adds before it.
        assertTrue(lastRequest().contains("/extendedPublicationsSearchService.php?") && lastRequest().endsWith("&ISBN=9788812345670"));
        assertDetailsOf(4);
        PublicationDatabase db = PublicationDatabase.openReadable(app);
        assertEquals("Iron Lantern", db.getPublication(4).getTitle());
        // Saving the found publication keeps the one that was already stored.
        assertEquals("Alpha", db.getPublication(1).getTitle());
        db.close();
    }

    @Test
    public void titleSearchSendsTheWholeTitle() {
        List<Object> results = new ArrayList<>();
        new ExtendedSearchTask(new TaskListener() {
            public void onStarted() {
            }

            public void onProgress(int percent) {
            }

            public void onFinished(ResultCode resultCode, Object result) {
                results.add(result);
            }
        }, ExtendedSearchTask.SearchType.TITLE, "tom & jerry").execute();
        shadowOf(Looper.getMainLooper()).idle();
        List<?> found = (List<?>) results.get(0);
        assertEquals(1, found.size());
        assertEquals(8, ((Publication) found.get(0)).getId());
    }

    @Test
    public void otherBarcodesAndFailures() {
        // A well-formed code the backend does not know leads to the no-results dialog, not an
        // error.
        scan("9780000000019", null);
        assertEquals(activity.getString(R.string.extended_search_no_results_found_dialog_message), lastDialogMessage());

        scan("9771234567003", "05");
        // A scanned extension is sent as an extra parameter after the ISSN.
        assertTrue(lastRequest().endsWith("&ISSN=9771234567003&upcEanExtension=05"));
        assertDetailsOf(7);

        // without the extension the app asks about it; "scan again" starts the scanner again
        scan("9771234567003", null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button means "scan again" and must reopen the scanner with the same request
        // code.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult again = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", again.intent.getAction());
        assertEquals(76030, again.requestCode);
        // "no" searches by the ISSN alone
        scan("9771234567003", null);
        // The negative button means "no", and the search then uses the ISSN alone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastRequest().endsWith("&ISSN=9771234567003"));
        assertDetailsOf(7);

        // The request count is saved so the next two cases can prove they sent nothing.
        int requests = server.requests.size();
        // A code too short to be a barcode is rejected with a toast before any request is sent.
        scan("12345", null);
        assertEquals(activity.getString(R.string.extended_search_invalid_barcode_read), ShadowToast.getTextOfLatestToast());
        assertEquals(requests, server.requests.size());

        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.setActiveNetworkInfo(null);
        scan("9788812345670", null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.offlineWarning).getVisibility());
        assertEquals(requests, server.requests.size());

        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // With the network back but the server stopped, the request fails and the error dialog is
        // shown instead of the no-results one.
        server.stop();
        scan("9788812345670", null);
        assertEquals(activity.getString(R.string.extended_search_error_dialog_message), lastDialogMessage());
    }
}
