package com.veldevel.ocp.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

public final class ResourceUtils {

    private ResourceUtils() {}

    /** The UTF-8 text of a classpath resource. */
    public static String loadResource(String path) throws IOException {
        try (InputStream in = new ClassPathResource(path).getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A resource (e.g. a download body) holding the UTF-8 text. */
    public static Resource loadTextToResource(String text) throws IOException {
        return new ByteArrayResource(text.getBytes(StandardCharsets.UTF_8));
    }
}
