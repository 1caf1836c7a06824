/*
 * Bad-request exception for invalid arguments; a single-type import of it shadows
 * java.lang.IllegalArgumentException, and ErrorCodes makes it for ILLEGAL_ARGUMENT codes.
 */
package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCodes;

public class IllegalArgumentException extends BadRequestException {

    public IllegalArgumentException(ErrorCodes errorCode, Object... args) {
        super(errorCode, args);
    }

    public IllegalArgumentException(Throwable cause, ErrorCodes errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
