// Stand-in for the Flutter engine: a named channel of method calls in both directions. A call's
// Result takes one answer; a second throws IllegalStateException, as the engine's does.
package io.flutter.plugin.common;

public class MethodChannel {

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /**
     * This lacks Flutter's error(code, message, details) answer.
     */
    public interface Result {
        void success(Object result);

        void notImplemented();
    }

    /** What a Result hands back to the caller: which kind of answer, and its value. */
    public static final class Answer {
        public final String kind;
        public final Object value;

        public Answer(String kind, Object value) {
            this.kind = kind;
            this.value = value;
        }

        @Override
        public String toString() {
            return kind + " " + value;
        }
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void invokeMethod(String method, Object arguments) {
        messenger.send(name, new MethodCall(method, arguments), null);
    }

    public void setMethodCallHandler(final MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) ->
                handler.onMethodCall((MethodCall) message, new Result() {
                    private boolean answered;

                    private void answer(String kind, Object value) {
                        if (answered) {
                            throw new IllegalStateException("Reply already submitted");
                        }
                        answered = true;
                        // Flutter sends an encoded envelope here, not an Answer.
                        reply.reply(new Answer(kind, value));
                    }

                    @Override
                    public void success(Object result) {
                        answer("success", result);
                    }

                    @Override
                    public void notImplemented() {
                        answer("notImplemented", null);
                    }
                }));
    }
}
