/*
 * Builds shell command strings: a curl download, a pgrep-based kill and count by keyword, and a
 * sudo bash wrapper for any command.
 */
package com.veldevel.ocp.executor.internal.util;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class OperationCmdUtils {

    public static String getDownloadFileCmd(final String downloadDir,
        final String downloadName, final String downloadUrl) {

        // One trailing slash is removed from the directory, so /tmp/ and a.sh give /tmp/a.sh.
        return String.format("curl -s -o %s/%s \"%s\"", StringUtils.removeEnd(downloadDir, "/"),
            downloadName, downloadUrl);
    }

    public static String getKillProcessByKeywordCmd(List<String> processKeywords, boolean force) {
        // Keywords are joined with | into one pgrep pattern, and --no-run-if-empty skips kill when
        // nothing matches.
        return String.format(
            force
                ? "pgrep \"%s\" | xargs --no-run-if-empty kill -9"
                : "pgrep \"%s\" | xargs --no-run-if-empty kill", String.join("|", processKeywords));
    }

    public static String getCountProcessByKeywordCmd(List<String> keywords) {
        return String.format("pgrep -af \"%s\" | grep -cv pgrep | xargs --no-run-if-empty",
            String.join("|", keywords));
    }

    // Escapes the command so it can be passed inside bash's $'...' quoting.
    public static String wrapSudo(String command) {
        // Backslashes are doubled first, so the backslashes added before quotes are not doubled
        // again; a'b becomes a\'b.
        command = command.replace("\\", "\\\\")
            .replace("\"", "\\\"").replace("'", "\\'");
        return "sudo bash -c $'" + command + "'";
    }

}
