package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCodes;

import lombok.Getter;

/**
 * Base of the platform's exceptions: an error code with its message arguments. The message is the code's text
 * from the i18n bundle, formatted with the arguments.
 */
@Getter
public class OcpException extends RuntimeException {

    private final ErrorCodes errorCode;
    private final transient Object[] args;

    public OcpException(ErrorCodes errorCode, Object... args) {
        super(errorCode == null ? null : errorCode.format(args));
        this.errorCode = errorCode;
        this.args = args == null ? new Object[0] : args;
    }

    public OcpException(Throwable cause, ErrorCodes errorCode, Object... args) {
        super(errorCode == null ? null : errorCode.format(args), cause);
        this.errorCode = errorCode;
        this.args = args == null ? new Object[0] : args;
    }
}
