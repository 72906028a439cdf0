// Stand-in for the Flutter engine (io.flutter is served by no registry here): the messenger between
// the native side and the Dart side. Messages cross as the Java objects StandardMessageCodec delivers.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }

    /**
     * This takes an Object where Flutter takes an encoded ByteBuffer.
     */
    void send(String channel, Object message, BinaryReply callback);

    void setMessageHandler(String channel, BinaryMessageHandler handler);
}
