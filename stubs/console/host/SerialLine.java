// Part of the Dart-side console's stand-in for the phone: the wiring of one of its serial lines (a
// UART) to the module on the other end: a pseudo-terminal pair made with Debian's socat, the app's
// end linked at the UART's device path, the module's end read and written here.
package host;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

final class SerialLine implements Closeable {
    private final Path appEnd;
    private final Path dir;
    private final Process socat;
    private InputStream in;
    private FileOutputStream out;

    /** Lays the line; what the app sends arrives at the module as it is read. */
    SerialLine(String appEnd, Consumer<byte[]> module) throws IOException, InterruptedException {
        this.appEnd = Paths.get(appEnd);
        Files.deleteIfExists(this.appEnd);
        dir = Files.createTempDirectory("serial");
        Path moduleEnd = dir.resolve("module");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + appEnd, "pty,raw,echo=0,link=" + moduleEnd)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; !Files.exists(this.appEnd) || !Files.exists(moduleEnd); i++) {
            if (i == 500 || !socat.isAlive()) {
                close();
                throw new IOException("socat made no serial line at " + appEnd);
            }
            Thread.sleep(10);
        }
        in = new FileInputStream(moduleEnd.toFile());
        out = new FileOutputStream(moduleEnd.toFile());
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    module.accept(Arrays.copyOf(buffer, n));
                }
            } catch (IOException hungUp) {
                // the line is down
            }
        }, "serial line " + appEnd);
        reader.setDaemon(true);
        reader.start();
    }

    /** The module sends; nothing arrives once the line is down. */
    synchronized void write(byte[] bytes) {
        try {
            out.write(bytes);
        } catch (IOException lineDown) {
            // as on a cut wire
        }
    }

    @Override
    public void close() throws IOException {
        socat.destroy();
        try {
            socat.waitFor(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (out != null) {
            in.close();
            out.close();
        }
        Files.deleteIfExists(appEnd);
        Files.deleteIfExists(dir.resolve("module"));
        Files.deleteIfExists(dir);
    }
}
