/*
 * End-to-end tests of client features against the example servers, which start once before the
 * tests. They cover asynchronous calls with poll and cancel, a typed ServiceProxy whose parameter
 * indexes differ from the server's, test mode that opens no connection, and serializing and
 * restoring an application into the same session. They also check the wire trace files and the
 * effect of the character set. The last two run main in a child JVM and read the bytes it traced.
 */
package example;

import static org.junit.jupiter.api.Assertions.*;

import com.draleza.cfa.ApplicationProxy;
import com.draleza.cfa.CFAException;
import com.draleza.cfa.GenericApplication;
import com.draleza.cfa.GenericService;
import com.draleza.cfa.ServiceProxy;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Asynchronous calls, typed proxies, test mode, detach and restore, wire trace and character set. */
class ClientFeaturesTest {

    @BeforeAll
    static void servers() throws Exception {
        // Servers.start returns at once after its first call, so both test classes share one pair
        // of servers.
        Servers.start();
    }

    @Test
    void asynchronousCallAndCancel() throws Exception {
        GenericApplication app = new GenericApplication();
        app.connect("localhost", 7000);
        GenericService add = app.getService("Add");
        add.setInParam("a", 4);
        add.setInParam("b", 5);
        add.executeAsync();
        // Spin until the asynchronous Add ends; its outputs can be read only after poll returns
        // false.
        while (add.poll())
            Thread.sleep(5);
        assertEquals(9, add.getOutParam("sum"));

        add.executeAsync();
        add.cancel();
        // After cancel the call has no result, and poll says so by throwing instead of returning
        // false.
        assertThrows(CFAException.class, add::poll, "a cancelled call has no result");
        // A synchronous execute after a cancel still works, and the inputs set earlier are kept,
        // so 4 + 5 gives 9 again.
        add.execute();
        assertEquals(9, add.getOutParam("sum"));
        app.disconnect();
    }

    /** Declared as a caller writes it, with the parameters in another order than the server's. */
    static class AddProxy extends ServiceProxy {
        /**
         * The indexes here are the proxy's own: b is 0 and a is 1, the reverse of the server's
         * order. The test below passes only if the values reach the server's parameters by name.
         */
        protected void init() throws Exception {
            service.init("Add", 2, 2, 0);
            service.initInParameter(0, "b", NUMBER, 9, 0);
            service.initInParameter(1, "a", NUMBER, 9, 0);
            service.initOutParameter(0, "calls", NUMBER, 9, 0);
            service.initOutParameter(1, "sum", NUMBER, 9, 0);
        }

        void setA(int a) {
            // Input index 1 in this proxy is a.
            service.setInputInt(1, a);
        }

        void setB(int b) {
            service.setInputInt(0, b);
        }

        int getSum() {
            // Output index 1 in this proxy is sum.
            return service.getOutputInt(1);
        }

        public void execute() throws Exception {
            service.execute();
        }

        public void executeAsync() throws Exception {
            service.executeAsync();
        }

        public boolean poll() throws CFAException {
            return service.poll();
        }
    }

    @Test
    void typedProxyMatchesParametersByName() throws Exception {
        ApplicationProxy app = new ApplicationProxy();
        app.connect("localhost", 7000);
        AddProxy add = new AddProxy();
        app.register(add);
        add.setA(100);
        add.setB(1);
        add.execute();
        assertEquals(101, add.getSum());
        app.remove(add);
        // remove leaves the proxy without a service, so its next call dereferences null.
        assertThrows(NullPointerException.class, add::execute, "a removed proxy has no service");
        app.disconnect();
    }

    @Test
    void testModeConnectsNowhereAndDoesNothing() throws Exception {
        ApplicationProxy app = new ApplicationProxy();
        // The third argument turns on test mode, so the unknown host and port 1 are never
        // contacted.
        app.connect("no.such.host", 1, true);
        AddProxy add = new AddProxy();
        app.register(add);
        assertTrue(add.isTest());
        // In test mode fetch has no rows to give, and cancel, remove and disconnect return without
        // error.
        assertFalse(add.fetch());
        add.cancel();
        app.remove(add);
        app.disconnect();

        GenericApplication generic = new GenericApplication();
        generic.setTest(true);
        generic.connect("no.such.host", 1);
        // Even an unconnected Socket is accepted in test mode, because nothing is sent over it.
        generic.connect(new Socket());
        assertNull(generic.getServiceNames());
        generic.getService("Add").cancel();
    }

    @Test
    void detachedApplicationIsRestoredToItsSession() throws Exception {
        GenericApplication app = new GenericApplication();
        app.connect("localhost", 7000);
        GenericService add = app.getService("Add");
        add.setInParam("a", 1);
        add.setInParam("b", 1);
        add.execute();
        // The first call in a new session brings the context counter to 1.
        assertEquals(1, add.getOutParam("calls"));

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        new ObjectOutputStream(saved).writeObject(app);
        // Reading the object back connects it again, and the calls count of 2 proves the server
        // kept the session's context.
        GenericApplication restored = (GenericApplication) new ObjectInputStream(
            new ByteArrayInputStream(saved.toByteArray())).readObject();
        assertArrayEquals(app.getServiceNames(), restored.getServiceNames());
        add = restored.getService("Add");
        add.setInParam("a", 1);
        add.setInParam("b", 2);
        add.execute();
        assertEquals(3, add.getOutParam("sum"));
        assertEquals(2, add.getOutParam("calls"), "the same session, with its context");
        restored.disconnect();
    }

    /** Run in a child JVM in a scratch folder: connect with the wire trace on, run Check, disconnect. */
    public static void main(String[] args) throws Exception {
        // The argument "-" leaves the default character set in place, while any other argument
        // names the set to use.
        if (!args[0].equals("-"))
            ApplicationProxy.setCharsetName(args[0]);
        GenericApplication app = new GenericApplication();
        app.setLogging(true);
        app.connect("localhost", 7000);
        GenericService check = app.getService("Check");
        // The character é is not a digit, so Check answers with an error. The test needs only the
        // traced bytes, so the exception is swallowed.
        check.setInParam("code", "\u00e9");
        try {
            check.execute();
        } catch (CFAException expected) {
        }
        app.disconnect();
    }

    /** The bytes that one run of main put in the given trace file. */
    private static String wire(String charset, String file) throws Exception {
        File dir = Files.createTempDirectory("wire").toFile();
        // Exit code 0 means main ran through with no uncaught exception.
        assertEquals(0, Servers.java(dir, ClientFeaturesTest.class.getName(), charset).waitFor());
        // ISO-8859-1 maps each byte to one char, so the file's raw bytes can be matched as a
        // string.
        return Files.readString(new File(dir, file).toPath(), StandardCharsets.ISO_8859_1);
    }

    @Test
    void wireTraceHoldsConnectAndItsReply() throws Exception {
        // Fields on the wire end in NUL, so the request begins with connect and then the host
        // name.
        assertTrue(wire("-", "net.out").contains("connect\0localhost\0"));
        assertTrue(wire("-", "net.in").contains("Calc.Add;Check;List\0"));
    }

    @Test
    void charsetDecidesTheBytesOnTheWire() throws Exception {
        assertTrue(wire("ISO-8859-1", "net.out").contains("\0\u00e9\0"));
        // In UTF-8, é is the two bytes C3 A9, which read back as ISO-8859-1 are the two chars
        // given here. In ISO-8859-1 it is the single byte E9.
        assertTrue(wire("UTF-8", "net.out").contains("\0\u00c3\u00a9\0"));
    }
}
