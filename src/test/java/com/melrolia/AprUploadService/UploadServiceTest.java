/*
 * Drives UploadService inside Robolectric through the Agent below. Each test sends a request
 * bundle that names zip files to the bound service's Messenger. The Agent answers each file
 * request by writing bytes into the pipe it was handed, and the test then waits for the renamed
 * upload zip to appear in Util.getUploadFolder. setUp must run first, because it wires both
 * bindings and leaves agent.uploadService set. The Agent's maps are filled before a request is
 * built, because request reads them to get the sizes. The checks cover the copied contents, the
 * added device info entry, the database rows, the start of UploadSubService, and recovery after
 * short or stalled files.
 */
package com.melrolia.AprUploadService;

import static com.melrolia.AprUploadService.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.melrolia.AprUploadService.common.Util;
import com.melrolia.AprUploadService.data.ReadTask;
import com.melrolia.AprUploadService.database.UploadLogDBHelper;
import com.melrolia.AprUploadService.helper.DUTInfoGenerator;
import com.melrolia.AprUploadService.receiver.MessageSender;
import com.melrolia.AprUploadService.service.UploadService;
import com.melrolia.AprUploadService.service.UploadSubService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {
    /**
     * Set on the shadow TelephonyManager in setUp, and expected back both in the device info entry
     * and in every upload file name.
     */
    private static final String IMEI = "356938035643809";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Registered in setUp so that binding to this component reaches the Agent's Messenger; request
     * names the same package and class.
     */
    private final ComponentName agentComponent = new ComponentName("com.example.agent", "com.example.agent.LogAgent");
    private final Agent agent = new Agent();
    /**
     * Built anew in setUp and destroyed in tearDown, so each test gets a fresh UploadService.
     */
    private ServiceController<UploadService> service;

    /**
     * Plays the agent app: writes each asked-for file into the pipe and tells the service. A name
     * with a declared size but no content is never answered.
     */
    private static class Agent extends Handler {
        final Map<String, byte[]> files = new HashMap<>();
        /**
         * Sizes that override the real length in request, letting a test announce more bytes than
         * it sends, or a size for a file with no content.
         */
        final Map<String, Long> declared = new HashMap<>();
        /**
         * Every name the service asked for, in order, including the ones that were never answered.
         */
        final List<String> asked = new ArrayList<>();
        /**
         * Overwritten by each report, so it holds only the most recent list of finished names.
         */
        CharSequence[] completed;
        /**
         * Set by the ServiceConnection in setUp; it stays null until the main looper has been
         * idled.
         */
        Messenger uploadService;

        Agent() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // Message 1 carries the wanted name in its data and a ParcelFileDescriptor in obj;
            // message 3 carries the names of the finished files.
            if (msg.what == 1) {
                String name = msg.getData().getCharSequence("currentUploadFile").toString();
                asked.add(name);
                if (!files.containsKey(name)) {
                    return;
                }
                // The auto-close stream closes the descriptor when the block ends, which gives the
                // reading side end-of-file; 101 is sent after the write but before that close.
                try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream((ParcelFileDescriptor) msg.obj)) {
                    out.write(files.get(name));
                    uploadService.send(Message.obtain(null, 101));
                } catch (IOException | RemoteException e) {
                    throw new AssertionError(e);
                }
            } else if (msg.what == 3) {
                completed = msg.getData().getCharSequenceArray("completeReadFiles");
            }
        }

        Bundle request(String... names) {
            Bundle data = new Bundle();
            data.putString("uploadFolder", "/data/agent/logs");
            data.putString("uploadAgentPackage", "com.example.agent");
            data.putString("uploadAgent", "com.example.agent.LogAgent");
            data.putCharSequenceArray("uploadFileNames", names);
            // Each size is the declared value when there is one, and otherwise the content length;
            // for example, 150 bytes of content declared as 250 is announced as 250.
            data.putLongArray("uploadSizes", Arrays.stream(names)
                    .mapToLong(n -> declared.containsKey(n) ? declared.get(n) : files.get(n).length).toArray());
            return data;
        }
    }

    @Before
    public void setUp() {
        // Set before the service is built, so the IMEI is in place for anything the service reads
        // about the device.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei(0, IMEI);
        service = Robolectric.buildService(UploadService.class).create();
        Intent bindUploadService = new Intent().setComponent(new ComponentName(app, UploadService.class));
        // Robolectric does not start bound services by itself; these two registrations tell
        // bindService which binder to hand out for each component, so they must be in place before
        // bindService is called.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindUploadService,
                bindUploadService.getComponent(), service.get().onBind(bindUploadService));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(agentComponent),
                agentComponent, new Messenger(agent).getBinder());
        app.bindService(bindUploadService, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                agent.uploadService = new Messenger(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Robolectric delivers onServiceConnected through the main looper, so idling here makes
        // agent.uploadService non-null before any test sends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    /**
     * Builds a one-entry zip in memory; the archive is complete only after the ZipOutputStream
     * closes, which is why the bytes are taken after the try block.
     */
    private static byte[] zip(String entry, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(text.getBytes());
        }
        return bytes.toByteArray();
    }

    /**
     * Without data, the message carries an empty Bundle; the service is reached through the
     * Messenger set in setUp.
     */
    private void send(int what, Bundle data) throws RemoteException {
        Message msg = Message.obtain(null, what);
        if (data != null) {
            msg.setData(data);
        }
        agent.uploadService.send(msg);
    }

    @Test
    public void requestedZipsArriveAndBecomeUploadFilesWithDeviceInfo() throws Exception {
        agent.files.put("crash_1700000001.zip", zip("crash.txt", "stack"));
        agent.files.put("anr_1700000002.zip", zip("anr.txt", "traces"));
        send(100, agent.request("crash_1700000001.zip", "anr_1700000002.zip"));

        // The expected names take the part before the underscore and the part after it from the
        // agent's file name; see uploadFileOf.
        File crash = uploadFileOf("crash", "1700000001");
        File anr = uploadFileOf("anr", "1700000002");
        waitFor(() -> crash.exists() && anr.exists(), 20000);

        // Every name that was asked for must be in the final report, so no file was requested
        // without also being reported as finished.
        assertEquals(2, agent.completed.length);
        assertTrue(Arrays.asList(agent.completed).containsAll(agent.asked));
        try (ZipFile zip = new ZipFile(crash)) {
            assertEquals("stack", new String(zip.getInputStream(zip.getEntry("crash.txt")).readAllBytes()));
            String info = new String(zip.getInputStream(zip.getEntry(DUTInfoGenerator.DUTINFO_FILE_NAME)).readAllBytes());
            assertTrue(info.contains("IMEI=" + IMEI));
        }
        UploadLogDBHelper db = new UploadLogDBHelper(app);
        // The rows come back in the same order as the names in the request, and each row maps back
        // to the agent's original name.
        assertEquals(List.of(crash.getName(), anr.getName()), db.getUploadFileList());
        assertEquals("anr_1700000002.zip", db.getUploadFileInfo(anr.getName()).oriFileName);
        // The hand-off to UploadSubService is checked only through the startService intents that
        // Robolectric recorded.
        waitFor(() -> {
            Intent started = shadowOf(app).getNextStartedService();
            return started != null && UploadSubService.class.getName().equals(started.getComponent().getClassName());
        }, 5000);

        // Asking again for a file that already became an upload file must not reach the agent: the
        // ask list must still hold two entries once the main looper is idle.
        send(100, agent.request("crash_1700000001.zip"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, agent.asked.size());
    }

    @Test
    public void serviceOffFromMessageSenderWhileIdleKeepsTheServiceWorking() throws Exception {
        // MessageSender gets extra message 199 and must stop itself after handling it; the same
        // UploadService must then still read a new request to the end.
        Intent off = new Intent().setComponent(new ComponentName(app, MessageSender.class)).putExtra("message", 199);
        ServiceController<MessageSender> sender = Robolectric.buildService(MessageSender.class, off).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(sender.get()).isStoppedBySelf());

        agent.files.put("crash_1700000003.zip", zip("crash.txt", "stack"));
        send(100, agent.request("crash_1700000003.zip"));
        File crash = uploadFileOf("crash", "1700000003");
        waitFor(crash::exists, 20000);
        assertArrayEquals(new CharSequence[] {"crash_1700000003.zip"}, agent.completed);
    }

    /**
     * For example, sip crash and ts 1700000001 give
     * robolectric_crash_356938035643809_1700000001.zip.
     */
    private File uploadFileOf(String sip, String ts) {
        return new File(Util.getUploadFolder(app), "robolectric_" + sip + "_" + IMEI + "_" + ts + ".zip");
    }

    /**
     * A missing entry makes getEntry return null and the read throw, so this also checks that the
     * entry exists.
     */
    private static void assertHasEntry(File zipFile, String entry, String text) throws IOException {
        try (ZipFile zip = new ZipFile(zipFile)) {
            assertEquals(text, new String(zip.getInputStream(zip.getEntry(entry)).readAllBytes()));
        }
    }

    @Test
    public void fileCutShortDropsOnlyItsOwnTaskAndTheNextRequestIsRead() throws Exception {
        agent.files.put("short_1700000010.zip", zip("short.txt", "cut"));
        // Announces 100 bytes more than the agent writes, so the reader meets end-of-file early on
        // this file.
        agent.declared.put("short_1700000010.zip", agent.files.get("short_1700000010.zip").length + 100L);
        agent.files.put("anr_1700000011.zip", zip("anr.txt", "traces"));
        // Two separate requests: the short one must neither block nor discard the second.
        send(100, agent.request("short_1700000010.zip"));
        send(100, agent.request("anr_1700000011.zip"));

        File anr = uploadFileOf("anr", "1700000011");
        waitFor(anr::exists, 20000);
        assertHasEntry(anr, "anr.txt", "traces");
        // Only the anr name is in the last report, so the short file never counts as finished.
        assertArrayEquals(new CharSequence[] {"anr_1700000011.zip"}, agent.completed);
    }

    @Test
    public void requestAfterAStaleTaskIsAbandonedStillCopiesItsFiles() throws Exception {
        // A declared size with no content means the agent records the ask but never writes, which
        // leaves the task waiting.
        agent.declared.put("stall_1700000020.zip", 10L);
        send(100, agent.request("stall_1700000020.zip"));
        // Waits for the ask, so the task has surely started before its start time is moved.
        waitFor(() -> agent.asked.contains("stall_1700000020.zip"), 5000);

        // Moves the shared static start time back by 600001, so the waiting task looks that much
        // older when the next request arrives.
        ReadTask.TaskStartTime -= 600001;
        agent.files.put("crash_1700000021.zip", zip("crash.txt", "stack"));
        send(100, agent.request("crash_1700000021.zip"));
        File crash = uploadFileOf("crash", "1700000021");
        waitFor(crash::exists, 20000);
        assertHasEntry(crash, "crash.txt", "stack");
    }

    @Test
    public void zipNameWithoutUnderscoreKeepsItsNameAsTimeStamp() throws Exception {
        agent.files.put("crash.zip", zip("crash.txt", "stack"));
        send(100, agent.request("crash.zip"));
        // With no underscore in the name, the sip part becomes NAN and the whole base name, crash,
        // stands as the time part.
        File crash = uploadFileOf("NAN", "crash");
        waitFor(crash::exists, 20000);
        assertHasEntry(crash, "crash.txt", "stack");
    }
}
