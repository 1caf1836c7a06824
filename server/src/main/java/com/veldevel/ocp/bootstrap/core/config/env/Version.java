/*
 * Extracts the leading dotted number from free text into a list of integers and orders versions
 * numerically part by part, keeping the extracted dotted text for display.
 */
package com.veldevel.ocp.bootstrap.core.config.env;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * A dotted version such as "4.3.5.2", compared number by number; missing trailing numbers count as 0.
 */
@Getter
public class Version implements Comparable<Version> {

    private final String versionString;

    private final List<Integer> numbers;

    private Version(String versionString, List<Integer> numbers) {
        this.versionString = versionString;
        this.numbers = numbers;
    }

    /**
     * Reads the leading numbers, e.g. "4.3.5.2", "4.3.5.2-bp1" or "Server 4.3.5.2 (r1)" all give 4.3.5.2.
     */
    public static Version fromString(String text) {
        if (text == null) {
            throw new IllegalArgumentException("version is null");
        }
        String trimmed = text.trim();
        int start = 0;
        // Skips any leading non-digits, such as a product name prefix.
        while (start < trimmed.length() && !Character.isDigit(trimmed.charAt(start))) {
            start++;
        }
        int end = start;
        // Takes the longest run of digits and dots; the first other character ends it.
        while (end < trimmed.length() && (Character.isDigit(trimmed.charAt(end)) || trimmed.charAt(end) == '.')) {
            end++;
        }
        // Trailing dots are dropped, so "4.3." parses as 4.3; text without any digit leaves an
        // empty string and is rejected below.
        String dotted = trimmed.substring(start, end).replaceAll("\\.+$", "");
        if (dotted.isEmpty()) {
            throw new IllegalArgumentException("not a version: " + text);
        }
        List<Integer> numbers = new ArrayList<>();
        // Consecutive dots, as in "4..3", give an empty part and Integer.parseInt throws
        // NumberFormatException; a part above Integer.MAX_VALUE throws too.
        for (String part : dotted.split("\\.")) {
            numbers.add(Integer.parseInt(part));
        }
        return new Version(dotted, numbers);
    }

    public boolean afterOrEqual(Version other) {
        return compareTo(other) >= 0;
    }

    @Override
    public int compareTo(Version other) {
        int size = Math.max(numbers.size(), other.numbers.size());
        for (int i = 0; i < size; i++) {
            int a = i < numbers.size() ? numbers.get(i) : 0;
            int b = i < other.numbers.size() ? other.numbers.get(i) : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        return versionString;
    }
}
