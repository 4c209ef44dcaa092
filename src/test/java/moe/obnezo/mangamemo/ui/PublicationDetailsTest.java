package moe.obnezo.mangamemo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import host.BackendServer;
import moe.obnezo.mangamemo.R;
import moe.obnezo.mangamemo.TestData;
import unnamed.CostValueFormatter;
import unnamed.CoverStorage;

/** Publication details: fields, cover download, offline warning. */
@RunWith(RobolectricTestRunner.class)
public class PublicationDetailsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    private static PublicationDetailsActivity open(long id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublicationDetailsActivity.class).putExtra("PUBLICATION_REFERENCE", id);
        return Robolectric.buildActivity(PublicationDetailsActivity.class, intent).setup().get();
    }

    private static void assertShown(PublicationDetailsActivity a, int label, int value, String text) {
        assertEquals(View.VISIBLE, a.findViewById(label).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(value).getVisibility());
        assertEquals(text, ((TextView) a.findViewById(value)).getText().toString());
    }

    /** Waits for the cover task (a background thread) and its result on the main thread. */
    private static void awaitVisible(PublicationDetailsActivity a, int id) throws InterruptedException {
        for (int i = 0; i < 200 && a.findViewById(id).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
    }

    @Test
    public void everyFieldIsShownAndTheCoverDownloaded() throws Exception {
        String json = TestData.publicationJson(41, 4, "Alpha", "Pub", 0, 12, "\"sequenceValue\":\"2\",\"originalTitle\":\"Orig\","
                + "\"transliteratedTitle\":\"Trans\",\"edition\":\"Deluxe\",\"writer\":\"W\",\"illustrator\":\"I\","
                + "\"description\":\"Desc\",\"image\":true,\"ISBN\":\"9780306406157\",\"ISSN\":\"03178471\","
                + "\"ISSN_UPC_EAN_extension\":\"01\",\"price\":5.5,\"pages\":192,\"print\":\"Colour\",\"genre\":\"Comedy\","
                + "\"demographic\":\"Seinen\",\"size\":\"13x18\"");
        File data = folder.newFile("data.json");
        Files.write(data.toPath(), ("{\"publicationsList\":[" + json + "]}").getBytes(StandardCharsets.UTF_8));
        BackendServer server = new BackendServer(data).useAsProxy();
        try {
            TestData.savePublications(app, json);
            PublicationDetailsActivity a = open(41);
            assertEquals("Alpha, 2", ((TextView) a.findViewById(R.id.publicationTitleAndSequenceDetail)).getText().toString());
            assertShown(a, R.id.publicationOriginalTitleLabel, R.id.publicationOriginalTitleValue, "Orig");
            assertShown(a, R.id.publicationTransliteratedTitleLabel, R.id.publicationTransliteratedTitleValue, "Trans");
            assertShown(a, R.id.publicationEditionLabel, R.id.publicationEditionValue, "Deluxe");
            assertShown(a, R.id.publicationWriterLabel, R.id.publicationWriterValue, "W");
            assertShown(a, R.id.publicationIllustratoLabel, R.id.publicationIllustratorValue, "I");
            assertShown(a, R.id.publicationISBNLabel, R.id.publicationISBNValue, "9780306406157");
            assertShown(a, R.id.publicationISSNLabel, R.id.publicationISSNValue, "03178471-01");
            assertShown(a, R.id.publicationPriceLabel, R.id.publicationPriceValue, new CostValueFormatter().format(5.5f));
            assertShown(a, R.id.publicationPagesLabel, R.id.publicationPagesValue, "192");
            assertShown(a, R.id.publicationPrintLabel, R.id.publicationPrintValue, "Colour");
            assertShown(a, R.id.publicationGenreLabel, R.id.publicationGenreValue, "Comedy");
            assertShown(a, R.id.publicationDemographicLabel, R.id.publicationDemographicValue, "Seinen");
            assertShown(a, R.id.publicationSizeLabel, R.id.publicationSizeValue, "13x18");
            assertEquals("Pub", ((TextView) a.findViewById(R.id.publicationPublisherValue)).getText().toString());
            assertEquals("Desc", ((TextView) a.findViewById(R.id.publicationDescriptionDetail)).getText().toString());
            assertEquals(View.VISIBLE, a.findViewById(R.id.publicationDescriptionViewDetail).getVisibility());

            awaitVisible(a, R.id.publicationCoverDetail);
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
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PublicationDetailsActivity a = open(42);
        assertEquals("Beta", ((TextView) a.findViewById(R.id.publicationTitleAndSequenceDetail)).getText().toString());
        for (int id : new int[]{R.id.publicationOriginalTitleLabel, R.id.publicationTransliteratedTitleValue, R.id.publicationEditionLabel,
                R.id.publicationWriterLabel, R.id.publicationIllustratoLabel, R.id.publicationISBNLabel, R.id.publicationISSNLabel,
                R.id.publicationPriceLabel, R.id.publicationPagesLabel, R.id.publicationPrintLabel, R.id.publicationGenreLabel,
                R.id.publicationDemographicLabel, R.id.publicationSizeValue, R.id.publicationDescriptionViewDetail})
            assertEquals(View.GONE, a.findViewById(id).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.publicationCoverProgressBarDetail).getVisibility());
        awaitVisible(a, R.id.offlineWarningDetail);
    }
}
