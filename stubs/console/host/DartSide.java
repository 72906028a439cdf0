// Stand-in for the Flutter engine's Dart side (the Dart code of the app and the engine around it),
// driving the app's native side under Robolectric, the Android host. It launches the app as the
// launcher does (the enabled launcher entry, then the activity it opens), makes Dart's calls on the
// channels, creates platform views through their registered factories, writes the preferences the
// way Dart's shared_preferences does, and records every native push. It keeps the main looper
// running in step with real time, so timers, AsyncTasks and background threads behave as on a phone.
package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.elneren.inspect.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.view.FlutterView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

public final class DartSide implements FlutterView.DartSide {

    /** A message the native side sent to Dart: a method call, or an event of an EventChannel. */
    public static final class Push {
        public final String channel;
        public final String method;
        public final Object argument;

        Push(String channel, String method, Object argument) {
            this.channel = channel;
            this.method = method;
            this.argument = argument;
        }

        @Override
        public String toString() {
            return "push " + channel + " " + method + " " + Show.value(argument);
        }
    }

    /** A Dart call or message waiting for its answer. */
    public final class Pending {
        private volatile Object answer;
        private volatile boolean answered;

        void answer(Object value) {
            answer = value;
            answered = true;
        }

        public boolean answered() {
            return answered;
        }

        /** The answer: a MethodChannel.Answer for a method call, the reply for a message. */
        public Object await(long timeoutMillis) {
            pumpUntil(() -> answered, timeoutMillis);
            if (!answered) {
                throw new AssertionError("no answer within " + timeoutMillis + " ms");
            }
            return answer;
        }

        /** The success value of a method call. */
        public Object success(long timeoutMillis) {
            MethodChannel.Answer result = (MethodChannel.Answer) await(timeoutMillis);
            if (!"success".equals(result.kind)) {
                throw new AssertionError("answer was " + result);
            }
            return result.value;
        }
    }

    private final List<Device> phone = List.of(new PhoneNfc(), new GpsReceiver(), new BleSensor(),
            new FingerprintModule(), new RfidReader(), new CameraDevice());
    private final List<Push> pushes = new ArrayList<>();
    private final List<Closeable> devices = new ArrayList<>();
    private final List<PlatformView> views = new ArrayList<>();
    private Consumer<String> printer = line -> { };
    private ActivityController<? extends Activity> main;
    private long realNanos = System.nanoTime();

    private DartSide() {
    }

