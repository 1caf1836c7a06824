package com.veldevel.ocp.core.distributed.lock;

/**
 * A distributed lock could not be taken or released.
 */
public class LockException extends RuntimeException {

    public LockException(String message) {
        super(message);
    }

    public LockException(String message, Throwable cause) {
        super(message, cause);
    }
}
