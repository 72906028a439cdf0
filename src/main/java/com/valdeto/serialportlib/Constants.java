/*
 * Holds shared fixed settings for the serial-port library: the fingerprint slot number limits, the
 * baud rates and device paths for the fingerprint and RFID serial ports, and the sysfs
 * power-enable node paths with the "1"/"0" strings used to switch IO on or off.
 */
package com.valdeto.serialportlib;

public class Constants {

    public static final int SERVER_OPERATER_FINGERPRINT_NUM_MAX = 499;

    //管理员
    public static final int SERVER_ADMINISTRATOR_FINGERPRINT_NUM_MIN = 0;
    public static final int SERVER_ADMINISTRATOR_FINGERPRINT_NUM_MAX = 14;

    public static final int BAUDRATE_RFID = 38400;
    public static final int BAUDRATE_FINGER_PRINT = 115200;

    public static final String SERIAL_PORT_FINGER_PRINT = "/dev/ttyHSL0";
    public static final String SERIAL_PORT_RFID = "/dev/ttyHSL1";

    public static final String ENNALBE_IO = "1";
    public static final String DISABLE_IO = "0";

    public static final String NODE_FP = "/sys/devices/soc.0/slm753_dev.70/fp_pwer_en";
    public static final String NODE_RFID = "/sys/devices/soc.0/slm753_dev.70/rfid_pwr_en";

}
