// Stand-in for the Flutter engine: a named stream of events to Dart. Dart's listen and cancel arrive
// as the method calls "listen" and "cancel"; each event goes to Dart as an "event" MethodCall.
package io.flutter.plugin.common;

public class EventChannel {

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(final StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = (MethodCall) message;
            if ("listen".equals(call.method)) {
                handler.onListen(call.arguments, new EventSink() {
                    @Override
                    public void success(Object event) {
                        messenger.send(name, new MethodCall("event", event), null);
                    }
                });
            } else {
                // Any call but listen cancels here, while Flutter ignores unknown methods.
                handler.onCancel(call.arguments);
            }
            reply.reply(null);
        });
    }
}
