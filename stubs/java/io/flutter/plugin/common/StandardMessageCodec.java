// Stand-in for the Flutter engine: its standard codec. The stand-in hands messages across as the Java
// objects (Map, List, String, Integer/Long, Double, Boolean, byte[], null) this codec would deliver.
package io.flutter.plugin.common;

/**
 * This encodes nothing, unlike Flutter's codec.
 */
public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

    public StandardMessageCodec() {
    }
}
