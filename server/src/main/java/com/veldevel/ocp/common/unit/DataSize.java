/*
 * Wraps a byte count with binary multiples (1 MB = 1024 * 1024 bytes), and compares and equates by
 * bytes alone.
 */
package com.veldevel.ocp.common.unit;

import lombok.EqualsAndHashCode;

/** An amount of bytes. */
@EqualsAndHashCode
public final class DataSize implements Comparable<DataSize> {

    private static final long KB = 1024L;

    private final long bytes;

    private DataSize(long bytes) {
        this.bytes = bytes;
    }

    public static DataSize ofBytes(long bytes) {
        return new DataSize(bytes);
    }

    public static DataSize ofMegabytes(long megabytes) {
        // multiplyExact throws ArithmeticException instead of wrapping when the product leaves the
        // long range.
        return new DataSize(Math.multiplyExact(megabytes, KB * KB));
    }

    public static DataSize ofGigabytes(long gigabytes) {
        return new DataSize(Math.multiplyExact(gigabytes, KB * KB * KB));
    }

    public long toBytes() {
        return bytes;
    }

    public long toMegabytes() {
        // Integer division truncates: 1,572,864 bytes (1.5 MB) gives 1.
        return bytes / (KB * KB);
    }

    @Override
    public int compareTo(DataSize other) {
        return Long.compare(bytes, other.bytes);
    }

    @Override
    public String toString() {
        return bytes + "B";
    }
}
