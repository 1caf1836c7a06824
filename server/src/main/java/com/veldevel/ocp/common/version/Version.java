package com.veldevel.ocp.common.version;

import java.util.Arrays;
import java.util.Objects;

/**
 * A dotted version with an optional build number: "4.2.1.0-100000012023", "3.2.4", "4.1.0.0". Versions compare
 * part by part as numbers (a missing part counts as 0, so 4.1.0 equals 4.1.0.0), then by build number.
 */
public class Version implements Comparable<Version> {

    private final String shortVersion;
    private final int[] parts;
    private final long buildNumber;

    public Version(String version) {
        Objects.requireNonNull(version, "version");
        String v = version.trim();
        int dash = v.indexOf('-');
        String shortPart = dash >= 0 ? v.substring(0, dash) : v;
        // Everything before the first dash is the dotted part; without a dash the build is 0.
        this.buildNumber = dash >= 0 ? parseBuild(v.substring(dash + 1)) : 0L;
        this.shortVersion = shortPart;
        this.parts = parseParts(shortPart);
    }

    /**
     * Any dash suffix in the text is dropped, and the given build number is used instead.
     */
    public Version(String version, long buildNumber) {
        Objects.requireNonNull(version, "version");
        String v = version.trim();
        int dash = v.indexOf('-');
        this.shortVersion = dash >= 0 ? v.substring(0, dash) : v;
        this.parts = parseParts(shortVersion);
        this.buildNumber = buildNumber;
    }

    private static int[] parseParts(String shortPart) {
        if (shortPart.isEmpty()) {
            throw new IllegalArgumentException("empty version");
        }
        // split drops trailing empty items, so "4.1." reads as 4.1. By contrast, "4..1" or ".4"
        // produce an empty item and throw.
        String[] items = shortPart.split("\\.");
        int[] result = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            // Only the leading digits of each item are kept, so "1rc2" reads as 1. An item that
            // starts with a non-digit stays unchanged, fails the check and throws. A part too
            // large for an int makes parseInt throw NumberFormatException, which is itself an
            // IllegalArgumentException.
            String digits = items[i].replaceAll("^(\\d+).*$", "$1");
            if (!digits.matches("\\d+")) {
                throw new IllegalArgumentException("invalid version: " + shortPart);
            }
            result[i] = Integer.parseInt(digits);
        }
        return result;
    }

    private static long parseBuild(String text) {
        String digits = text.replaceAll("^(\\d+).*$", "$1");
        // Up to 18 digits always fit in a long. A longer or non-numeric build becomes 0 instead of
        // throwing.
        return digits.matches("\\d+") && digits.length() <= 18 ? Long.parseLong(digits) : 0L;
    }

    /** The dotted part, e.g. "4.2.1.0". */
    public String getShortVersion() {
        return shortVersion;
    }

    /** "short-build", or just the short version when there is no build number. */
    public String getFullVersion() {
        // A build of 0 or below is left out of the text.
        return buildNumber > 0 ? shortVersion + "-" + buildNumber : shortVersion;
    }

    public long getBuildNumber() {
        return buildNumber;
    }

    protected int part(int index) {
        return index < parts.length ? parts[index] : 0;
    }

    /** Compares the dotted parts only. */
    public int compareShortVersion(Version other) {
        int n = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < n; i++) {
            int c = Integer.compare(part(i), other.part(i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    @Override
    public int compareTo(Version other) {
        int c = compareShortVersion(other);
        return c != 0 ? c : Long.compare(buildNumber, other.buildNumber);
    }

    public boolean after(Version other) {
        return compareTo(other) > 0;
    }

    public boolean before(Version other) {
        return compareTo(other) < 0;
    }

    /** Compares two version texts, build numbers included. */
    public static int compareFullVersion(String v1, String v2) {
        return new Version(v1).compareTo(new Version(v2));
    }

    /** Compares two version texts by their dotted parts only. */
    public static int compareShortVersion(String v1, String v2) {
        return new Version(v1).compareShortVersion(new Version(v2));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Version)) {
            return false;
        }
        return compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode() {
        int last = parts.length;
        while (last > 0 && parts[last - 1] == 0) {
            last--;
        }
        return Objects.hash(Arrays.hashCode(Arrays.copyOf(parts, last)), buildNumber);
    }

    @Override
    public String toString() {
        return getFullVersion();
    }
}
