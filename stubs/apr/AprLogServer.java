/*
 * Stand-in for the APR log server, which these machines can't reach. It speaks the line protocol
 * of the app's service.upload.UploadLog on loopback and keeps what it receives in a folder:
 *   "Type=1;Content-Length=N;filename=F;sourceid=S" gets "sourceid=S;position=P", P being the
 *   bytes already held for S (a new S when it is empty); the bytes of F then follow up to N.
 *   "Type=2;Content-Length=N;filename=F;sourceid=S;CRC-Checksun=C" gets
 *   "filecomplete=yes|no;CRC-Checksun=<CRC32 of the bytes held>".
 * Start: java stubs/apr/AprLogServer.java [port, default 8787] [folder, default apr-received]
 */
package apr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

public class AprLogServer implements AutoCloseable {
    private final ServerSocket server;
    private final File folder;
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());

    public AprLogServer(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread accept = new Thread(this::acceptAll, "apr-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** The file held for a source id and file name. */
    public File received(String sourceId, String fileName) {
        return new File(folder, sourceId + "_" + fileName);
    }

    private void acceptAll() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> serve(socket), "apr-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            Map<String, String> head = parse(readLine(in));
            String id = head.getOrDefault("sourceid", "");
            if (id.isEmpty()) {
                id = Long.toString(ids.incrementAndGet());
            }
            File file = received(id, head.get("filename"));
            long length = Long.parseLong(head.get("Content-Length"));
            if ("1".equals(head.get("Type"))) {
                long held = file.length();
                out.write(("sourceid=" + id + ";position=" + held + "\r\n").getBytes());
                out.flush();
                try (FileOutputStream fos = new FileOutputStream(file, true)) {
                    byte[] buffer = new byte[4096];
                    int len;
                    while (held < length && (len = in.read(buffer, 0, (int) Math.min(buffer.length, length - held))) != -1) {
                        fos.write(buffer, 0, len);
                        held += len;
                    }
                }
            } else if ("2".equals(head.get("Type"))) {
                CRC32 crc = new CRC32();
                if (file.exists()) {
                    crc.update(Files.readAllBytes(file.toPath()));
                }
                String complete = file.length() == length ? "yes" : "no";
                out.write(("filecomplete=" + complete + ";CRC-Checksun=" + crc.getValue() + "\r\n").getBytes());
                out.flush();
            }
        } catch (Exception e) {
            System.err.println("AprLogServer: " + e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString();
    }

    private static Map<String, String> parse(String line) {
        Map<String, String> fields = new HashMap<>();
        for (String item : line.split(";")) {
            int eq = item.indexOf('=');
            if (eq > 0) {
                fields.put(item.substring(0, eq).trim(), item.substring(eq + 1).trim());
            }
        }
        return fields;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        File folder = new File(args.length > 1 ? args[1] : "apr-received");
        new AprLogServer(port, folder);
        System.out.println("APR log server stand-in on 127.0.0.1:" + port + ", files in " + folder.getAbsolutePath());
        Thread.currentThread().join();
    }
}
