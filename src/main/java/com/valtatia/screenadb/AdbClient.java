/*
 * Talks the ADB wire protocol over one TCP socket so callers can run shell commands, move files
 * and manage apps on a device. connect must run first: it opens the socket, completes the CNXN
 * exchange (answering AUTH tokens with AuthKey) and sets the streams every later call shares. Each
 * operation opens its own stream with a fresh odd local id, then reads packets one at a time from
 * the shared input until its reply arrives. Shell services collect WRTE payloads until CLSE, while
 * push and pull layer the sync record format on a sync: stream. The class keeps no lock, so calls
 * are meant to run one at a time.
 */
package com.valtatia.screenadb;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ADB client over TCP: host:: handshake with RSA auth (signing via AuthKey),
 * stream multiplexing (OPEN/OKAY/WRTE/CLSE), shell/binary shell, sync push/pull,
 * install (pm install -r after pushing to /data/local/tmp), uninstall, launch, reboot,
 * app list, device info, APK backup and screenshot.
 */
public class AdbClient implements AutoCloseable {
    /**
     * ADB command words, sent as the first little-endian int of each 24-byte header.
     */
    private static final int A_CNXN = 0x4E584E43, A_AUTH = 0x48545541, A_OPEN = 0x4E45504F;
    private static final int A_OKAY = 0x59414B4F, A_CLSE = 0x45534C43, A_WRTE = 0x45545257;
    /**
     * MAX_PAYLOAD is advertised in CNXN and bounds what this client sends, which is why push reads
     * 4000-byte chunks: 4000 plus the 8-byte sync header is 4008, under 4096.
     */
    private static final int ADB_VERSION = 0x01000000, MAX_PAYLOAD = 4096, MAGIC = 0xFFFFFFFF;

    /**
     * Socket and streams are null until connect runs; every other method needs them set.
     */
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;
    private final String host;
    private final int port;
    /**
     * Counter behind nextId, starting at 1, so ids run 1, 3, 5 as even values are skipped.
     */
    private final AtomicInteger nextLocalId = new AtomicInteger(1);
    /**
     * Set only by close and reset by a successful connect; it does not track the socket's own
     * state.
     */
    private volatile boolean closed = false;

    public AdbClient(String host, int port) { this.host = host; this.port = port; }

    /**
     * Callback taking a 0 to 100 percent value and a status message.
     */
    public interface Progress { void onProgress(int percent, String message); }

