// Part of a plain stand-in for a Halo device, written from the app's own MQTT address and login
// (MQTTManager: ssl://broker.xively.com:8883, user name "Auth:JWT"): it starts the broker that the app
// and the device stand-in both talk to, Debian's mosquitto, with tools/mosquitto.conf and the cloud
// stand-in's test certificate, which the tests' JVM trusts (README "Devices over MQTT").
package standin.device;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

public final class Broker {

    /** The broker's port on 127.0.0.1 (the app's, MQTTManager.brokerPort). */
    public static final int PORT = 8883;

    /**
     * The broker is the JVM's (the port is); each Robolectric sandbox loads this class anew, so the
     * process is kept in the system properties.
     */
    private static final String PROCESS_PROPERTY = "standin.broker.process";

    private Broker() {
    }

    /**
     * Starts mosquitto once per JVM, unless something already serves the port, waits until it
     * listens, and stops it when the JVM ends.
     */
    public static synchronized void start() {
        Properties properties = System.getProperties();
        if (properties.get(PROCESS_PROPERTY) != null || listening()) {
            return;
        }
        File dir = new File(System.getProperty("standin.keystore", "target/standin/server.p12")).getAbsoluteFile()
                .getParentFile();
        File config = new File(dir, "mosquitto.conf");
        File log = new File(dir, "mosquitto.log");
        Process process;
        try {
            String text = new String(Files.readAllBytes(new File("tools/mosquitto.conf").toPath()),
                    StandardCharsets.UTF_8)
                    .replace("@USER@", System.getProperty("user.name"))
                    .replace("@CERTFILE@", new File(dir, "server-cert.pem").getPath())
                    .replace("@KEYFILE@", new File(dir, "server-key.pem").getPath());
            Files.write(config.toPath(), text.getBytes(StandardCharsets.UTF_8));
            process = new ProcessBuilder(command(), "-c", config.getPath()).redirectErrorStream(true)
                    .redirectOutput(log).start();
        } catch (IOException e) {
            throw new IllegalStateException("broker: cannot start mosquitto", e);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy, "broker stop"));
        properties.put(PROCESS_PROPERTY, process);
        boolean listening = false;
        for (int i = 0; i < 100 && process.isAlive() && !(listening = listening()); i++) {
            sleep(100);
        }
        if (!listening) {
            process.destroy();
            properties.remove(PROCESS_PROPERTY);
            throw new IllegalStateException("broker: mosquitto does not listen on " + PORT + ", see " + log);
        }
    }

    /** Debian puts mosquitto in /usr/sbin, which a user's PATH may lack. */
    private static String command() {
        String path = System.getenv("PATH") + File.pathSeparator + "/usr/sbin";
        for (String dir : path.split(File.pathSeparator)) {
            File file = new File(dir, "mosquitto");
            if (file.canExecute()) {
                return file.getPath();
            }
        }
        return "mosquitto";
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), PORT), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
