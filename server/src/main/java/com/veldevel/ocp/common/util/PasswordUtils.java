/*
 * Generates a 16-character password from a SecureRandom that holds at least one character of each
 * of four classes.
 */
package com.veldevel.ocp.common.util;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PasswordUtils {

    private static final String UPPER = "ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final String LOWER = "abcdefghijkmnpqrstuvwxyz";
    private static final String DIGIT = "23456789";
    private static final String SPECIAL = "~!@#%^&*_-+=";
    private static final int LENGTH = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private PasswordUtils() {}

    /** A random password of 16 characters with upper, lower, digit and special characters. */
    public static String generateRandomPassword() {
        List<Character> chars = new ArrayList<>();
        String[] groups = {UPPER, LOWER, DIGIT, SPECIAL};
        for (String g : groups) {
            // One pick from each class first guarantees that all four classes appear. The
            // remaining 12 characters come from the combined 68-character pool.
            chars.add(g.charAt(RANDOM.nextInt(g.length())));
        }
        String all = UPPER + LOWER + DIGIT + SPECIAL;
        while (chars.size() < LENGTH) {
            chars.add(all.charAt(RANDOM.nextInt(all.length())));
        }
        // Shuffling moves the four guaranteed picks away from the first four positions, where they
        // would otherwise always sit in upper, lower, digit, special order.
        Collections.shuffle(chars, RANDOM);
        StringBuilder sb = new StringBuilder();
        chars.forEach(sb::append);
        return sb.toString();
    }
}
