/*
 * Checks that AppUtils accepts ISBN and ISSN barcodes only with the right prefix, length and check
 * digit. It also checks that NetworkUtils.downloadFile throws IOException and writes nothing when
 * the image is missing. The download goes through a local BackendServer set up as proxy over a
 * small JSON data file, so no outside network is used and the requests it receives can be counted.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import host.BackendServer;

/** Barcode check digits and the download failure path. */
public class CoreRulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void barcodesNeedTheirPrefixAndAValidCheckDigit() {
        // Valid 13- and 10-digit ISBNs, one ending in X. The refused cases change only the check
        // digit, drop one digit, use the 977 prefix, or pass null.
        for (String isbn : new String[]{"9780306406157", "9791000000008", "0306406152", "080442957X"})
            assertTrue(isbn, AppUtils.isIsbn(isbn));
        for (String notIsbn : new String[]{"9780306406158", "0306406153", "9770317847001", "978030640615", null})
            assertFalse(notIsbn, AppUtils.isIsbn(notIsbn));
        assertTrue(AppUtils.isIssn("9770317847001"));
        // A 977-prefixed 13-digit code is accepted as an ISSN; a wrong check digit, an ISBN-13 and
        // an 8-digit form are all refused.
        for (String notIssn : new String[]{"9770317847002", "9780306406157", "03178471", null})
            assertFalse(notIssn, AppUtils.isIssn(notIssn));
    }

    @Test
    public void failedDownloadThrowsAndLeavesNoFile() throws Exception {
        File data = folder.newFile("data.json");
        Files.write(data.toPath(), "{\"publicationsList\":[]}".getBytes(StandardCharsets.UTF_8));
        File covers = new File(folder.getRoot(), "covers");
        BackendServer server = new BackendServer(data).useAsProxy();
        try {
            NetworkUtils.downloadFile("9.jpg", "http://www.appservice.example/APPS/mangamemo/images/covers//it/2026/05/", covers.getPath());
            fail("a missing image must throw");
        } catch (IOException expected) {
            // covers.list() returns an empty array rather than null, so the covers directory
            // exists but no file was left in it.
            assertArrayEquals(new String[0], covers.list());
            // Exactly one request reached the server, so the failed download is not retried.
            assertEquals(1, server.requests.size());
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop();
        }
    }
}
