/*
 * The caller's part: connect to a device, print what deviceInfo() and apps() give, and close.
 * Run after the build: java -cp target/classes example/Example.java HOST PORT
 */
import com.valtatia.screenadb.AdbClient;

public class Example {
    public static void main(String[] args) throws Exception {
        try (AdbClient adb = new AdbClient(args[0], Integer.parseInt(args[1]))) {
            // The first connect to a TV waits for its user to allow this computer.
            adb.connect(30000);
            for (String line : adb.deviceInfo()) System.out.println(line);
            for (String[] app : adb.apps()) System.out.println(app[0] + " " + app[1]);
        }
    }
}
