// Stand-in for the Flutter engine: a codec of channel messages.
package io.flutter.plugin.common;

/**
 * This has no encode or decode methods, unlike Flutter's.
 */
public interface MessageCodec<T> {
}
