/*
 * Checks three rules the upload code keeps: how Util.addFilesToZip merges extra files into an
 * existing zip or drops a broken one, when Util.isAllowedUpload lets a file go out over the
 * current network, and how StreamTool.readLine splits server replies.
 */
package com.melrolia.AprUploadService;

import static com.melrolia.AprUploadService.TestSupport.networks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.melrolia.AprUploadService.common.Util;
import com.melrolia.AprUploadService.database.UploadLogDBHelper;
import com.melrolia.AprUploadService.service.upload.StreamTool;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PushbackInputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UploadRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File text(String name, String content) throws Exception {
        File file = tmp.newFile(name);
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    private static String entry(ZipFile zip, String name) throws Exception {
        return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes());
    }

    @Test
    public void addingToZipKeepsEntriesSkipsTakenNamesAndDropsBrokenZips() throws Exception {
        File zip = tmp.newFile("crash.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("info.txt"));
            out.write("original".getBytes());
        }
        // The new info.txt clashes with an existing entry and is skipped, so the zip ends with two
        // entries and the original text.
        new Util().addFilesToZip(zip, new File[] {text("info.txt", "replacement"), text("DUTInfo.txt", "Model=x")});
        try (ZipFile result = new ZipFile(zip)) {
            assertEquals(2, result.size());
            assertEquals("original", entry(result, "info.txt"));
            assertEquals("Model=x", entry(result, "DUTInfo.txt"));
        }

        File broken = tmp.newFile("broken.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(broken))) {
            out.putNextEntry(new ZipEntry("a"));
            out.write(new byte[1000]);
        }
        byte[] bytes = Files.readAllBytes(broken.toPath());
        // A zip local header is 30 bytes, and the name "a" takes one more, so the deflated data
        // starts at offset 31.
        bytes[31] = bytes[32] = bytes[33] = (byte) 0xff; // the entry's deflated data, just past its name
        Files.write(broken.toPath(), bytes);
        new Util().addFilesToZip(broken, new File[] {text("extra.txt", "x")});
        // Adding to a zip whose entry cannot be read removes the zip file.
        assertFalse(broken.exists());
    }

    @Test
    public void forceUploadFileIsAllowedWithoutNetworkAndMobileOnlyWhenNotWifiOnly() {
        networks(app, false, true);
        // Only model_sip_imei_1.zip has a row, and it is marked force upload.
        new UploadLogDBHelper(app).insertFileInfo("sip_1.zip", "model_sip_imei_1.zip", true, true);
        assertTrue(new Util().isAllowedUpload(app, "model_sip_imei_1.zip"));
        // With only mobile connected and WIFI_ONLY not stored, a file without a force-upload row
        // is refused while the forced one is allowed.
        assertFalse(new Util().isAllowedUpload(app, "model_sip_imei_2.zip"));

        app.getSharedPreferences("Settings", 0).edit().putBoolean("WIFI_ONLY", false).commit();
        // Storing WIFI_ONLY false lets any file go over mobile.
        assertTrue(new Util().isAllowedUpload(app, "model_sip_imei_2.zip"));
    }

    @Test
    public void serverLinesEndAtAnyLineEnd() throws Exception {
        // Covers all three line ends: CRLF after the first line, a lone CR after "c", LF after
        // "d", and the stream's end after "e".
        PushbackInputStream in = new PushbackInputStream(new ByteArrayInputStream("a=1;b=2\r\nc\rd\ne".getBytes()));
        assertEquals("a=1;b=2", StreamTool.readLine(in));
        // The lone CR makes readLine read 'd' and push it back, so the next line still starts with
        // it.
        assertEquals("c", StreamTool.readLine(in));
        assertEquals("d", StreamTool.readLine(in));
        assertEquals("e", StreamTool.readLine(in));
    }
}
