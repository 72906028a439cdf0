// Part of the Dart-side console's stand-in for the phone: one part of the device around the app
// (a radio, a sensor, a serial module...). It is set up before the app starts and may answer
// console commands.
package host;

import java.util.Map;

interface Device {

    interface Command {
        void run(DartSide dart, String args) throws Exception;
    }

    void setUp(DartSide dart) throws Exception;

    void commands(Map<String, Command> table);
}
