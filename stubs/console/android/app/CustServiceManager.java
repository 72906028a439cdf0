// Stand-in for the vendor ROM's power service "custservice" (android.app.CustServiceManager, not
// in the SDK): it switches the phone's modules on and off through their driver nodes under
// /sys/devices/platform/cust_driver. Here each node keeps the value last written (0 until then).
// The fingerprint module's stand-in registers it as the application context's system service.
package android.app;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CustServiceManager {
    private final Map<String, Integer> nodes = new ConcurrentHashMap<>();

    public void writeSysFileStatusInt(String path, int value) {
        nodes.put(path, value);
    }

    public int readSysFileStatusInt(String path) {
        return nodes.getOrDefault(path, 0);
    }
}
