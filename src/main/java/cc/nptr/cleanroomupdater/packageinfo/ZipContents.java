/*
 * Wraps one ZipFile that the constructor opens and that stays open until close, so every read
 * shares it. Every entry lookup goes through one private method that treats a folder entry like a
 * missing one, and both json and extract use it.
 */
package cc.nptr.cleanroomupdater.packageinfo;

import cc.nptr.cleanroomupdater.json.Jsons;

import com.google.gson.JsonObject;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Read access to a package archive. A missing entry throws IOException.
 */
public final class ZipContents implements Closeable {
    private final ZipFile zip;

    public ZipContents(Path archive) throws IOException {
        this.zip = new ZipFile(archive.toFile());
    }

    public JsonObject json(String name) throws IOException {
        // The entry stream is wrapped in a UTF-8 reader, and try-with-resources closes it after
        // parsing, even when parsing throws; the entry name goes along to Jsons.parseObject.
        try (Reader reader = new InputStreamReader(open(name), StandardCharsets.UTF_8)) {
            return Jsons.parseObject(reader, name);
        }
    }

    /**
     * Names of the file entries, without folders, in archive order.
     */
    public List<String> files() {
        List<String> names = new ArrayList<String>();
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            // Folder entries are skipped, so an archive holding only folders gives an empty list.
            if (!entry.isDirectory()) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    public void extract(String name, Path target) throws IOException {
        // Parent folders are created before the entry is opened, so they can exist even when the
        // entry then proves missing; an existing target is overwritten only once the entry opens.
        Files.createDirectories(target.toAbsolutePath().getParent());
        try (InputStream input = open(name)) {
            Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private InputStream open(String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        // A name that resolves to a folder entry is reported as missing too, since a folder has no
        // content to read.
        if (entry == null || entry.isDirectory()) {
            throw new IOException("Missing archive entry: " + name);
        }
        return zip.getInputStream(entry);
    }

    @Override
    public void close() throws IOException {
        // Closing the archive also closes any entry streams still open from it.
        zip.close();
    }
}
