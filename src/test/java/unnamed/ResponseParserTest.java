/*
 * Each test feeds a JSON string to ResponseParser and then reads the database back through a
 * separate readable connection in stored(). What the parser wrote is therefore checked apart from
 * what it returns in memory.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.util.JsonReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import moe.obnezo.mangamemo.TestData;

/** The rules the update rests on: a KO answer, and publications that fail to parse. */
@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private ResponseParser parse(String json) throws IOException {
        ResponseParser parser = new ResponseParser(app, new JsonReader(new StringReader(json)), true);
        parser.parseResponse();
        return parser;
    }

    private List<Publication> stored() {
        PublicationDatabase db = PublicationDatabase.openReadable(app);
        List<Publication> publications = db.getUpcomingPublications();
        db.close();
        return publications;
    }

    @Test
    public void koStatusFailsWithItsReasonAndKeepsTheChecklist() throws IOException {
        // One publication is stored first, so a KO answer that cleared the checklist would show up
        // as zero stored rows instead of one.
        TestData.savePublications(app, TestData.publicationJson(1, 10, "Alpha", "Kumo", 0, 5));
        try {
            parse("{\"status\":\"KO\",\"message\":\"bad signature\",\"publicationsList\":[]}");
            // Reaching this line means parseResponse returned normally on a KO answer instead of
            // throwing.
            fail();
        } catch (IOException e) {
            assertEquals("bad signature", e.getMessage());
        }
        assertEquals(1, stored().size());
    }

    @Test
    public void publicationThatFailsToParseIsSkipped() throws IOException {
        // Items 2 and 3 are the ones that fail: a five-digit ISBN, and a publicationDate without a
        // day. Items 1 and 4 are well formed, so two publications are expected to survive.
        ResponseParser parser = parse("{\"status\":\"OK\",\"requestCountry\":\"it\",\"publicationsList\":["
                + TestData.publicationJson(1, 10, "Alpha", "Kumo", 0, 5) + ","
                + TestData.publicationJson(2, 10, "Bad ISBN", "Kumo", 0, 6, "\"ISBN\":\"12345\"") + ","
                + "{\"id\":3,\"idSerie\":10,\"title\":\"Bad date\",\"publisher\":\"Kumo\",\"publicationDate\":\"2020-05\"},"
                + TestData.publicationJson(4, 10, "Delta", "Kumo", 1, 0) + "],\"newsList\":[]}");
        // The parser's own list and the database must agree: both hold only the two readable
        // publications, and the skipped ones are never written.
        assertEquals(2, parser.getPublications().size());
        List<Publication> stored = stored();
        assertEquals(2, stored.size());
        assertEquals("Alpha", stored.get(0).getTitle());
        assertEquals("Delta", stored.get(1).getTitle());
    }
}
