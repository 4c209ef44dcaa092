/*
 * Starts a backend from a minimal data file and sets it to receive crash reports. It then sends a
 * handled exception through ACRA's reporter and waits for the report to arrive.
 */
package moe.obnezo.mangamemo;

import static org.junit.Assert.assertTrue;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import host.BackendServer;

/** A silent crash report from the application's ACRA set-up reaches the backend. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void silentReportReachesTheBackendWithItsStackTrace() throws Exception {
        File data = File.createTempFile("backend", ".json");
        data.deleteOnExit();
        Files.write(data.toPath(), "{\"publicationsList\":[]}".getBytes(StandardCharsets.UTF_8));
        BackendServer server = new BackendServer(data).useForCrashReports();
        try {
            ACRA.getErrorReporter().handleSilentException(new IllegalStateException("cover cache broken"));
            // ACRA sends from its own thread
            for (int i = 0; i < 500 && server.crashReports.isEmpty(); i++)
                Thread.sleep(10);
            // The wait above is up to 500 × 10 ms, five seconds in all. The report holds the trace
            // JSON-escaped, hence a literal backslash-n and backslash-t before the first frame,
            // which must be in this class.
            assertTrue(server.crashReports.size() == 1
                    && server.crashReports.get(0).contains("java.lang.IllegalStateException: cover cache broken\\n\\tat moe.obnezo.mangamemo.CrashReportTest"));
        } finally {
            server.stop();
        }
    }
}
