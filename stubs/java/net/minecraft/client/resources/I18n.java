package net.minecraft.client.resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stand-in for the Minecraft 1.12.2 client, which no registry here serves: only what the mod and the
 * example host call. Members the mod calls keep their obfuscated names.
 * Only the mod's en_us.lang is read from the class path; a key without an entry is its own text.
 */
public class I18n {
    private static final Properties ENTRIES = load("/assets/cleanroomupdater/lang/en_us.lang");

    public static String func_135052_a(String key, Object... args) {
        String format = ENTRIES.getProperty(key);
        return format == null ? key : String.format(format, args);
    }

    private static Properties load(String resource) {
        Properties entries = new Properties();
        try (InputStream input = I18n.class.getResourceAsStream(resource)) {
            if (input != null) {
                entries.load(new InputStreamReader(input, StandardCharsets.UTF_8));
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return entries;
    }
}
