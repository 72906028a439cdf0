// Part of the Dart-side console's stand-in for the device: it plays the Android system's service
// manager, which Robolectric doesn't. A service the app starts or binds is created (onCreate) and
// started (onStartCommand) or bound (the app's ServiceConnection gets the service's own onBind
// binder, posted as the system does); it is destroyed once it is neither started nor bound.
package host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ServiceHost extends ShadowContextImpl {
    private static final Map<ComponentName, ServiceController<? extends Service>> running = new HashMap<>();
    private static final Set<ComponentName> started = new HashSet<>();
    private static final Map<ServiceConnection, ComponentName> bindings = new HashMap<>();
    static Consumer<String> reporter = line -> { };

    @Implementation
    protected ComponentName startService(Intent intent) {
        ComponentName name = intent.getComponent();
        ServiceController<? extends Service> controller = running(name, intent);
        started.add(name);
        // The start id passed is the number of distinct started services and onStartCommand runs
        // at once inside this call, whereas Android numbers each start request and posts the call
        // to the main thread.
        controller.startCommand(0, started.size());
        return name;
    }

    @Implementation
    protected boolean stopService(Intent intent) {
        ComponentName name = intent.getComponent();
        boolean wasStarted = started.remove(name);
        destroyIfUnused(name);
        return wasStarted;
    }

    @Implementation
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        ComponentName name = intent.getComponent();
        // The flags are ignored, so any bind creates the service, where Android creates it only
        // with BIND_AUTO_CREATE; onBind also runs on every bind, where Android calls it once and
        // reuses that binder.
        IBinder binder = running(name, intent).get().onBind(intent);
        bindings.put(connection, name);
        new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(name, binder));
        return true;
    }

    @Implementation
    protected void unbindService(ServiceConnection connection) {
        ComponentName name = bindings.remove(connection);
        if (name == null) {
            throw new IllegalArgumentException("Service not registered: " + connection);
        }
        destroyIfUnused(name);
    }

    private static ServiceController<? extends Service> running(ComponentName name, Intent intent) {
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(
                        Class.forName(name.getClassName()).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("No such service " + name, e);
            }
            running.put(name, controller);
            reporter.accept("service created " + name.getShortClassName());
        }
        return controller;
    }

    private static void destroyIfUnused(ComponentName name) {
        if (started.contains(name) || bindings.containsValue(name) || !running.containsKey(name)) {
            return;
        }
        running.remove(name).destroy();
        reporter.accept("service destroyed " + name.getShortClassName());
    }

    /** The running instance of a service class, or null. */
    public static <T extends Service> T find(Class<T> type) {
        for (ServiceController<? extends Service> controller : running.values()) {
            if (type.isInstance(controller.get())) {
                return type.cast(controller.get());
            }
        }
        return null;
    }

    /** The device shuts down: every running service is destroyed. */
    static void shutDown() {
        started.clear();
        bindings.clear();
        for (ComponentName name : new ArrayList<>(running.keySet())) {
            destroyIfUnused(name);
        }
    }

    static List<ComponentName> runningServices() {
        return new ArrayList<>(running.keySet());
    }
}
