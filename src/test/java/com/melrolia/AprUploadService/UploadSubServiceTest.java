/*
 * Runs UploadSubService against files placed in the upload folder along with matching
 * UploadLogDBHelper rows. After each run it waits until the service stops itself, then checks what
 * reached the AprLogServer on loopback, what was deleted, which rows remain, and which result
 * broadcasts were sent. The network state comes from TestSupport.networks and the server host from
 * the Settings preferences, so both are set before uploadUntilStopped. Each test builds its own
 * service, so no started instance is shared between runs.
 */
package com.melrolia.AprUploadService;

import static com.melrolia.AprUploadService.TestSupport.networks;
import static com.melrolia.AprUploadService.TestSupport.pendingFile;
import static com.melrolia.AprUploadService.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.melrolia.AprUploadService.database.UploadLogDBHelper;
import com.melrolia.AprUploadService.service.UploadSubService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import apr.AprLogServer;

@RunWith(RobolectricTestRunner.class)
public class UploadSubServiceTest {
    /**
     * Action of the broadcast that reports one file's outcome through the extras fileName and
     * uploadResult.
     */
    private static final String RESULT = "com.melrolia.AprUploadService.brocast.upload.result";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Gives each test its own folder for received files, which is removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Keeps only the broadcasts with the result action out of everything recorded during the test.
     */
    private List<Intent> results() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> RESULT.equals(i.getAction())).collect(Collectors.toList());
    }

    /**
     * The service has finished its pass once it calls stopSelf; 90000 is the limit handed to
     * waitFor.
     */
    private ServiceController<UploadSubService> uploadUntilStopped() throws InterruptedException {
        ServiceController<UploadSubService> service =
                Robolectric.buildService(UploadSubService.class).create().startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf(), 90000);
        return service;
    }

    @Test
    public void eachPendingZipArrivesAtTheServerAndIsRemoved() throws Exception {
        File received = tmp.newFolder();
        // Listens on loopback port 8787 and is closed when the try block ends, which releases the
        // port for the next test.
        try (AprLogServer server = new AprLogServer(8787, received)) {
            // Only a host is stored here; the server above listens on port 8787.
            app.getSharedPreferences("Settings", 0).edit().putString("APR_SERVER_URL", "127.0.0.1").commit();
            networks(app, true, false);
            byte[] first = "first zip bytes".getBytes();
            // 10000 bytes, more than the server's 4096-byte buffer, with a nonzero last byte, so a
            // copy that drops or zero-fills the tail would not match.
            byte[] second = new byte[10000];
            second[9999] = 7;
            File a = pendingFile(app, "model_sip_imei_1.zip", first);
            File b = pendingFile(app, "model_sip_imei_2.zip", second);
            UploadLogDBHelper db = new UploadLogDBHelper(app);
            // sip_1 ends with false and sip_2 with true; the assertions below expect a result
            // broadcast only for the first.
            db.insertFileInfo("sip_1.zip", a.getName(), false, false);
            db.insertFileInfo("sip_2.zip", b.getName(), false, true);

            uploadUntilStopped();

            assertArrayEquals(first, Files.readAllBytes(receivedFile(received, a.getName()).toPath()));
            assertArrayEquals(second, Files.readAllBytes(receivedFile(received, b.getName()).toPath()));
            assertFalse(a.exists() || b.exists());
            assertTrue(db.getUploadFileList().isEmpty());
            List<Intent> results = results();
            assertEquals(1, results.size());
            assertEquals("sip_1.zip", results.get(0).getStringExtra("fileName"));
            assertTrue(results.get(0).getBooleanExtra("uploadResult", false));
        }
    }

    /**
     * The server names files sourceid_name, so matching on the suffix finds the copy whatever id
     * was assigned; exactly one match means the file was not stored under two ids.
     */
    private static File receivedFile(File folder, String name) {
        File[] found = folder.listFiles((dir, n) -> n.endsWith("_" + name));
        assertEquals(1, found.length);
        return found[0];
    }

    @Test
    public void withoutAllowedNetworkResendFileStaysAndOtherIsDropped() throws Exception {
        networks(app, false, true);
        File resend = pendingFile(app, "model_sip_imei_3.zip", new byte[] {1});
        File once = pendingFile(app, "model_sip_imei_4.zip", new byte[] {2});
        UploadLogDBHelper db = new UploadLogDBHelper(app);
        // Here the final flag decides the outcome: the true row keeps its file and row, while the
        // false row's file and row are removed and reported with uploadResult false.
        db.insertFileInfo("sip_3.zip", resend.getName(), false, true);
        db.insertFileInfo("sip_4.zip", once.getName(), false, false);

        uploadUntilStopped();

        assertTrue(resend.exists());
        assertFalse(once.exists());
        assertEquals(List.of(resend.getName()), db.getUploadFileList());
        List<Intent> results = results();
        assertEquals(1, results.size());
        assertEquals("sip_4.zip", results.get(0).getStringExtra("fileName"));
        assertFalse(results.get(0).getBooleanExtra("uploadResult", true));
    }

    @Test
    public void folderOverOneHundredMegabytesLosesItsOldestFiles() throws Exception {
        networks(app, false, false);
        File old = pendingFile(app, "model_sip_imei_5.zip", new byte[0]);
        File recent = pendingFile(app, "model_sip_imei_6.zip", new byte[0]);
        for (File file : new File[] {old, recent}) {
            try (RandomAccessFile sparse = new RandomAccessFile(file, "rw")) {
                // Two sparse files of 60,000,000 bytes make 120,000,000 in total, which is over
                // one hundred megabytes; dropping the older one leaves 60,000,000, under the
                // limit, so the newer one stays.
                sparse.setLength(60_000_000);
            }
        }
        // The distinct modification times decide which of the two files counts as the oldest.
        old.setLastModified(1_600_000_000_000L);
        recent.setLastModified(1_700_000_000_000L);
        UploadLogDBHelper db = new UploadLogDBHelper(app);
        db.insertFileInfo("sip_5.zip", old.getName(), false, true);
        db.insertFileInfo("sip_6.zip", recent.getName(), false, true);

        uploadUntilStopped();

        assertFalse(old.exists());
        assertTrue(recent.exists());
        assertEquals(List.of(recent.getName()), db.getUploadFileList());
    }
}
