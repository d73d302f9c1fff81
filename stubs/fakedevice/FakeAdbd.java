/*
 * A stand-in for an Android device's ADB daemon (adbd), for running and testing screenadb here,
 * where no device can be had. It speaks the transport, the AUTH round and the sync service as
 * AdbClient uses them, keeps the device's file system under a root folder, and does the work of the
 * device tools that AdbClient calls; any other shell command runs under /bin/sh in the root.
 * Run: java stubs/fakedevice/FakeAdbd.java [port] [root]
 */
package fakedevice;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class FakeAdbd implements AutoCloseable {
    private static final int CNXN = 0x4E584E43, AUTH = 0x48545541, OPEN = 0x4E45504F;
    private static final int OKAY = 0x59414B4F, CLSE = 0x45534C43, WRTE = 0x45545257;
    private static final byte[] NONE = new byte[0];
    // adbd verifies the AUTH signature as PKCS#1 v1.5 with the token standing for a SHA-1 digest.
    private static final byte[] SHA1_PREFIX = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    private static final int WIDTH = 1920, HEIGHT = 1080;

    private final Path root;
    private final boolean allowed;
    private ServerSocket server;

    /** allowed false is a device whose user has not allowed this computer: every key is refused. */
    public FakeAdbd(Path root, boolean allowed) throws IOException {
        this.root = root; this.allowed = allowed;
        Path prop = path("/system/build.prop");
        if (!Files.exists(prop)) {
            Files.createDirectories(prop.getParent());
            Files.writeString(prop, "ro.product.brand=StandIn\nro.product.model=Stand-in TV\n"
                    + "ro.build.version.release=11\nro.build.version.sdk=30\nro.serialno=STANDIN0001\n");
        }
    }

    /** Listens on 127.0.0.1, port 0 taking a free one, and returns the port; each connection gets a thread. */
    public int start(int port) throws IOException {
        // This binds only the loopback address, whereas adbd in TCP mode also accepts connections
        // from other hosts.
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) { Socket s = server.accept(); Thread t = new Thread(() -> new Conn(s).run()); t.setDaemon(true); t.start(); }
            } catch (IOException closed) { /* close() ends the accept loop */ }
        }).start();
        return server.getLocalPort();
    }

    @Override public void close() throws IOException { server.close(); }

    public static void main(String[] args) throws IOException {
        Path root = args.length > 1 ? Paths.get(args[1]) : Files.createTempDirectory("fakeadbd");
        int port = new FakeAdbd(root, true).start(args.length > 0 ? Integer.parseInt(args[0]) : 5555);
        System.out.println("stand-in adbd listening on 127.0.0.1:" + port + ", root " + root.toAbsolutePath());
    }

    private Path path(String remote) { return root.resolve(remote.replaceFirst("^/+", "")); }
    private Path apk(String pkg) { return path("/data/app/" + pkg + "/base.apk"); }
    private static byte[] text(String s) { return (s + "\n").getBytes(UTF_8); }
    private static byte[] record(String id, byte[] data) {
        return ByteBuffer.allocate(8 + data.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(id.getBytes(UTF_8)).putInt(data.length).put(data).array();
    }
    private static int sum(byte[] data) {
        int sum = 0;
        for (byte x : data) sum += x & 0xff;
        return sum;
    }
    private static byte[] reverse(byte[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) r[i] = b[b.length - 1 - i];
        return r;
    }

    private static final class Packet { int cmd, arg0, arg1; byte[] data; }

    private final class Conn {
        private final Socket socket;
        private DataInputStream in;
        private OutputStream out;
        private int maxData = 4096, nextId = 1;
        private byte[] token, signature;
        /** Sync streams the host has not closed yet. */
        private final Set<Integer> open = new HashSet<>();

        Conn(Socket socket) { this.socket = socket; }

        void run() {
            try (Socket s = socket) {
                in = new DataInputStream(s.getInputStream()); out = s.getOutputStream();
                while (true) {
                    Packet p = next();
                    if (p.cmd == CNXN) { maxData = p.arg1; challenge(); }
                    else if (p.cmd == AUTH && p.arg0 == 2) signature = p.data;
                    else if (p.cmd == AUTH && p.arg0 == 3) {
                        // The banner is a bare device::, where adbd's banner carries the device's
                        // properties and features after the colons.
                        if (allowed && verify(p.data)) send(CNXN, 0x01000000, maxData, "device::\0".getBytes(UTF_8));
                        else challenge();
                    } else if (p.cmd == OPEN) {
                        int id = nextId++; String name = new String(p.data, UTF_8).replace("\0", "");
                        send(OKAY, id, p.arg0, NONE);
                        if (name.equals("sync:")) { open.add(id); sync(id, p.arg0); continue; }
                        if (name.startsWith("shell:")) emit(id, p.arg0, shell(name.substring(6)));
                        send(CLSE, id, p.arg0, NONE);
                        // A device going down: the stream closes, then the connection drops.
                        if (name.equals("shell:reboot")) return;
                    } else if (p.cmd == WRTE) send(OKAY, p.arg1, p.arg0, NONE);
                    else if (p.cmd == CLSE && open.remove(p.arg1)) send(CLSE, p.arg1, p.arg0, NONE);
                }
            } catch (IOException dropped) { /* the host went away */ }
        }

        Packet next() throws IOException {
            byte[] h = new byte[24]; in.readFully(h);
            ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
            Packet p = new Packet(); p.cmd = b.getInt(); p.arg0 = b.getInt(); p.arg1 = b.getInt(); p.data = new byte[b.getInt()];
            if (b.getInt(20) != ~p.cmd) throw new IOException("bad packet magic");
            in.readFully(p.data);
            // Both ends speak version 0x01000000, where adbd drops a packet whose payload byte sum differs.
            if (b.getInt(16) != sum(p.data)) throw new IOException("bad packet checksum");
            return p;
        }

        void send(int cmd, int arg0, int arg1, byte[] data) throws IOException {
            out.write(ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(cmd).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum(data)).putInt(~cmd).put(data).array());
            out.flush();
        }

        /** What a service writes is one byte stream, cut into WRTEs of the host's maxdata. */
        void emit(int id, int host, byte[] data) throws IOException {
            for (int off = 0; off < data.length; off += maxData)
                send(WRTE, id, host, Arrays.copyOfRange(data, off, Math.min(data.length, off + maxData)));
        }

        void challenge() throws IOException {
            token = new byte[20]; new SecureRandom().nextBytes(token); signature = null;
            send(AUTH, 1, 0, token);
        }

        /** Decodes the 524-byte key struct behind the base64 text and checks the signature of the token. */
        boolean verify(byte[] key) {
            try {
                ByteBuffer b = ByteBuffer.wrap(Base64.getDecoder().decode(new String(key, UTF_8).split("[ \0]")[0])).order(ByteOrder.LITTLE_ENDIAN);
                int words = b.getInt(), n0inv = b.getInt();
                byte[] n = new byte[words * 4], rr = new byte[words * 4]; b.get(n).get(rr);
                BigInteger modulus = new BigInteger(1, reverse(n));
                if (n0inv != modulus.modInverse(BigInteger.ONE.shiftLeft(32)).negate().intValue()
                        || !new BigInteger(1, reverse(rr)).equals(BigInteger.ONE.shiftLeft(words * 64).mod(modulus))) return false;
                Signature s = Signature.getInstance("NONEwithRSA");
                s.initVerify(KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, BigInteger.valueOf(b.getInt()))));
                s.update(SHA1_PREFIX); s.update(token);
                return s.verify(signature);
            } catch (Exception bad) { return false; }
        }

        byte[] shell(String cmd) throws IOException {
            String[] a = cmd.trim().split("\\s+");
            // Commands are matched on their first one or two words and mostly take their argument
            // from the last word, so any options in between are ignored.
            String tool = a.length > 1 && (a[0].equals("pm") || a[0].equals("wm")) ? a[0] + " " + a[1] : a[0], arg = a[a.length - 1];
            switch (tool) {
                case "getprop":
                    Properties props = new Properties();
                    try (InputStream f = Files.newInputStream(path("/system/build.prop"))) { props.load(f); }
                    return text(props.getProperty(arg, ""));
                case "wm size": return text("Physical size: " + WIDTH + "x" + HEIGHT);
                case "pm list":
                    if (!Files.isDirectory(path("/data/app"))) return NONE;
                    try (Stream<Path> dirs = Files.list(path("/data/app"))) {
                        return text(dirs.map(d -> d.getFileName().toString()).filter(pkg -> Files.exists(apk(pkg))).sorted()
                                .map(pkg -> "package:/data/app/" + pkg + "/base.apk=" + pkg).collect(Collectors.joining("\n")));
                    }
                case "pm path": return Files.exists(apk(arg)) ? text("package:/data/app/" + arg + "/base.apk") : NONE;
                case "pm install": return text(install(path(arg)));
                case "pm uninstall":
                    if (!Files.exists(apk(arg))) return text("Failure [DELETE_FAILED_INTERNAL_ERROR]");
                    Files.delete(apk(arg)); Files.delete(apk(arg).getParent());
                    return text("Success");
                // This only checks that the third word names an installed package and starts
                // nothing.
                case "monkey": return text(Files.exists(apk(a[2])) ? "Events injected: 1" : "** No activities found to run, monkey aborted.");
                case "screencap":
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    // The image is always blank and always PNG, whatever the flags, where
                    // screencap writes the screen's pixels and gives raw pixels unless -p asks for
                    // PNG.
                    ImageIO.write(new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB), "png", png);
                    return png.toByteArray();
                case "rm": Files.deleteIfExists(path(arg)); return NONE;
                // Nothing restarts and no files are lost, and the device accepts new connections
                // at once, where a real device is unreachable until it has booted.
                case "reboot": return NONE;
                default:
                    return new ProcessBuilder("/bin/sh", "-c", cmd).directory(root.toFile()).redirectErrorStream(true)
                            .start().getInputStream().readAllBytes();
            }
        }

        /** An APK here is a zip whose AndroidManifest.xml names its package in plain text. */
        String install(Path file) {
            try (ZipFile zip = new ZipFile(file.toFile())) {
                ZipEntry manifest = zip.getEntry("AndroidManifest.xml");
                Matcher m = PACKAGE.matcher(manifest == null ? "" : new String(zip.getInputStream(manifest).readAllBytes(), UTF_8));
                if (m.find()) {
                    Files.createDirectories(apk(m.group(1)).getParent());
                    Files.copy(file, apk(m.group(1)), StandardCopyOption.REPLACE_EXISTING);
                    return "Success";
                }
            } catch (IOException notApk) { /* falls through to the failure */ }
            return "Failure [INSTALL_FAILED_INVALID_APK]";
        }

        /** Reads sync records from the stream's WRTEs, which may cut a record anywhere, until QUIT or CLSE. */
        void sync(int id, int host) throws IOException {
            DataInputStream s = new DataInputStream(new StreamIn(id, host));
            String spec = ""; ByteArrayOutputStream file = new ByteArrayOutputStream();
            try {
                while (true) {
                    byte[] h = new byte[8]; s.readFully(h);
                    byte[] data = new byte[ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN).getInt(4)]; s.readFully(data);
                    switch (new String(h, 0, 4, UTF_8)) {
                        case "SEND": spec = new String(data, UTF_8); file.reset(); break;
                        case "DATA": file.write(data); break;
                        // The file mode after the comma in the SEND path is dropped, where adbd
                        // applies it to the pushed file.
                        case "DONE": emit(id, host, store(spec.substring(0, spec.lastIndexOf(',')), file.toByteArray(), data)); break;
                        // The path record is followed by one with the flags in its length field.
                        case "RCV2": s.readFully(h); emit(id, host, load(new String(data, UTF_8))); break;
                        case "QUIT": return;
                        // STAT, LIST, the older RECV and the other requests that adbd serves end
                        // the connection here with an IOException.
                        default: throw new IOException("unknown sync record");
                    }
                }
            } catch (EOFException closed) { /* the host closed the stream */ }
        }

        byte[] store(String remote, byte[] content, byte[] mtime) {
            try {
                Files.createDirectories(path(remote).getParent());
                Files.write(path(remote), content);
                long seconds = ByteBuffer.wrap(mtime).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
                Files.setLastModifiedTime(path(remote), FileTime.from(seconds, TimeUnit.SECONDS));
                return record("OKAY", NONE);
            } catch (IOException e) { return record("FAIL", e.toString().getBytes(UTF_8)); }
        }

        byte[] load(String remote) {
            try {
                byte[] f = Files.readAllBytes(path(remote));
                ByteArrayOutputStream r = new ByteArrayOutputStream();
                for (int off = 0; off < f.length; off += 65536)
                    r.writeBytes(record("DATA", Arrays.copyOfRange(f, off, Math.min(f.length, off + 65536))));
                r.writeBytes(record("DONE", NONE));
                return r.toByteArray();
            } catch (IOException e) { return record("FAIL", e.toString().getBytes(UTF_8)); }
        }

        /** The bytes of one stream's WRTEs, each answered with OKAY; the host's CLSE ends it. */
        private final class StreamIn extends InputStream {
            private final int id, host;
            private byte[] buf = NONE;
            private int pos;

            StreamIn(int id, int host) { this.id = id; this.host = host; }

            @Override public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override public int read(byte[] b, int off, int len) throws IOException {
                while (pos == buf.length) {
                    Packet p = next();
                    if (p.cmd == WRTE && p.arg1 == id) { send(OKAY, id, host, NONE); buf = p.data; pos = 0; }
                    else if (p.cmd == CLSE && p.arg1 == id) { open.remove(id); send(CLSE, id, host, NONE); return -1; }
                }
                int n = Math.min(len, buf.length - pos);
                System.arraycopy(buf, pos, b, off, n); pos += n;
                return n;
            }
        }
    }
}
