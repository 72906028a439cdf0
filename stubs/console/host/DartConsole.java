// The Dart-side console: a stand-in for the Flutter engine and the Dart side of the app, and for the
// phone around it, run under Robolectric (the Android host). It launches the app as the launcher
// does, then reads commands from standard input, one a line, and prints what comes back: answers,
// replies, events and every native push. `help` lists the commands.
package host;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import io.flutter.plugin.platform.PlatformView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DartConsole {
    private static final String EOF = "\u0000eof";
    private static final String HELP = String.join("\n",
            "call <channel> <method> [argument]   a Dart method call (argument: number, true/false, null,",
            "                                     \"quoted text\", or the text as it stands)",
            "send <channel> <JSON>                a message on a BasicMessageChannel",
            "listen <channel>                     listen to an EventChannel",
            "view <viewType> <id> [JSON args]     create a platform view; dispose <id> disposes it",
            "prefs <key> <value>                  write FlutterSharedPreferences as Dart does",
            "wait <ms>                            let the app run that long",
            "launcher                             list the enabled launcher entries",
            "launch                               close the app and tap its icon again",
            "imei <number>                        the IMEI the phone reports",
            "network on|off                       a connected Wi-Fi network, or none",
            "dialog positive|negative             tap a button of the dialog on screen",
            "back <resultCode>                    return from the screen the app opened for a result",
            "toast                                the last toast shown",
            "quit                                 shut the phone down");

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(DartConsole.class, "session"));
        result.getFailures().forEach(failure -> System.out.println("console failed: " + failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        PrintStream out = new PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.out), true, "UTF-8");
        ShadowLog.stream = appLog(out);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.put(line);
                }
            } catch (Exception ignored) {
            }
            lines.add(EOF);
        }, "console-input");
        reader.setDaemon(true);
        reader.start();

        DartSide dart = DartSide.device();
        dart.print(out::println);
        Map<String, Device.Command> commands = commands(dart);
        dart.launch();
        out.println("ready (help lists the commands)");
        while (true) {
            String line = lines.poll(5, TimeUnit.MILLISECONDS);
            if (line == null) {
                dart.pump(0);
                continue;
            }
            if (line.equals(EOF) || (line = line.trim()).equals("quit")) {
                break;
            }
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 2);
            Device.Command command = commands.get(parts[0]);
            if (command == null) {
                out.println("unknown command " + parts[0] + " (help lists the commands)");
                continue;
            }
            try {
                command.run(dart, parts.length > 1 ? parts[1] : "");
            } catch (Exception | AssertionError e) {
                out.println("error: " + e);
            }
            for (Intent opened; (opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                out.println("opened " + opened.getAction()); // a screen the app started
            }
        }
        dart.shutDown();
        out.println("bye");
    }

    private static Map<String, Device.Command> commands(DartSide dart) {
        Map<String, Device.Command> table = new LinkedHashMap<>();
        Map<Integer, PlatformView> views = new HashMap<>();
        List<String> parts = new ArrayList<>();
        table.put("help", (d, args) -> d.show(HELP + "\nthe phone's parts (see the README): " + String.join(" ", parts)));
        table.put("call", (d, args) -> {
            String[] p = args.split("\\s+", 3);
            d.call(p[0], p[1], Show.argument(p.length > 2 ? p[2] : ""));
        });
        table.put("send", (d, args) -> {
            String[] p = args.split("\\s+", 2);
            d.send(p[0], Show.message(p.length > 1 ? p[1] : ""));
        });
        table.put("listen", (d, args) -> d.listen(args));
        table.put("view", (d, args) -> {
            String[] p = args.split("\\s+", 3);
            int id = Integer.parseInt(p[1]);
            views.put(id, d.createView(p[0], id, Show.message(p.length > 2 ? p[2] : "")));
        });
        table.put("dispose", (d, args) -> {
            views.remove(Integer.parseInt(args)).dispose();
            d.show("view " + args + " disposed");
        });
        table.put("prefs", (d, args) -> {
            String[] p = args.split("\\s+", 2);
            d.prefs(p[0], p.length > 1 ? p[1] : "");
        });
        table.put("wait", (d, args) -> d.pump(Long.parseLong(args)));
        table.put("launcher", (d, args) -> {
            Context app = RuntimeEnvironment.getApplication();
            Intent entry = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            StringBuilder line = new StringBuilder("launcher entries:");
            for (ResolveInfo info : app.getPackageManager().queryIntentActivities(entry, 0)) {
                line.append(" .").append(info.activityInfo.name.substring(app.getPackageName().length() + 1));
            }
            d.show(line.toString());
        });
        table.put("launch", (d, args) -> {
            d.activityController().pause().stop().destroy();
            d.launch();
        });
        table.put("imei", (d, args) -> shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setImei(args));
        table.put("network", (d, args) -> shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(args.equals("off") ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
        table.put("dialog", (d, args) -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) {
                d.show("no dialog on screen");
                return;
            }
            ((AlertDialog) dialog).getButton(args.equals("positive")
                    ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            d.pump(0);
        });
        table.put("back", (d, args) -> {
            ShadowActivity activity = shadowOf(d.activity());
            ShadowActivity.IntentForResult opened = activity.getNextStartedActivityForResult();
            if (opened == null) {
                d.show("no screen was opened for a result");
                return;
            }
            activity.receiveResult(opened.intent, Integer.parseInt(args), new Intent());
            d.pump(0);
        });
        table.put("toast", (d, args) -> d.show(ShadowToast.getLatestToast() == null ? "no toast"
                : "toast " + ShadowToast.getTextOfLatestToast()));
        Set<String> core = new HashSet<>(table.keySet());
        for (Device device : dart.phone()) {
            device.commands(table);
        }
        table.keySet().stream().filter(name -> !core.contains(name)).forEach(parts::add);
        return table;
    }

    /** The app's own log lines (LogUtil's tag) as "log ..." lines; the rest of the log stays quiet. */
    private static PrintStream appLog(PrintStream console) {
        return new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                int colon = line == null ? -1 : line.indexOf(": ");
                if (colon > 0 && line.substring(0, colon).matches("[A-Z]/inspect\\d*")) {
                    console.println("log " + line.substring(colon + 2));
                }
            }
        };
    }
}
