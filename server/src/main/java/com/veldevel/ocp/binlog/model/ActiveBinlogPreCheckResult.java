/*
 * Collects precheck failures as error messages; each add call appends one message carrying its
 * cause and the cause's i18n key, in call order. Plain errors carry no arguments, while exception
 * errors carry the exception's message as their single argument.
 */
package com.veldevel.ocp.binlog.model;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Result of the activation precheck of a tenant binlog service: one error message per failed
 * rule, each with the i18n key of its cause. Passed when there is no error.
 */
@Data
@NoArgsConstructor
public class ActiveBinlogPreCheckResult {

    /**
     * Starts as an empty list rather than null, so isPassed works on a new instance; a null list
     * set through the generated setter would make isPassed throw.
     */
    private List<ActiveBinlogPreCheckErrorMessage> activeBinlogPreCheckErrorMessages = new ArrayList<>();

    public boolean isPassed() {
        return activeBinlogPreCheckErrorMessages.isEmpty();
    }

    public void addError(FailedCause cause) {
        // The message field is left null; only the cause, key and an empty argument array are
        // filled.
        activeBinlogPreCheckErrorMessages.add(new ActiveBinlogPreCheckErrorMessage(cause, cause.getI18nKey(),
                new Object[0], null));
    }

    /**
     * An exception with message timeout gives the arguments [timeout]; a null message gives a
     * one-element array holding null.
     */
    public void addExceptionError(FailedCause cause, Exception e) {
        activeBinlogPreCheckErrorMessages.add(new ActiveBinlogPreCheckErrorMessage(cause, cause.getI18nKey(),
                new Object[] {e.getMessage()}, null));
    }

    @Getter
    @AllArgsConstructor
    public enum FailedCause {
        EXCEPTION("OCP-BINLOG-PRECHECK.EXCEPTION"),
        START_SCN_TOO_EARLY_PALF("OCP-BINLOG-PRECHECK.START_SCN_TOO_EARLY_PALF"),
        START_SCN_TOO_LATE_PALF("OCP-BINLOG-PRECHECK.START_SCN_TOO_LATE_PALF"),
        START_SCN_ARCHIVE_GAP("OCP-BINLOG-PRECHECK.START_SCN_ARCHIVE_GAP"),
        START_SCN_OUTSIDE_PALF_AND_ARCHIVE("OCP-BINLOG-PRECHECK.START_SCN_OUTSIDE_PALF_AND_ARCHIVE");

        private final String i18nKey;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ActiveBinlogPreCheckErrorMessage {

        private FailedCause cause;

        private String i18nKey;

        /**
         * Empty for addError, one element for addExceptionError.
         */
        private Object[] i18nArgs;

        private String message;
    }
}
