/*
 * Exception for an operation that is not supported; NOT_IMPLEMENTED codes raise it, and defaultOf
 * maps it to COMMON_NOT_IMPLEMENTED.
 */
package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCodes;

public class NotImplementedException extends OcpException {

    public NotImplementedException(ErrorCodes errorCode, Object... args) {
        super(errorCode, args);
    }

    public NotImplementedException(Throwable cause, ErrorCodes errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
