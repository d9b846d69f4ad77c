/*
 * Runs ComponentServer with example.Orders in a child JVM, loading the native library from the
 * stubs build. The test writes request lines to its standard input and checks the text it prints,
 * and optionally a debug trace file. It covers the outputs, rows and context of a good request, an
 * unknown service, and a line too long for the native side, after which the loop stops.
 */
package example;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

/** ComponentServer hosting example.Orders through the native bridge stand-in, in a child JVM. */
class ComponentServerTest {

    /**
     * Each call starts a new server, writes the whole input, closes standard input and returns
     * everything printed. A nonzero exit fails with that output as the message.
     */
    private static String run(String input, String... extra) throws Exception {
        // A locale whose decimal separator is a comma: numbers still go out with a point.
        String[] args = {"-Djava.library.path=" + new File("../stubs/tcajni/target").getAbsolutePath(),
            "-Duser.language=de", "-Duser.country=DE",
            "com.draleza.cfa.component.ComponentServer", "example.Orders"};
        String[] all = new String[args.length + extra.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(extra, 0, all, args.length, extra.length);
        // Redirecting output to PIPE replaces the log file that javaCommand set, so this process
        // can read the output; standard error stays merged into it.
        Process p = Servers.javaCommand(new File("."), all).redirectOutput(ProcessBuilder.Redirect.PIPE).start();
        try (OutputStream in = p.getOutputStream()) {
            // Closing the stream once the input is written lets the server see end of input, so
            // the child can exit.
            in.write(input.getBytes());
        }
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    @Test
    void serviceReturnsOutputsRowsAndContext() throws Exception {
        String out = run("Quote|widget|3|2.50|20240131|1#4\n");
        // Quantity 3 × 2.50 gives 7.5. Express 1 gives delivery one day after the order date. The
        // context goes in as 4 after the # and comes back as 5 after executeQuote adds one. Three
        // rows follow, one per unit.
        assertTrue(out.contains("outputs: 7.5|20240201|1\ncontext: 5\n"
            + "row: 1|widget\nrow: 2|widget\nrow: 3|widget\nend of results\n"), out);
    }

    @Test
    void unknownServiceOverlongLineAndDebugTrace() throws Exception {
        File trace = File.createTempFile("trace", ".log");
        // Four requests: an unknown service, a good non-express order, a 9000-char line and one
        // more that must never be reached.
        String out = run("Nope|x\nQuote|bolt|1|0.10|20240228|0#0\nQuote|" + "x".repeat(9000) + "\nQuote|never\n",
            "debug", trace.getPath());
        assertTrue(out.contains("Couldn't find service definition [Nope]"), out);
        // The unknown service only prints a message, so the loop goes on to the next request.
        // Without express the delivery is five days after the order date.
        assertTrue(out.contains("outputs: 0.1|20240304|0\n"), "the loop goes on: " + out);
        assertTrue(out.contains("Native error in nextService, error code 2"), out);
        String traced = Files.readString(trace.toPath());
        assertTrue(traced.contains("request: Nope|x\nrequest: Quote|bolt|1|0.10|20240228|0#0\noutputs: 0.1|20240304|0\n"),
            traced);
        assertFalse(traced.contains("never"), "the loop ended at the native error");
    }
}
