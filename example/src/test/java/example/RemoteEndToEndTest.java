/*
 * End-to-end tests of the client library against the example's remote server and TCS server, plus
 * one raw-socket test that speaks the framing directly to TCARemoteServer. The shared servers
 * start once before the tests. The tests check connecting and the licence error, execute by name
 * and by index, server errors, messages longer than 9999 bytes, result rows spread over several
 * blocks, and fetch running alongside execute. They also check the context and lock flags in
 * replies and shutdown through StopServer.
 */
package example;

import static org.junit.jupiter.api.Assertions.*;

import com.draleza.cfa.CFAException;
import com.draleza.cfa.GenericApplication;
import com.draleza.cfa.GenericService;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The client library, the TCS server stand-in and TCARemoteServer, joined as the example runs them. */
class RemoteEndToEndTest {

    @BeforeAll
    static void servers() throws Exception {
        Servers.start();
    }

    @Test
    void connectListsServicesAndLicenceErrorFailsIt() throws Exception {
        GenericApplication app = new GenericApplication();
        app.connect("localhost", 7000);
        // The service names come back sorted as listed here, without the component prefix.
        assertArrayEquals(new String[] {"Add", "Check", "List"}, app.getServiceNames());
        app.disconnect();
        assertThrows(CFAException.class, () -> app.getService("Add"), "disconnected");
        app.connect("localhost", 7000);
        // Both disconnect and disconnectImmediate leave the application unable to give out
        // services until it connects again.
        app.disconnectImmediate();
        assertThrows(CFAException.class, () -> app.getService("Add"), "closed");

        // Port 0 makes the system pick a free port for a one-shot server that replies to connect
        // with a licence error.
        try (ServerSocket server = new ServerSocket(0)) {
            Thread responder = new Thread(() -> {
                try (Socket s = server.accept()) {
                    assertEquals("connect", Servers.readFrame(s.getInputStream()).get(0));
                    s.getOutputStream().write(Servers.frame("1", "Calc.Add", "Licence expired"));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            responder.start();
            GenericApplication refused = new GenericApplication();
            CFAException e = assertThrows(CFAException.class,
                () -> refused.connect(new Socket("localhost", server.getLocalPort())));
            assertTrue(e.getMessage().endsWith("License Error: Licence expired"), e.getMessage());
            // join waits for the responder thread, but an exception in it only ends that thread
            // and does not fail the test here.
            responder.join();
        }
    }

    @Test
    void executeByNameAndIndexAndServerErrorComesBack() throws Exception {
        GenericApplication app = new GenericApplication();
        app.connect("localhost", 7000);
        GenericService add = app.getService("Add");
        // Upper-case A still matches the input a, because names are matched without regard to
        // case.
        add.setInParam("A", 20);
        add.setInParam(1, 22);
        add.execute();
        assertEquals(42, add.getOutParam("sum"));
        // Output index 1 is calls, which reads 1 on the first call of this session.
        assertEquals(1, add.getOutParam(1));
        add.execute();
        assertEquals(2, add.getOutParam("calls"), "the context went round");

        GenericService check = app.getService("Check");
        check.setInParam("code", "12x");
        CFAException e = assertThrows(CFAException.class, check::execute);
        assertEquals("Bad code: 12x", e.getMessage());
        String longCode = "x".repeat(10000);
        check.setInParam("code", longCode);
        e = assertTimeoutPreemptively(Duration.ofSeconds(30),
            () -> assertThrows(CFAException.class, check::execute), "over 9999 bytes each way");
        assertEquals("Bad code: " + longCode, e.getMessage());
        check.setInParam("code", "12");
        check.execute();
        assertEquals(Boolean.TRUE, check.getOutParam("ok"));
        app.disconnect();
    }

    @Test
    void rowsSpanSeveralBlocks() throws Exception {
        GenericApplication app = new GenericApplication();
        app.connect("localhost", 7000);
        GenericService list = app.getService("List");
        list.setInParam("count", 250);
        list.execute();
        int n = 0;
        // 250 rows come in more than one block, and fetch must cross each block boundary without
        // losing or repeating a row.
        while (list.fetch()) {
            n++;
            assertEquals(n, list.getRsetParam("n"));
            assertEquals("row number " + n + " of the example list", list.getRsetParam(1));
        }
        assertEquals(250, n);
        app.disconnect();
    }

    @Test
    void rowsAreFetchedWhileAnotherServiceRuns() throws Exception {
        GenericApplication app = new GenericApplication();
        app.connect("localhost", 7000);
        // Two services on the same connection: rows holds 2000 pending rows while other executes
        // 20 times from another thread.
        GenericService rows = app.getService("List"), other = app.getService("List");
        rows.setInParam("count", 2000);
        rows.execute();
        other.setInParam("count", 1);
        FutureTask<Void> others = new FutureTask<>(() -> {
            for (int i = 0; i < 20; i++)
                other.execute();
            return null;
        });
        Thread t = new Thread(others);
        // A daemon thread keeps the JVM from staying alive if the background calls hang.
        t.setDaemon(true);
        t.start();
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            int n = 0;
            while (rows.fetch())
                assertEquals(++n, rows.getRsetParam("n"));
            assertEquals(2000, n);
            // get rethrows any failure from the background executes, so those are checked as well.
            others.get();
        }, "no deadlock between execute and fetch");
        app.disconnect();
    }

    @Test
    void remoteServerSendsContextBackAndLockFlags() throws Exception {
        // Port 8989 is the TCARemoteServer that Servers.start launched, and the read timeout stops
        // a missing reply from blocking for ever.
        try (Socket s = new Socket("localhost", 8989)) {
            s.setSoTimeout(10000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] hello = Servers.frame("1", "", "1;calls;2;9;0", "0");
            // The first 3 bytes and the rest are sent apart with a pause, so the server must cope
            // with a header that arrives in pieces.
            out.write(hello, 0, 3);
            Thread.sleep(100); // the header comes in two pieces
            out.write(hello, 3, hello.length - 3);
            assertEquals("1", Servers.readFrame(in).get(0));
            out.write(Servers.frame("2", "7", "Add", "2;a;2;9;0;b;2;9;0", "2;sum;2;9;0;calls;2;9;0", "0", "4", "5"));
            out.write(Servers.frame("5", "41"));
            List<String> reply = Servers.readFrame(in);
            // The expected reply is the one the assertion message names: end of exec, the lock and
            // unlock flags, then the outputs. The last empty field follows the final NUL.
            assertEquals(List.of("2", "6", "9", "42", ""), reply, "end of exec, lock and unlock flags, outputs");
            assertEquals(List.of("5", "42", ""), Servers.readFrame(in));
            // A malformed parameter definition makes Add fail, and that error reply still carries
            // the flags from the Add before it.
            out.write(Servers.frame("2", "7", "Add", "x", "5"));
            out.write(Servers.frame("5", "42"));
            assertEquals(List.of("8", "6"), Servers.readFrame(in).subList(0, 2), "an error reply carries the flags too");
            // Check takes no lock, so its reply has both flags back at 0.
            out.write(Servers.frame("2", "7", "Check", "1;code;1;10;0", "1;ok;4;1;0", "0", "12"));
            out.write(Servers.frame("5", "43"));
            assertEquals(List.of("2", "0", "1", ""), Servers.readFrame(in), "and clears them");
            out.write(Servers.frame("9"));
        }
    }

    @Test
    void stopServerEndsTheServer() throws Exception {
        File dir = Files.createTempDirectory("remote").toFile();
        // A folder of its own, with a properties file naming Calc and port 8990, keeps this server
        // apart from the shared one on 8989.
        Files.writeString(new File(dir, "tcaserver.properties").toPath(), "remote.component=example.Calc\nremote.port=8990\n");
        Process server = Servers.java(dir, "com.draleza.remote.TCARemoteServer");
        try {
            Servers.waitFor(8990);
            // StopServer runs in the same folder as the server and must exit with 0, after which
            // the server must exit within 30 seconds.
            assertEquals(0, Servers.java(dir, "com.draleza.remote.StopServer").waitFor());
            assertTrue(server.waitFor(30, TimeUnit.SECONDS), "the server exits");
        } finally {
            // destroy in finally ends the child even when a wait or assertion fails.
            server.destroy();
        }
    }
}
