package com.veldevel.ocp.common.util;

import org.apache.commons.codec.digest.DigestUtils;

public final class HashUtils {

    private HashUtils() {}

    /** Lower-case hex MD5 of the UTF-8 text; null for null. */
    public static String md5(String text) {
        return text == null ? null : DigestUtils.md5Hex(text);
    }
}
