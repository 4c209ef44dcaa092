/*
 * Robolectric tests that open PublicationDetailsActivity for a stored publication and check every
 * detail row, the cover download and the offline warning. OPTIONAL pairs each optional field with
 * its expected text, and row() turns a field into its Label or Value view by building the id name
 * and looking it up at runtime. The first test serves the same publication from a local
 * BackendServer used as proxy, so the cover task can download and save a file. The second stores
 * only the required fields and removes the active network, so every optional row is hidden and the
 * warning appears.
 */
package moe.obnezo.mangamemo.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import host.BackendServer;
import moe.obnezo.mangamemo.R;
import moe.obnezo.mangamemo.TestData;
import unnamed.CostValueFormatter;
import unnamed.CoverStorage;

/** Publication details: every field, cover download, offline warning. */
@RunWith(RobolectricTestRunner.class)
public class PublicationDetailsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Both the database written by TestData and the activity's resources are reached through this
     * application context.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Optional rows: view id part, expected text. */
    private static final String[][] OPTIONAL = {{"OriginalTitle", "Orig"}, {"TransliteratedTitle", "Trans"}, {"Edition", "Deluxe"},
            {"Writer", "W"}, {"Illustrator", "I"}, {"ISBN", "9780306406157"}, {"ISSN", "03178471-01"}, {"Price", null},
            {"Pages", "192"}, {"Print", "Colour"}, {"Genre", "Comedy"}, {"Demographic", "Seinen"}, {"Size", "13x18"}};

    private PublicationDetailsActivity open(long id) {
        // The activity finds its publication through the PUBLICATION_REFERENCE extra, so id must
        // match a stored publication.
        Intent intent = new Intent(app, PublicationDetailsActivity.class).putExtra("PUBLICATION_REFERENCE", id);
        return Robolectric.buildActivity(PublicationDetailsActivity.class, intent).setup().get();
    }

    private View row(PublicationDetailsActivity a, String field, String part) {
        // Ids are named publication + field + part. Label ids for Illustrator use Illustrato as it
        // stands in the resources, so only that label name is rewritten. An unknown name resolves
        // to id 0, and the lookup then returns no view.
        String name = "publication" + (part.equals("Label") ? field.replace("Illustrator", "Illustrato") : field) + part;
        return a.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
    }

    /** Waits for the cover task (a background thread) and its result on the main thread. */
    private static void awaitVisible(PublicationDetailsActivity a, int id) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 s, idling the looper each time so the result
        // posted to the main thread is applied.
        for (int i = 0; i < 200 && a.findViewById(id).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
    }

    @Test
    public void everyFieldIsShownAndTheCoverDownloaded() throws Exception {
        // The ISSN and its extension, 03178471 and 01, are expected together as 03178471-01, and
        // sequenceValue 2 turns the title into "Alpha, 2".
        String json = TestData.publicationJson(41, 4, "Alpha", "Pub", 0, 12, "\"sequenceValue\":\"2\",\"originalTitle\":\"Orig\","
                + "\"transliteratedTitle\":\"Trans\",\"edition\":\"Deluxe\",\"writer\":\"W\",\"illustrator\":\"I\",\"description\":\"Desc\","
                + "\"image\":true,\"ISBN\":\"9780306406157\",\"ISSN\":\"03178471\",\"ISSN_UPC_EAN_extension\":\"01\",\"price\":5.5,"
                + "\"pages\":192,\"print\":\"Colour\",\"genre\":\"Comedy\",\"demographic\":\"Seinen\",\"size\":\"13x18\"");
        File data = folder.newFile();
        Files.write(data.toPath(), ("{\"publicationsList\":[" + json + "]}").getBytes("UTF-8"));
        // The file wraps the same JSON in publicationsList so the server can answer for
        // publication 41; it is stopped in finally even when an assertion fails.
        BackendServer server = new BackendServer(data).useAsProxy();
        try {
            TestData.savePublications(app, json);
            PublicationDetailsActivity a = open(41);
            assertEquals("Alpha, 2", ((TextView) a.findViewById(R.id.publicationTitleAndSequenceDetail)).getText().toString());
            for (String[] field : OPTIONAL) {
                assertEquals(field[0], View.VISIBLE, row(a, field[0], "Label").getVisibility());
                assertEquals(field[0], View.VISIBLE, row(a, field[0], "Value").getVisibility());
                String expected = field[1] != null ? field[1] : new CostValueFormatter().format(5.5f);
                assertEquals(expected, ((TextView) row(a, field[0], "Value")).getText().toString());
            }
            assertEquals("Pub", ((TextView) a.findViewById(R.id.publicationPublisherValue)).getText().toString());
            assertEquals("Desc", ((TextView) a.findViewById(R.id.publicationDescriptionDetail)).getText().toString());
            assertEquals(View.VISIBLE, a.findViewById(R.id.publicationDescriptionViewDetail).getVisibility());

            awaitVisible(a, R.id.publicationCoverDetail);
            // The downloaded cover is stored as the publication id with .jpg in the cover
            // directory, and the progress bar is hidden once the image is shown.
            assertTrue(new File(CoverStorage.getCoverDirectory(), "41.jpg").length() > 0);
            assertNotNull(((ImageView) a.findViewById(R.id.publicationCoverDetail)).getDrawable());
            assertEquals(View.GONE, a.findViewById(R.id.publicationCoverProgressBarDetail).getVisibility());
        } finally {
            server.stop();
        }
    }

    @Test
    public void requiredFieldsOnlyHideTheOptionalRowsAndOfflineWarns() throws Exception {
        TestData.savePublications(app, TestData.publicationJson(42, 4, "Beta", "Pub", 0, 0, "\"image\":true"));
        // With no active network the cover cannot be fetched, so its progress bar stays visible
        // and the offline warning is shown instead.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PublicationDetailsActivity a = open(42);
        assertEquals("Beta", ((TextView) a.findViewById(R.id.publicationTitleAndSequenceDetail)).getText().toString());
        for (String[] field : OPTIONAL) {
            assertEquals(field[0], View.GONE, row(a, field[0], "Label").getVisibility());
            assertEquals(field[0], View.GONE, row(a, field[0], "Value").getVisibility());
        }
        assertEquals(View.GONE, a.findViewById(R.id.publicationDescriptionViewDetail).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.publicationCoverProgressBarDetail).getVisibility());
        awaitVisible(a, R.id.offlineWarningDetail);
    }
}
