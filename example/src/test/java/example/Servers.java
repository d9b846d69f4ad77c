/*
 * Test helpers shared by the example tests. start launches TCARemoteServer as a child JVM and
 * TcsServer on a daemon thread in this JVM, each time waiting until its port accepts connections.
 * java and javaCommand build child JVMs with this JVM's runtime and classpath. frame and readFrame
 * write and read the length-prefixed, NUL-separated messages used by the raw-socket tests.
 */
package example;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import tcsstub.TcsServer;

/** Starts the example's servers once for all tests, and speaks the framing for raw clients. */
final class Servers {
    /**
     * Null until the first start, and afterwards the child TCARemoteServer, which is destroyed
     * when this JVM shuts down.
     */
    private static Process remote;

    /**
     * Synchronized and guarded by remote, so test classes that each call start share one set of
     * servers.
     */
    static synchronized void start() throws Exception {
        if (remote != null)
            return;
        remote = java(new File("."), "com.draleza.remote.TCARemoteServer");
        Runtime.getRuntime().addShutdownHook(new Thread(remote::destroy));
        // The TCS server starts only after 8989 answers, and start returns only after 7000 answers
        // too.
        waitFor(8989);
        Thread tcs = new Thread(() -> {
            try {
                TcsServer.main(new String[] {"tcs.properties"});
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        tcs.setDaemon(true);
        tcs.start();
        waitFor(7000);
    }

    /** A child JVM on the test classpath, its output in target/. */
    static Process java(File dir, String... args) throws IOException {
        return javaCommand(dir, args).start();
    }

    /**
     * The child uses the same java binary and classpath and UTF-8 as its default encoding.
     * Standard error is merged into standard output, which goes to a file named by System.nanoTime
     * under target, opened relative to this JVM's working folder and not to dir.
     */
    static ProcessBuilder javaCommand(File dir, String... args) {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
            "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path")));
        cmd.addAll(List.of(args));
        return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
            .redirectOutput(new File("target", "child-" + System.nanoTime() + ".log"));
    }

    static void waitFor(int port) throws InterruptedException {
        // Up to 100 tries 200 ms apart, about 20 seconds, before giving up with
        // IllegalStateException.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("localhost", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(200);
            }
        }
        throw new IllegalStateException("nothing listens on " + port);
    }

    /**
     * Each field is written as its bytes followed by NUL. The header is "0", the body length in
     * four decimal digits, and NUL. For example frame("9") has the body "9\0" of 2 bytes, so the
     * header is "00002\0".
     */
    static byte[] frame(String... fields) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String f : fields) {
            body.writeBytes(f.getBytes());
            body.write(0);
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.writeBytes(String.format("0%04d", body.size()).getBytes());
        all.write(0);
        body.writeTo(all);
        return all.toByteArray();
    }

    /**
     * Reads the 6-byte header and takes the body length from its chars 1 to 4. Splitting with
     * limit -1 keeps the empty string after the final NUL, so frame("5","42") reads back as 5, 42
     * and "".
     */
    static List<String> readFrame(InputStream in) throws IOException {
        byte[] head = new byte[6];
        new DataInputStream(in).readFully(head);
        byte[] body = new byte[Integer.parseInt(new String(head, 1, 4))];
        new DataInputStream(in).readFully(body);
        return List.of(new String(body).split("\0", -1));
    }
}
