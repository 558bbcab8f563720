/*
 * Checks UploadLogDBHelper against a fresh database. file_info rows are written with an original
 * name, an upload name and the force-upload and resend flags, looked up by upload name and removed
 * by either name. Source ids are stored and removed per file.
 */
package com.melrolia.AprUploadService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melrolia.AprUploadService.data.UploadFileInfo;
import com.melrolia.AprUploadService.database.UploadLogDBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UploadLogDBHelperTest {
    private final UploadLogDBHelper db = new UploadLogDBHelper(RuntimeEnvironment.getApplication());

    @Test
    public void fileInfoRowsAreFoundByUploadNameUntilDeleted() {
        db.insertFileInfo("sip_1.zip", "model_sip_imei_1.zip", true, false);
        db.insertFileInfo("sip_2.zip", "model_sip_imei_2.zip", false, true);

        UploadFileInfo info = db.getUploadFileInfo("model_sip_imei_1.zip");
        assertEquals("sip_1.zip", info.oriFileName);
        assertTrue(info.isForceUpload);
        assertFalse(info.isResend);
        assertTrue(db.isForceUploadFile("model_sip_imei_1.zip"));
        assertFalse(db.isForceUploadFile("model_sip_imei_2.zip"));
        assertTrue(db.hasForceUploadFile());

        db.deleteUploadFile("model_sip_imei_1.zip");
        // A missing row yields an info object with an empty original name, not null.
        assertEquals("", db.getUploadFileInfo("model_sip_imei_1.zip").oriFileName);
        assertFalse(db.hasForceUploadFile());
        // The second row is removed by its original name, leaving the list of upload names empty.
        db.deleteOriFile("sip_2.zip");
        assertEquals(List.of(), db.getUploadFileList());
    }

    @Test
    public void savedSourceIdIsBoundToTheFileUntilDeleted() {
        File file = new File("/data/upload/model_sip_imei_1.zip");
        assertNull(db.getBindId(file));
        // The id is kept as text and matched by the file; the file need not exist.
        db.save("1700000000123", file);
        assertEquals("1700000000123", db.getBindId(file));
        db.delete(file);
        assertNull(db.getBindId(file));
        db.close();
    }
}
