// Stand-in for the Flutter engine's FlutterView: the messenger between the app's native plugins and
// the Dart side, and the place where platform views are made. The Dart side (played here by the
// console in stubs/console) attaches itself to receive what the native side sends.
package io.flutter.view;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FlutterView implements BinaryMessenger, PlatformViewRegistry {

    /** The Dart side of the engine: it receives every message the native side sends. */
    public interface DartSide {
        void receive(String channel, Object message, BinaryReply reply);
    }

    /**
     * Being static, one Dart side serves every view here, unlike Flutter's engine per view.
     */
    private static DartSide dartSide;

    private final Context context;
    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, PlatformViewFactory> viewFactories = new ConcurrentHashMap<>();

    public FlutterView(Context context) {
        this.context = context;
    }

    public static void attachDartSide(DartSide side) {
        dartSide = side;
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        DartSide side = dartSide;
        if (side != null) {
            side.receive(channel, message, callback);
        }
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** A message from Dart to the native handler of the channel; false when none is set. */
    public boolean dispatchFromDart(String channel, Object message, BinaryReply reply) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            return false;
        }
        handler.onMessage(message, reply);
        return true;
    }

    @Override
    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        return viewFactories.putIfAbsent(viewTypeId, factory) == null;
    }

    /** Dart asks for a platform view: the factory registered for its type makes it. */
    public PlatformView createPlatformView(String viewTypeId, int id, Object args) {
        PlatformViewFactory factory = viewFactories.get(viewTypeId);
        if (factory == null) {
            throw new IllegalArgumentException("No factory for view type " + viewTypeId);
        }
        return factory.create(context, id, args);
    }
}
