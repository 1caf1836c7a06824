/*
 * Exception for something looked up that does not exist; NOT_FOUND codes raise it and defaultOf
 * maps it to COMMON_NOT_FOUND.
 */
package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCodes;

public class NotFoundException extends OcpException {

    public NotFoundException(ErrorCodes errorCode, Object... args) {
        super(errorCode, args);
    }

    public NotFoundException(Throwable cause, ErrorCodes errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
