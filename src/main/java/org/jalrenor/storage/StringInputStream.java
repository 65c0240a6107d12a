package org.jalrenor.storage;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * An input stream over the UTF-8 bytes of a string.
 */
public class StringInputStream extends ByteArrayInputStream {

    public StringInputStream(String source) {
        // Always UTF-8, whatever the platform's default charset.
        super(source.getBytes(StandardCharsets.UTF_8));
    }
}
