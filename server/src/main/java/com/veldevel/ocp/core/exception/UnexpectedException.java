/*
 * Exception for failures that are not the caller's fault; UNEXPECTED codes raise it, and
 * LBServiceException extends it.
 */
package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCodes;

public class UnexpectedException extends OcpException {

    public UnexpectedException(ErrorCodes errorCode, Object... args) {
        super(errorCode, args);
    }

    public UnexpectedException(Throwable cause, ErrorCodes errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
