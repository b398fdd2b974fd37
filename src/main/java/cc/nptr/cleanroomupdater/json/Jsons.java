/*
 * Reads and checks JSON with Gson. parseObject and readObject turn a reader, or a UTF-8 file, into
 * a JsonObject and reject any other top-level value. requiredString and requiredLong pull typed
 * fields out and throw IllegalArgumentException when a field is absent, has the wrong type, is
 * empty or is negative. GSON is a shared instance that pretty-prints and leaves HTML characters
 * unescaped.
 */
package cc.nptr.cleanroomupdater.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Jsons {
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private Jsons() {
    }

    public static JsonObject parseObject(Reader reader, String name) {
        JsonElement element = new JsonParser().parse(reader);
        if (!element.isJsonObject()) {
            // The name only labels the message; readObject passes the file path here.
            throw new IllegalArgumentException(name + " must be a JSON object");
        }
        return element.getAsJsonObject();
    }

    public static JsonObject readObject(Path path) throws IOException {
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            return parseObject(reader, path.toString());
        }
    }

    public static String requiredString(JsonObject object, String field) {
        if (!object.has(field) || !object.get(field).isJsonPrimitive()
                || !object.get(field).getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException("Missing or invalid string field: " + field);
        }
        String value = object.get(field).getAsString();
        // A present but empty string is rejected separately from a missing one, so "" never
        // reaches callers.
        if (value.isEmpty()) {
            throw new IllegalArgumentException("Empty string field: " + field);
        }
        return value;
    }

    public static long requiredLong(JsonObject object, String field) {
        if (!object.has(field) || !object.get(field).isJsonPrimitive()
                || !object.get(field).getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("Missing or invalid number field: " + field);
        }
        long value = object.get(field).getAsLong();
        // Only values below zero are rejected, so 0 is a valid result.
        if (value < 0L) {
            throw new IllegalArgumentException("Negative field: " + field);
        }
        return value;
    }
}
