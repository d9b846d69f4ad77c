package com.draleza.cfa.rhqplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import tcsstub.TcsServer;

/** The plug-in in the RHQ plugin container (a child JVM), against the TCS server stand-in. */
class ContainerIT {

    @Test
    void discoversBrokerComponentsAndServicesAndReadsStatus() throws Exception {
        Thread tcs = new Thread(() -> {
            try {
                TcsServer.main(new String[] {"../example/tcs.properties"});
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        tcs.setDaemon(true);
        tcs.start();
        // Polls port 7080 every 200 ms and fails when the counter reaches 100, about 20 seconds
        // after the first attempt; the port must match the one in the example settings.
        for (int i = 0; ; i++)
            try (Socket s = new Socket("localhost", 7080)) {
                break;
            } catch (Exception e) {
                assertTrue(i < 100, "the stand-in serves its pages");
                Thread.sleep(200);
            }

        File run = new File("target/rhq-run");
        new File(run, "plugins").mkdirs();
        new File(run, "data").mkdirs();
        // Takes the first jar in target whose name starts with tca-rhq-plugin, so the plug-in must
        // be packaged before this test runs.
        File[] jar = new File("target").listFiles((d, n) -> n.startsWith("tca-rhq-plugin") && n.endsWith(".jar"));
        Files.copy(jar[0].toPath(), new File(run, "plugins/tca.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(new File(run, "commands.txt").toPath(),
            "disc s\ndisc i\nres\nfind r TCA*\nset res $r\na .\nm m requests\nquit\n");
        Process pc = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-Dcom.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize=true", "-cp", new File("target/container").getAbsolutePath() + "/*",
            "org.rhq.core.pc.StandaloneContainer", "commands.txt").directory(run).redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe; stderr
        // is merged into the same stream, so assertion messages show both.
        String out = new String(pc.getInputStream().readAllBytes());
        assertTrue(pc.waitFor(60, TimeUnit.SECONDS), out);

        assertTrue(out.contains("type={TCA}TCA Broker, key=localhost:7080"), out);
        assertTrue(out.contains("type={TCA}TCA Component, key=Calc"), out);
        for (String service : new String[] {"Add", "Check", "List"})
            assertTrue(out.contains("type={TCA}TCA Service, key=" + service + ", name=" + service + ", parent=Calc"), out);
        // The availability line carries a numeric id, possibly negative, between the parentheses.
        assertTrue(out.matches("(?s).*TCA Broker localhost:7080\\( -?\\d+ \\):UP.*"), out);
        assertTrue(out.matches("(?s).*MeasurementDataNumeric\\[name=requests, value=\\d+\\.0.*"), out);
    }
}
