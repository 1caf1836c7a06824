/*
 * Exception for a request the caller got wrong, built from an error code and its message arguments
 * and handed straight to OcpException.
 */
package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCodes;

public class BadRequestException extends OcpException {

    public BadRequestException(ErrorCodes errorCode, Object... args) {
        super(errorCode, args);
    }

    public BadRequestException(Throwable cause, ErrorCodes errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
