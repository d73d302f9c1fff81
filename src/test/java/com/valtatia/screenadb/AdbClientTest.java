/*
 * Each test gets a fresh FakeAdbd over a temporary folder and a client connected to it, and both
 * are closed after the test. start() writes the build.prop that getprop and deviceInfo read, then
 * starts the device on a free loopback port and connects. The device knows a package only by its
 * /data/app folder, so tests that list, remove, launch or back up an app first install the zip
 * that apk() builds.
 */
package com.valtatia.screenadb;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import fakedevice.FakeAdbd;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each public call of AdbClient, connected with AuthKey to the stand-in device on a port of its own. */
public class AdbClientTest {
    private static final String PKG = "com.acme.player";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Path root;
    private FakeAdbd device;
    private int port;
    private AdbClient adb;

    @Before public void start() throws IOException {
        root = tmp.newFolder("device").toPath();
        Files.createDirectories(root.resolve("system"));
        // This is written before the device is made, and FakeAdbd writes its own defaults only
        // where no build.prop exists, so these five values are the ones deviceInfo must return, in
        // this order.
        Files.writeString(root.resolve("system/build.prop"), "ro.product.brand=Acme\nro.product.model=TV-1\n"
                + "ro.build.version.release=12\nro.build.version.sdk=31\nro.serialno=SN42\n");
        device = new FakeAdbd(root, true);
        port = device.start(0);
        adb = connected();
    }

    /**
     * close() also runs here after closeMarksTheClientClosed has already closed the client, so a
     * second close has to pass without error.
     */
    @After public void stop() throws IOException { adb.close(); device.close(); }

    private AdbClient connected() throws IOException {
        AdbClient c = new AdbClient("127.0.0.1", port);
        c.connect(5000);
        return c;
    }

