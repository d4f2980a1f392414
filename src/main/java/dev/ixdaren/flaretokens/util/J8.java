/*
 * Stateless static helpers for collection factories, stream reading, file writing and blank
 * checks, each used on its own.
 */
package dev.ixdaren.flaretokens.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Helpers for features that do not exist on this plugin's Java 8 floor. */
public final class J8 {

    private J8() {
    }

    @SafeVarargs
    public static <T> List<T> list(final T... items) {
        // Copying into an ArrayList keeps later changes to the caller's array out of the returned
        // view.
        return Collections.unmodifiableList(new ArrayList<>(Arrays.asList(items)));
    }

    public static <K, V> Map<K, V> map(final Object... keysAndValues) {
        final Map<K, V> map = new LinkedHashMap<>();
        // A trailing unpaired key is dropped, so map("a", 1, "b") gives {a=1}; a repeated key
        // keeps its first position but takes the later value.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            @SuppressWarnings("unchecked") final K key = (K) keysAndValues[i];
            @SuppressWarnings("unchecked") final V value = (V) keysAndValues[i + 1];
            map.put(key, value);
        }
        return Collections.unmodifiableMap(map);
    }

    public static byte[] readAll(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    public static void write(final Path path, final String text, final Charset charset) throws IOException {
        // With no options, the file is created or truncated.
        Files.write(path, text.getBytes(charset));
    }

    public static boolean blank(final String text) {
        // Null counts as blank.
        return text == null || text.trim().isEmpty();
    }

}
