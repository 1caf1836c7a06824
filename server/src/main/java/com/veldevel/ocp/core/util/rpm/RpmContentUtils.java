/*
 * Runs the system rpm tool in signature-check mode on one file and returns its merged output,
 * turning a timeout, an interrupt or a failure with no output into IOException.
 */
package com.veldevel.ocp.core.util.rpm;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Looks inside rpm files with the system's rpm tool.
 */
public final class RpmContentUtils {

    private static final long TIMEOUT_SECONDS = 60;

    private RpmContentUtils() {}

    /** The output of {@code rpm -K <file>} (signature check); IOException when rpm cannot run or fails. */
    public static String checkSignature(String filePath) throws IOException {
        Process process = new ProcessBuilder("rpm", "-K", filePath).redirectErrorStream(true).start();
        try (InputStream in = process.getInputStream()) {
            // Stdout and stderr arrive on this one stream, and it is read to its end before the
            // wait, so the returned text is complete whatever the exit code.
            String output = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                // A process still running after 60 seconds is killed, so no rpm child is left
                // behind.
                process.destroyForcibly();
                throw new IOException("rpm -K timed out: " + filePath);
            }
            // A non-zero exit that printed something is not thrown; that text is returned and the
            // caller has to judge it.
            if (process.exitValue() != 0 && output.isEmpty()) {
                throw new IOException("rpm -K failed with exit code " + process.exitValue() + ": " + filePath);
            }
            return output;
        } catch (InterruptedException e) {
            // The interrupt flag is set again before the process is killed and the interrupt is
            // reported as IOException.
            Thread.currentThread().interrupt();
            process.destroyForcibly();
            throw new IOException("interrupted while checking " + filePath, e);
        }
    }
}