    /** A zip whose manifest names pkg, with enough code in it to take several packets. */
    private File apk(String pkg) throws IOException {
        File f = tmp.newFile(pkg + ".apk");
        // Random bytes barely compress, so the zip keeps about 10 KB of code, and the fixed seed
        // makes every run build the same file.
        byte[] code = new byte[10000]; new Random(2).nextBytes(code);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            // FakeAdbd finds the package with a regular expression over this entry's text, so
            // plain XML that names the package is enough for an install.
            z.putNextEntry(new ZipEntry("AndroidManifest.xml")); z.write(("<manifest package=\"" + pkg + "\"/>").getBytes(UTF_8));
            z.putNextEntry(new ZipEntry("classes.dex")); z.write(code);
        }
        return f;
    }

    @Test public void connectAnswersAuthUnlessRefused() throws IOException {
        // echo falls through to /bin/sh in the device's root, which prints up and a newline, so
        // shell must give the output back trimmed.
        assertEquals("up", adb.shell("echo up", 5000));
        // The key outlives the connection, so a device that allowed it once keeps allowing it.
        assertTrue(Files.exists(Paths.get(System.getProperty("user.home"), ".screenadb", "adbkey")));
        // With allowed false, the device answers every public key with a new token, so the test
        // only requires connect to end in an IOException. Resources close in reverse order, so the
        // client closes before its device.
        try (FakeAdbd refusing = new FakeAdbd(root, false); AdbClient c = new AdbClient("127.0.0.1", refusing.start(0))) {
            assertThrows(IOException.class, () -> c.connect(5000));
        }
    }

    @Test public void shellTrimsAndShellBinaryDoesNot() throws IOException {
        assertEquals("TV-1", adb.shell("getprop ro.product.model", 5000));
        // getprop answers the value plus a newline, so the two calls differ only in that last
        // byte.
        assertEquals("TV-1\n", new String(adb.shellBinary("getprop ro.product.model", 5000), UTF_8));
    }

    @Test public void pushThenPullGivesTheSameBytes() throws IOException {
        // 70000 bytes exceed the 65536 the device puts in one DATA record, so pull must join two
        // records of 65536 and 4464 bytes.
        byte[] data = new byte[70000]; new Random(1).nextBytes(data);
        File local = tmp.newFile(), back = tmp.newFile();
        Files.write(local.toPath(), data);
        int[] percent = {0};
        adb.push(local, "/data/local/tmp/blob", (p, m) -> percent[0] = p);
        assertEquals(100, percent[0]);
        adb.pull("/data/local/tmp/blob", back, null);
        assertArrayEquals(data, Files.readAllBytes(back.toPath()));
        // A missing file makes the device answer a FAIL record, and pull must turn that into an
        // IOException.
        assertThrows(IOException.class, () -> adb.pull("/data/local/tmp/missing", back, null));
        // The device answers FAIL where it cannot write, here under a file.
        assertThrows(IOException.class, () -> adb.push(local, "/system/build.prop/x", null));
    }

    @Test public void installThenAppsListsNameAndPath() throws IOException {
        int[] percent = {0};
        // The reply must contain Success, and the next assertion requires that no file is left at
        // the temporary install path.
        assertTrue(adb.install(apk(PKG), (p, m) -> percent[0] = p).contains("Success"));
        assertEquals(100, percent[0]);
        assertFalse(Files.exists(root.resolve("data/local/tmp/_screenadb_install.apk")));
        // The device lists each package as package:PATH=NAME, and apps() must return the name
        // first and the path second.
        List<String[]> apps = adb.apps();
        assertEquals(1, apps.size());
        assertArrayEquals(new String[]{PKG, "/data/app/" + PKG + "/base.apk"}, apps.get(0));
    }

    @Test public void uninstallRemovesTheApp() throws IOException {
        adb.install(apk(PKG), null);
        // Uninstalling deletes base.apk and its folder, which leaves /data/app empty, so pm list
        // answers a lone newline and apps() must read that as no apps.
        assertTrue(adb.uninstall(PKG).contains("Success"));
        assertTrue(adb.apps().isEmpty());
    }

    @Test public void launchReachesMonkey() throws IOException {
        adb.install(apk(PKG), null);
        // The device answers this only when the third word of the monkey command names an
        // installed package, so the test checks the command launch sends as well as the trimmed
        // reply.
        assertEquals("Events injected: 1", adb.launch(PKG));
    }

    @Test public void deviceInfoReadsPropsAndScreenSize() throws IOException {
        assertEquals(Arrays.asList("ro.product.brand=Acme", "ro.product.model=TV-1", "ro.build.version.release=12",
                "ro.build.version.sdk=31", "ro.serialno=SN42", "resolution=1920x1080"), adb.deviceInfo());
    }

    @Test public void backupPullsTheInstalledApkInsideDestDir() throws IOException {
        File apk = apk(PKG), dir = tmp.newFolder("backup");
        adb.install(apk, null);
        // An empty path makes backup find the installed file by itself. install copied the zip
        // unchanged, so the pulled bytes must equal the local apk.
        File out = adb.backup(PKG, "", dir, null);
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(out.toPath()));
        // A package name of ../x would put the file outside dir, and backup must refuse it even
        // when the remote path is valid.
        assertThrows(IOException.class, () -> adb.backup("../x", "/data/app/" + PKG + "/base.apk", dir, null));
    }

    @Test public void screenshotIsAPngOfTheScreen() throws IOException {
        // The device's screencap is a blank image, so only its size is checked.
        BufferedImage png = ImageIO.read(new ByteArrayInputStream(adb.screenshot()));
        assertEquals(1920, png.getWidth());
        assertEquals(1080, png.getHeight());
    }

    @Test public void rebootDropsTheConnectionAndTheDeviceComesBack() throws IOException {
        // On shell:reboot the device drops the connection but keeps listening, so the old client
        // fails while a new connection works at once.
        adb.reboot();
        assertThrows(IOException.class, () -> adb.shell("echo up", 5000));
        try (AdbClient again = connected()) { assertEquals("up", again.shell("echo up", 5000)); }
    }

    @Test public void closeMarksTheClientClosed() {
        adb.close();
        assertTrue(adb.isClosed());
    }
}