    /**
     * timeoutMs bounds both the TCP connect and every later blocking read until shellRaw changes
     * the socket timeout.
     */
    public void connect(int timeoutMs) throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), timeoutMs);
        socket.setSoTimeout(timeoutMs);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        // The CNXN payload must end in a NUL byte.
        String banner = "host::\0";
        sendPacket(A_CNXN, ADB_VERSION, MAX_PAYLOAD, banner.getBytes(StandardCharsets.UTF_8));
        // Reads up to three packets. One AUTH round uses one, so a device that keeps sending
        // tokens without CNXN ends in the exception after the loop.
        for (int i = 0; i < 3; i++) {
            Packet p = readPacket();
            if (p.command == A_CNXN) { closed = false; return; }
            if (p.command == A_AUTH) {
                if (p.data == null || p.data.length < 4) throw new IOException("ADB \u63e1\u624b\u5931\u8d25: " + cmdName(p.command));
                int type = p.arg0;
                if (type == 1) {  // TOKEN
                    byte[] sig = AuthKey.sign(p.data);
                    sendPacket(A_AUTH, 2, 0, sig);   // SIGNATURE
                    sendPacket(A_AUTH, 3, 0, AuthKey.publicKey());  // RSAPUBLICKEY
                } else {
                    throw new IOException("\u672a\u77e5\u7684 AUTH \u7c7b\u578b: " + type);
                }
                continue;
            }
            throw new IOException("ADB \u63e1\u624b\u5931\u8d25: " + cmdName(p.command));
        }
        // Reached when three packets passed without CNXN; a read that blocks past timeoutMs throws
        // SocketTimeoutException from readPacket instead.
        throw new IOException("ADB \u8ba4\u8bc1\u8d85\u65f6\uff0c\u8bf7\u5728\u7535\u89c6\u4e0a\u5141\u8bb8 USB/\u7f51\u7edc\u8c03\u8bd5\u6388\u6743");
    }

    /**
     * Writes the 24-byte little-endian header (command, arg0, arg1, payload length, unsigned byte
     * sum of payload as version 0x01000000 devices check it, bitwise-not of command) and then the
     * payload; null and empty payloads both give length 0 and no body.
     */
    private void sendPacket(int c, int a0, int a1, byte[] data) throws IOException {
        int sum = 0;
        if (data != null) for (byte x : data) sum += x & 0xff;
        ByteBuffer h = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        h.putInt(c).putInt(a0).putInt(a1).putInt(data == null ? 0 : data.length)
         .putInt(sum).putInt(~c);
        out.write(h.array());
        if (data != null && data.length > 0) out.write(data);
        out.flush();
    }

    private static final class Packet { int command, arg0, arg1, dataLength; byte[] data; }
    /**
     * Reads one header plus its payload, blocking under the socket timeout; the checksum field is
     * read past and not compared.
     */
    private Packet readPacket() throws IOException {
        byte[] h = new byte[24]; in.readFully(h);
        ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
        Packet p = new Packet();
        p.command = b.getInt(); p.arg0 = b.getInt(); p.arg1 = b.getInt();
        p.dataLength = b.getInt(); b.getInt(); int magic = b.getInt();
        // The sixth header int must be the bitwise-not of the command, which rejects a stream that
        // has fallen out of step.
        if (p.command != (~magic)) throw new IOException("ADB \u5305 magic \u6821\u9a8c\u5931\u8d25");
        // Lengths outside 0 to 16 MiB throw before any array is allocated.
        if (p.dataLength < 0 || p.dataLength > 16 * 1024 * 1024)
            throw new IOException("ADB \u5305\u957f\u5ea6\u5f02\u5e38: " + p.dataLength);
        p.data = new byte[p.dataLength];
        if (p.dataLength > 0) in.readFully(p.data);
        return p;
    }

    // Local stream ids are kept odd
    private int nextId() { int id = nextLocalId.getAndIncrement(); if (id % 2 == 0) id = nextLocalId.getAndIncrement(); return id; }

    /**
     * Decodes the output as UTF-8 and trims it, so a getprop reply loses its trailing newline.
     */
    public String shell(String command, int timeoutMs) throws IOException {
        byte[] raw = shellRaw("shell:" + command, timeoutMs);
        return new String(raw, StandardCharsets.UTF_8).trim();
    }

    public byte[] shellBinary(String command, int timeoutMs) throws IOException {
        return shellRaw("shell:" + command, timeoutMs);
    }

    /**
     * Opens a stream for service, waits for the device's OKAY naming our local id, then collects
     * WRTE data until CLSE; if the deadline passes first it closes the stream and returns what it
     * has.
     */
    private byte[] shellRaw(String service, int timeout) throws IOException {
        // The socket timeout is set 5 seconds past the deadline, because the deadline is checked
        // only between packets and a blocked read must end on its own.
        if (socket != null) socket.setSoTimeout(timeout + 5000);
        int local = nextId(); long deadline = System.currentTimeMillis() + timeout;
        sendPacket(A_OPEN, local, 0, (service + "\0").getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream buf = new ByteArrayOutputStream(); int remote = -1; boolean opened = false;
        while (System.currentTimeMillis() < deadline) {
            Packet p = readPacket();
            if (!opened) {
                // The device's id arrives in arg0 of its OKAY; packets before this match are
                // dropped.
                if (p.command == A_OKAY && p.arg1 == local) { opened = true; remote = p.arg0; sendPacket(A_OKAY, local, remote, null); }
                continue;
            }
            // Packets for other streams are skipped; remote is the device id, which the device
            // puts in arg0.
            if (p.arg0 != remote) continue;
            if (p.command == A_WRTE) {
                if (p.data != null && p.data.length > 0) buf.write(p.data);
                // Each WRTE must be acknowledged with OKAY, or the device sends no further data on
                // this stream.
                sendPacket(A_OKAY, local, remote, null);
            } else if (p.command == A_CLSE) {
                return buf.toByteArray();
            }
        }
        // Only an opened stream has a remote id to close.
        if (opened) sendPacket(A_CLSE, local, remote, null);
        return buf.toByteArray();
    }

    private static final class SyncConn { final int local, remote; SyncConn(int local, int remote){this.local=local;this.remote=remote;} }
    /**
     * Opens a sync: stream like shellRaw does, but waits up to 15 seconds and throws instead of
     * returning on timeout.
     */
    private SyncConn openSync() throws IOException {
        int local = nextId(); long deadline = System.currentTimeMillis() + 15000;
        sendPacket(A_OPEN, local, 0, "sync:\0".getBytes(StandardCharsets.UTF_8));
        while (System.currentTimeMillis() < deadline) {
            Packet p = readPacket();
            if (p.command == A_OKAY && p.arg1 == local) {
                int remote = p.arg0; sendPacket(A_OKAY, local, remote, null);
                return new SyncConn(local, remote);
            }
        }
        throw new IOException("\u6253\u5f00 sync \u670d\u52a1\u8d85\u65f6");
    }

    /**
     * Builds one sync record: a 4-character ASCII id followed by a little-endian int length and
     * the data. cmd must be exactly 4 ASCII characters to fit the buffer; QUIT with null data
     * gives 8 bytes with length 0.
     */
    private static byte[] syncBytes(String cmd, byte[] data) {
        int len = 8 + (data == null ? 0 : data.length); byte[] out = new byte[len];
        ByteBuffer b = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
        b.put(cmd.getBytes(StandardCharsets.US_ASCII));
        b.putInt(data == null ? 0 : data.length);
        if (data != null && data.length > 0) b.put(data);
        return out;
    }
    /**
     * Sends one record as a single WRTE and blocks until the device's OKAY for it.
     */
    private void syncSend(SyncConn s, String cmd, byte[] data) throws IOException {
        sendPacket(A_WRTE, s.local, s.remote, syncBytes(cmd, data));
        waitSyncAck(s);
    }
    /**
     * A CLSE on any stream ends the wait with an exception, and unrelated packets are skipped for
     * up to 20 seconds.
     */
    private void waitSyncAck(SyncConn s) throws IOException {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            Packet p = readPacket();
            if (p.command == A_OKAY && p.arg0 == s.remote && p.arg1 == s.local) return;
            if (p.command == A_CLSE) throw new IOException("\u8bbe\u5907\u5173\u95ed\u4e86 sync \u901a\u9053(\u7b49\u5f85\u786e\u8ba4)");
        }
        throw new IOException("\u7b49\u5f85 sync \u786e\u8ba4\u8d85\u65f6");
    }
    /**
     * Returns the payload of the next WRTE on this stream after acknowledging it; waits up to 30
     * seconds.
     */
    private byte[] syncReadWrte(SyncConn s) throws IOException {
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            Packet p = readPacket();
            if (p.command == A_WRTE && p.arg0 == s.remote && p.arg1 == s.local) {
                sendPacket(A_OKAY, s.local, s.remote, null); return p.data;
            }
            if (p.command == A_CLSE) throw new IOException("\u8bbe\u5907\u63d0\u524d\u5173\u95ed sync \u901a\u9053");
        }
        throw new IOException("\u7b49\u5f85 sync \u54cd\u5e94\u8d85\u65f6");
    }
    /**
     * msg strips NUL bytes and trims the text, giving the readable reason carried by a FAIL
     * record.
     */
    private static final class SyncResp { String id; int size; byte[] data;
        String msg(){return (data==null||data.length==0)?"":new String(data,StandardCharsets.UTF_8).replace("\0","").trim();} }
    /**
     * Splits a payload into consecutive id, size, data records, stopping at a trailing fragment
     * that is not a whole record (under 8 bytes, or data that runs on past the payload); pull
     * reads such a fragment on with the next WRTE.
     */
    private List<SyncResp> parseSync(byte[] d) {
        List<SyncResp> out = new ArrayList<>(); int off = 0;
        while (off + 8 <= d.length) {
            ByteBuffer b = ByteBuffer.wrap(d, off, 8).order(ByteOrder.LITTLE_ENDIAN);
            SyncResp r = new SyncResp(); r.id = new String(d, off, 4, StandardCharsets.US_ASCII); r.size = b.getInt(off + 4);
            if (r.size > d.length - (off + 8)) break;
            int n = Math.max(0, r.size);
            r.data = Arrays.copyOfRange(d, off + 8, off + 8 + n); out.add(r); off += 8 + r.size;
        }
        return out;
    }
    /**
     * Takes only the first record of the next WRTE; an empty payload throws.
     */
    private SyncResp syncReadResp(SyncConn s) throws IOException {
        byte[] raw = syncReadWrte(s); List<SyncResp> list = parseSync(raw);
        if (list.isEmpty()) throw new IOException("\u7a7a\u7684 sync \u54cd\u5e94");
        return list.get(0);
    }
    /**
     * Errors are swallowed so a failure during close does not replace the exception from the
     * transfer. The drain waits up to about 2 seconds for the device's CLSE so that it does not
     * reach the next operation's read loop.
     */
    private void closeSync(SyncConn s) {
        try { sendPacket(A_CLSE, s.local, s.remote, null); } catch (Exception ignored) {}
        try {
            long dl = System.currentTimeMillis() + 2000;
            while (System.currentTimeMillis() < dl) { Packet p = readPacket(); if (p.command == A_CLSE) return; }
        } catch (Exception ignored) {}
    }

    /**
     * Sends SEND with "path,mode", the file in DATA records, then DONE with the mtime; the device
     * answers the DONE with OKAY or FAIL.
     */
    public void push(File localFile, String remotePath, Progress cb) throws IOException {
        SyncConn s = openSync();
        try {
            // SEND path,mode
            String spec = remotePath + "," + 0100644 /* 33188 */;
            syncSend(s, "SEND", spec.getBytes(StandardCharsets.UTF_8));
            long total = localFile.length(), sent = 0;
            // 4000-byte chunks keep each DATA record within MAX_PAYLOAD.
            byte[] buf = new byte[4000];
            try (FileInputStream fis = new FileInputStream(localFile)) {
                int n; while ((n = fis.read(buf)) > 0) { syncSend(s, "DATA", Arrays.copyOf(buf, n));
                    // Progress is sent*100/total, for example 2000 of 8000 bytes gives 25; an
                    // empty file reports nothing.
                    sent += n; if (cb != null && total > 0) cb.onProgress((int)(sent*100/total), "\u4e0a\u4f20 " + sent + "/" + total); }
            }
            // The mtime goes out in seconds as an int.
            long mtime = localFile.lastModified() / 1000;
            byte[] done = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) mtime).array();
            syncSend(s, "DONE", done);
            // Only an id of FAIL counts as failure; any other first record is taken as success.
            SyncResp r = syncReadResp(s);
            if ("FAIL".equals(r.id)) throw new IOException("sync DONE \u5931\u8d25: " + r.msg());
        } finally { closeSync(s); }
    }

    /**
     * Requests the file with RCV2, writes every DATA record to localFile until DONE, then sends
     * QUIT.
     */
    public void pull(String remotePath, File localFile, Progress cb) throws IOException {
        SyncConn s = openSync();
        try {
            byte[] path = remotePath.getBytes(StandardCharsets.UTF_8);
            // Both records go out in one WRTE: the path record, then an RCV2 header whose length
            // field is 0.
            byte[] m1 = syncBytes("RCV2", path); byte[] m2 = syncBytes("RCV2", null);
            byte[] req = new byte[m1.length + m2.length];
            System.arraycopy(m1, 0, req, 0, m1.length); System.arraycopy(m2, 0, req, m1.length, m2.length);
            sendPacket(A_WRTE, s.local, s.remote, req);
            waitSyncAck(s);
            boolean done = false; ByteArrayOutputStream pending = new ByteArrayOutputStream();
            try (FileOutputStream fos = new FileOutputStream(localFile)) {
                while (!done) {
                    pending.write(syncReadWrte(s)); byte[] raw = pending.toByteArray(); int used = 0;
                    for (SyncResp r : parseSync(raw)) {
                        used += 8 + r.size;
                        // DONE ends both loops; records after it in the same payload are ignored.
                        if ("DONE".equals(r.id)) { done = true; break; }
                        if ("FAIL".equals(r.id)) throw new IOException("sync RECV \u5931\u8d25: " + r.msg());
                        if ("DATA".equals(r.id)) { if (r.data != null && r.data.length > 0) fos.write(r.data);
                            // Progress stays at 50 because the file size is never known here.
                            if (cb != null) cb.onProgress(50, "\u4e0b\u8f7d\u4e2d..."); }
                    }
                    // A record that runs on into the next WRTE is kept whole until its rest arrives.
                    pending.reset(); pending.write(raw, used, raw.length - used);
                }
            }
            syncSend(s, "QUIT", null);
        } finally { closeSync(s); }
    }

    /**
     * The temp file is pushed, installed with pm install -r, then deleted; the pm output is
     * returned as the result, not checked.
     */
    public String install(File apk, Progress cb) throws IOException {
        String remote = "/data/local/tmp/_screenadb_install.apk";
        // Push progress is scaled into 0 to 70, so a finished push reports 70 before the 75 and
        // 100 steps that follow.
        push(apk, remote, (p, m) -> { if (cb != null) cb.onProgress(p * 70 / 100, m); });
        if (cb != null) cb.onProgress(75, "\u6267\u884c pm install...");
        String result = shell("pm install -r " + remote, 180000);
        shell("rm -f " + remote, 10000);
        if (cb != null) cb.onProgress(100, "\u5b8c\u6210");
        return result;
    }

    public String uninstall(String pkg) throws IOException { return shell("pm uninstall " + pkg, 30000); }
    public String launch(String pkg) throws IOException {
        return shell("monkey -p " + pkg + " -c android.intent.category.LAUNCHER 1", 20000);
    }

    /**
     * Returns pairs of package name and APK path from pm list packages -3 -f.
     */
    public List<String[]> apps() throws IOException {
        String out = shell("pm list packages -3 -f", 30000);
        List<String[]> list = new ArrayList<>();
        for (String line : out.split("\n")) {
            line = line.trim();
            if (!line.startsWith("package:")) continue;
            line = line.substring(8).trim();
            // The last '=' splits path from name, so "package:/data/app/x/base.apk=a.b" gives
            // {"a.b", "/data/app/x/base.apk"}; a line with no '=' gives {line, ""}.
            int eq = line.lastIndexOf('=');
            if (eq > 0) list.add(new String[]{line.substring(eq + 1).trim(), line.substring(0, eq).trim()});
            else list.add(new String[]{line, ""});
        }
        return list;
    }

    /**
     * Each entry is "key=value"; each property costs one shell round trip.
     */
    public List<String> deviceInfo() throws IOException {
        List<String> r = new ArrayList<>();
        String[] props = {"ro.product.brand", "ro.product.model", "ro.build.version.release", "ro.build.version.sdk", "ro.serialno"};
        for (String p : props) r.add(p + "=" + shell("getprop " + p, 10000));
        String res = shell("wm size", 10000);
        // Keeps the text after the last colon, so "Physical size: 1920x1080" becomes "1920x1080";
        // output without a colon is kept whole.
        r.add("resolution=" + (res.contains(":") ? res.substring(res.lastIndexOf(':') + 1).trim() : res));
        return r;
    }

    /**
     * An empty apkPath is resolved with pm path, whose first line (the base APK of a split app)
     * loses its "package:" prefix before pulling.
     */
    public File backup(String pkg, String apkPath, File destDir, Progress cb) throws IOException {
        String path = apkPath;
        if (path.isEmpty()) {
            String pr = shell("pm path " + pkg, 15000);
            if (pr.startsWith("package:")) path = pr.split("\n")[0].substring(8).trim();
        }
        if (path.isEmpty()) throw new IOException("\u65e0\u6cd5\u83b7\u53d6 " + pkg + " \u7684 APK \u8def\u5f84");
        destDir.mkdirs();
        File out = new File(destDir, pkg + ".apk");
        // The canonical output path must lie inside destDir, so a pkg such as "../x" that would
        // write outside it throws.
        if (!out.getCanonicalFile().toPath().startsWith(destDir.getCanonicalFile().toPath()))
            throw new IOException("\u65e0\u6548\u7684\u5305\u540d: " + pkg);
        pull(path, out, cb);
        return out;
    }

    /**
     * Returns raw PNG bytes from screencap -p; no trimming is done, as binary output must stay
     * whole.
     */
    public byte[] screenshot() throws IOException { return shellBinary("screencap -p", 30000); }
    public void reboot() throws IOException { shell("reboot", 10000); }

    /**
     * Renders the command's four bytes as characters, most significant byte first, for error
     * messages.
     */
    private static String cmdName(int c) {
        int b1=(c>>>24)&0xff,b2=(c>>>16)&0xff,b3=(c>>>8)&0xff,b4=c&0xff;
        return String.format(Locale.US, "%c%c%c%c", b1,b2,b3,b4);
    }

    /**
     * Marks the client closed and closes the socket, ignoring errors; connect can be called again
     * afterwards.
     */
    @Override public void close() {
        closed = true;
        try { if (socket != null) socket.close(); } catch (Exception ignore) {}
    }
    public boolean isClosed() { return closed; }
}
