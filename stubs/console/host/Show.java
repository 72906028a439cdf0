// Part of the Dart-side console (a stand-in of the Flutter engine's Dart side): how values that
// cross the channels are printed and read back.
package host;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Show {
    private static final Gson GSON = new Gson();

    private Show() {
    }

    static String value(Object value) {
        if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            StringBuilder head = new StringBuilder();
            for (int i = 0; i < Math.min(8, bytes.length); i++) {
                head.append(String.format("%02X", bytes[i]));
            }
            return "bytes[" + bytes.length + "] " + head + (bytes.length > 8 ? "..." : "");
        }
        return value instanceof String ? (String) value : GSON.toJson(value);
    }

    /** A Dart method call's argument: a number, boolean, null or quoted string, else the text itself. */
    static Object argument(String text) {
        if (text.isEmpty()) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(text);
            if (element.isJsonNull() || element.isJsonPrimitive()) {
                return message(element);
            }
        } catch (RuntimeException notJson) {
            // plain text
        }
        return text;
    }

    /** A Dart message: JSON as the objects StandardMessageCodec delivers (whole numbers as Integer). */
    static Object message(String text) {
        return text.isEmpty() ? null : message(JsonParser.parseString(text));
    }

    private static Object message(JsonElement element) {
        if (element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            element.getAsJsonObject().entrySet().forEach(e -> map.put(e.getKey(), message(e.getValue())));
            return map;
        }
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            element.getAsJsonArray().forEach(e -> list.add(message(e)));
            return list;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            double number = primitive.getAsDouble();
            if (number == Math.rint(number) && !primitive.getAsString().contains(".")) {
                long whole = primitive.getAsLong();
                return whole == (int) whole ? (Object) (int) whole : (Object) whole;
            }
            return number;
        }
        return primitive.getAsString();
    }
}
