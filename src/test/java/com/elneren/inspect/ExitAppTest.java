/*
 * Runs the app's console host in a separate JVM, because EXIT_APP ends the whole process and would
 * otherwise end the test runner too. Commands go in on standard input. The test waits for the
 * process to end on its own, then reads its merged output.
 */
package com.elneren.inspect;

import org.junit.Test;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** EXIT_APP ends the process the app runs in (the console's), after stopping the location service. */
public class ExitAppTest {

    @Test
    public void exitAppEndsTheConsolesProcess() throws Exception {
        File base = new File(System.getProperty("basedir", "."));
        // The class path is the compiled test and main classes first, then the dependency list
        // stored in target/classpath.txt, joined with the Unix ':' separator.
        String classpath = "target/test-classes:target/classes:"
                + new String(Files.readAllBytes(new File(base, "target/classpath.txt").toPath()), StandardCharsets.UTF_8).trim();
        File output = File.createTempFile("exit-app", ".txt");
        output.deleteOnExit();
        Process console = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-opens=java.base/java.io=ALL-UNNAMED", "-Djava.library.path=target/native",
                "-Drobolectric.usePreinstrumentedJars=false",
                "-cp", classpath, "host.DartConsole")
                .directory(base).redirectErrorStream(true).redirectOutput(output).start();
        try {
            // standard input stays open: only the app can end the process
            OutputStream input = console.getOutputStream();
            input.write(("prefs flutter.highSetting {\"autoPositionInterval\":2}\n"
                    + "call com.elneren.inspect/main_channel START_LOCATION\n"
                    + "call com.elneren.inspect/main_channel EXIT_APP\n").getBytes(StandardCharsets.UTF_8));
            input.flush();
            // Fails if the process is still alive after 180 seconds; the finally block then kills
            // it.
            assertTrue("still running", console.waitFor(180, TimeUnit.SECONDS));
            String lines = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
            assertEquals(lines, 0, console.exitValue());
            int created = lines.indexOf("service created .services.MyLocationService");
            // The location service must be created and later destroyed, so EXIT_APP stopped it
            // before the process ended. The output is passed as the assertion message to show what
            // happened.
            assertTrue(lines, created > 0 && lines.indexOf("service destroyed .services.MyLocationService") > created);
            assertFalse(lines, lines.contains("bye"));
        } finally {
            console.destroyForcibly();
        }
    }
}
