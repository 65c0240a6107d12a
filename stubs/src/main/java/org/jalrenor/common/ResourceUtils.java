/*
 * Stand-in: a small working replacement of the maker's common library (org.jalrenor.common),
 * written from its callers in this project. Not the maker's code.
 */
package org.jalrenor.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Class path resources, by absolute path such as {@code /templates/default/x.tpl}.
 */
public final class ResourceUtils {

    private ResourceUtils() {
    }

    /**
     * @throws IllegalArgumentException when there is no such resource
     */
    public static InputStream getResource(String path) {
        InputStream stream = ResourceUtils.class.getResourceAsStream(path);
        if (stream == null) {
            throw new IllegalArgumentException("Resource not found: " + path);
        }
        return stream;
    }

    /**
     * @return the resource's text (UTF-8), as it is
     */
    public static String getResourceAsString(String path) {
        try (InputStream stream = getResource(path)) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static boolean resourceExists(String path) {
        return ResourceUtils.class.getResource(path) != null;
    }
}
