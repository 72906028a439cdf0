// Part of the Dart-side console's stand-in for the phone: (to be written).
package host;

import java.util.Map;

class PhoneNfc implements Device {

    @Override
    public void setUp(DartSide dart) {
    }

    @Override
    public void commands(Map<String, Command> table) {
    }
}
