// Stand-in for the host's net.minecraft.util.GsonHelper, not the real class.
package net.minecraft.util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import java.io.Reader;

public final class GsonHelper {
    private GsonHelper() {}

    private static JsonElement member(JsonObject json, String name, String expected) {
        if (!json.has(name)) throw new JsonSyntaxException("Missing " + name + ", expected to find " + expected);
        return json.get(name);
    }

    private static String typeOf(JsonElement e) {
        String s = String.valueOf(e);
        if (s.length() > 10) s = s.substring(0, 4) + "..." + s.substring(s.length() - 3);
        if (e == null) return "null (missing)";
        if (e.isJsonNull()) return "null (json)";
        if (e.isJsonArray()) return "an array (" + s + ")";
        if (e.isJsonObject()) return "an object (" + s + ")";
        if (e.isJsonPrimitive()) {
            if (e.getAsJsonPrimitive().isNumber()) return "a number (" + s + ")";
            if (e.getAsJsonPrimitive().isBoolean()) return "a boolean (" + s + ")";
        }
        return s;
    }

    public static boolean m_13813_(JsonObject json, String name) { return json != null && json.get(name) != null; }

    public static String m_13805_(JsonElement e, String name) {
        if (e.isJsonPrimitive()) return e.getAsString();
        throw new JsonSyntaxException("Expected " + name + " to be a string, was " + typeOf(e));
    }

    public static String m_13906_(JsonObject json, String name) { return m_13805_(member(json, name, "a string"), name); }

    public static String m_13851_(JsonObject json, String name, String fallback) { return json.has(name) ? m_13805_(json.get(name), name) : fallback; }

    public static boolean m_13877_(JsonElement e, String name) {
        if (e.isJsonPrimitive()) return e.getAsBoolean();
        throw new JsonSyntaxException("Expected " + name + " to be a Boolean, was " + typeOf(e));
    }

    public static boolean m_13912_(JsonObject json, String name) { return m_13877_(member(json, name, "a Boolean"), name); }

    public static boolean m_13855_(JsonObject json, String name, boolean fallback) { return json.has(name) ? m_13877_(json.get(name), name) : fallback; }

    private static void requireNumber(JsonElement e, String name, String what) {
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) throw new JsonSyntaxException("Expected " + name + " to be a " + what + ", was " + typeOf(e));
    }

    public static int m_13897_(JsonElement e, String name) { requireNumber(e, name, "Int"); return e.getAsInt(); }

    public static int m_13927_(JsonObject json, String name) { return m_13897_(member(json, name, "a Int"), name); }

    public static int m_13824_(JsonObject json, String name, int fallback) { return json.has(name) ? m_13897_(json.get(name), name) : fallback; }

    public static float m_13888_(JsonElement e, String name) { requireNumber(e, name, "Float"); return e.getAsFloat(); }

    public static float m_13915_(JsonObject json, String name) { return m_13888_(member(json, name, "a Float"), name); }

    public static float m_13820_(JsonObject json, String name, float fallback) { return json.has(name) ? m_13888_(json.get(name), name) : fallback; }

    public static double m_144769_(JsonElement e, String name) { requireNumber(e, name, "Double"); return e.getAsDouble(); }

    public static double m_144784_(JsonObject json, String name) { return m_144769_(member(json, name, "a Double"), name); }

    public static double m_144742_(JsonObject json, String name, double fallback) { return json.has(name) ? m_144769_(json.get(name), name) : fallback; }

    public static JsonObject m_13918_(JsonElement e, String name) {
        if (e.isJsonObject()) return e.getAsJsonObject();
        throw new JsonSyntaxException("Expected " + name + " to be a JsonObject, was " + typeOf(e));
    }

    public static JsonObject m_13930_(JsonObject json, String name) { return m_13918_(member(json, name, "a JsonObject"), name); }

    public static JsonObject m_13841_(JsonObject json, String name, JsonObject fallback) { return json.has(name) ? m_13918_(json.get(name), name) : fallback; }

    public static JsonArray m_13924_(JsonElement e, String name) {
        if (e.isJsonArray()) return e.getAsJsonArray();
        throw new JsonSyntaxException("Expected " + name + " to be a JsonArray, was " + typeOf(e));
    }

    public static JsonArray m_13933_(JsonObject json, String name) { return m_13924_(member(json, name, "a JsonArray"), name); }

    public static JsonArray m_13832_(JsonObject json, String name, JsonArray fallback) { return json.has(name) ? m_13924_(json.get(name), name) : fallback; }

    public static <T> T m_13776_(Gson gson, Reader reader, Class<T> type) {
        try {
            JsonReader jr = new JsonReader(reader);
            jr.setLenient(false);
            return gson.getAdapter(type).read(jr);
        } catch (java.io.IOException e) {
            throw new JsonParseException(e);
        }
    }
}
