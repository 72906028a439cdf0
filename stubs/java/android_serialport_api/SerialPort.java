// Stand-in for android_serialport_api.SerialPort (the serial-port library of the SDK < 24 managers,
// not served): a port on the device file, read and written as a file; the line keeps the settings
// the device already has.
package android_serialport_api;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class SerialPort {
    private final RandomAccessFile file;
    private final FileInputStream inputStream;
    private final FileOutputStream outputStream;

    /**
     * Baudrate and flags are ignored; the library sets them on the line natively.
     */
    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        if (!device.canRead() || !device.canWrite()) {
            throw new SecurityException("No read/write access to " + device);
        }
        file = new RandomAccessFile(device, "rw");
        FileDescriptor fd = file.getFD();
        inputStream = new FileInputStream(fd);
        outputStream = new FileOutputStream(fd);
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void close() {
        try {
            file.close();
        } catch (IOException ignored) {
        }
    }
}