    /** Prepares the phone (before the app runs) without launching the app. */
    public static DartSide device() throws Exception {
        DartSide dart = new DartSide();
        // a new phone runs a new app process: utilcode must not keep the last one's app and preferences
        Utils.init(RuntimeEnvironment.getApplication());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(SPUtils.class, "SP_UTILS_MAP")).clear();
        FlutterView.attachDartSide(dart);
        ServiceHost.reporter = line -> dart.printer.accept(line);
        new File(Environment.getExternalStorageDirectory(), "Android").mkdirs();
        for (Device device : dart.phone) {
            device.setUp(dart);
        }
        return dart;
    }

    List<Device> phone() {
        return phone;
    }

    public void print(Consumer<String> printer) {
        this.printer = printer;
    }

    void show(String line) {
        printer.accept(line);
    }

    /** Something of the device that has to be shut down with it (a serial line, a peer). */
    public void own(Closeable device) {
        devices.add(device);
    }

    /** The user taps the app's icon: the enabled launcher entry starts and opens MainActivity. */
    public MainActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(launcher, 0);
        if (entries.isEmpty()) {
            throw new IllegalStateException("no enabled launcher entry");
        }
        launcher.setClassName(app, entries.get(0).activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity splash = Robolectric.buildActivity(activityClass(launcher), launcher).setup().get();
        show("launched " + launcher.getComponent().getShortClassName());
        Intent next = shadowOf(splash).getNextStartedActivity();
        main = Robolectric.buildActivity(activityClass(next), next).setup();
        show("started " + next.getComponent().getShortClassName());
        pump(0);
        return (MainActivity) main.get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public MainActivity activity() {
        return (MainActivity) main.get();
    }

    public ActivityController<? extends Activity> activityController() {
        return main;
    }

    private FlutterView view() {
        return activity().getFlutterView();
    }

    /** A Dart call on a MethodChannel. */
    public Pending call(String channel, String method, Object argument) {
        Pending pending = new Pending();
        dispatch(channel, new MethodCall(method, argument), reply -> {
            pending.answer(reply);
            show("answer " + channel + " " + method + ": " + reply);
        });
        return pending;
    }

    /** A Dart message on a BasicMessageChannel. */
    public Pending send(String channel, Object message) {
        Pending pending = new Pending();
        dispatch(channel, message, reply -> {
            pending.answer(reply);
            show("reply " + channel + ": " + Show.value(reply));
        });
        return pending;
    }

    /** Dart listens to an EventChannel. */
    public void listen(String channel) {
        dispatch(channel, new MethodCall("listen", null), reply -> show("listening " + channel));
    }

    private void dispatch(String channel, Object message, BinaryMessenger.BinaryReply reply) {
        if (!view().dispatchFromDart(channel, message, reply)) {
            show("no handler on " + channel);
        }
        pump(0);
    }

    /** Dart creates a platform view of that type. */
    public PlatformView createView(String viewType, int id, Object args) {
        PlatformView view = view().createPlatformView(viewType, id, args);
        views.add(view);
        show("view " + viewType + " " + id + " created");
        return view;
    }

    /** The platform views created so far. */
    List<PlatformView> views() {
        return views;
    }

    /** Dart's shared_preferences writes a value: whole numbers as long, booleans, other text. */
    public void prefs(String key, String value) {
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
                .getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit();
        // The key is stored as given, whereas Dart's shared_preferences prefixes every key with
        // "flutter." itself. A decimal number such as 1.5 falls through to putString here, while
        // the plugin stores doubles in its own encoded string form.
        if (value.matches("-?\\d+")) {
            editor.putLong(key, Long.parseLong(value));
        } else if (value.equals("true") || value.equals("false")) {
            editor.putBoolean(key, Boolean.parseBoolean(value));
        } else {
            editor.putString(key, value);
        }
        editor.commit();
    }

    @Override
    public void receive(String channel, Object message, BinaryMessenger.BinaryReply reply) {
        // The reply is never invoked. Real Dart answers every call from the native side, with
        // notImplemented when it has no handler, so here a native invokeMethod's Result callback
        // never runs.
        MethodCall call = (MethodCall) message;
        Push push = new Push(channel, call.method, call.arguments);
        synchronized (pushes) {
            pushes.add(push);
        }
        show(push.toString());
    }

    /** Every push so far. */
    public List<Push> pushes() {
        synchronized (pushes) {
            return new ArrayList<>(pushes);
        }
    }

    /** Waits (running the app) for the next push of that method on that channel, and takes it. */
    public Push awaitPush(String channel, String method, long timeoutMillis) {
        Push[] found = new Push[1];
        pumpUntil(() -> (found[0] = take(channel, method)) != null, timeoutMillis);
        if (found[0] == null) {
            throw new AssertionError("no " + method + " on " + channel + " within " + timeoutMillis + " ms");
        }
        return found[0];
    }

    /** Takes the first push of that method on that channel, or null. */
    public Push take(String channel, String method) {
        synchronized (pushes) {
            for (Push push : pushes) {
                if (push.channel.equals(channel) && push.method.equals(method)) {
                    pushes.remove(push);
                    return push;
                }
            }
        }
        return null;
    }

    /** Forgets the pushes so far. */
    public void clearPushes() {
        synchronized (pushes) {
            pushes.clear();
        }
    }

    public interface Condition {
        boolean met();
    }

    /** Runs the app until the condition holds or the time is up. */
    public void pumpUntil(Condition condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            pump(0);
            if (condition.met()) {
                return;
            }
            sleep(5);
        } while (System.currentTimeMillis() < end);
        pump(0);
    }

    /**
     * Runs the app for that long: the main looper's clock follows real time, and what is due on it
     * (posts from other threads, delayed messages, timers' messages) runs.
     */
    public void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            long now = System.nanoTime();
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            main.idleFor(Duration.ofNanos(Math.max(0, now - realNanos)));
            realNanos = now;
            if (System.currentTimeMillis() >= end) {
                return;
            }
            sleep(5);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The phone shuts down: the activity ends, services stop, the devices are disconnected. */
    public void shutDown() {
        if (main != null) {
            main.pause().stop().destroy();
        }
        ServiceHost.shutDown();
        for (Closeable device : devices) {
            try {
                device.close();
            } catch (IOException ignored) {
            }
        }
        devices.clear();
        FlutterView.attachDartSide(null);
    }
}
