/*
 * Stand-in for the platform's kd.bos.cache.TempFileCache: keeps uploaded and exported files in a folder
 * (one sub-folder per file) and hands out their file: URL, which getInputStream reads back. Files are kept
 * until the folder is cleaned; the timeout is not enforced.
 */
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import kd.bos.db.DB;

public class TempFileCache {
    private final Path folder;

    public TempFileCache(Path folder) {
        this.folder = folder.toAbsolutePath().normalize();
    }

    public String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
        String name = Paths.get(fileName).getFileName().toString();
        try {
            Path dir = Files.createDirectories(folder.resolve(DB.genStringId("tempfile")));
            Path file = dir.resolve(name);
            Files.copy(in, file);
            return file.toUri().toString();
        } catch (IOException e) {
            throw new UncheckedIOException("cannot keep " + fileName + ": " + e.getMessage(), e);
        }
    }

    public InputStream getInputStream(String url) {
        Path file = Paths.get(URI.create(url)).toAbsolutePath().normalize();
        if (!file.startsWith(folder)) {
            throw new IllegalArgumentException("not a temp-file url: " + url);
        }
        try {
            return Files.newInputStream(file);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + url + ": " + e.getMessage(), e);
        }
    }
}
