package com.veldevel.ocp.core.util;

import java.lang.reflect.Constructor;

import com.veldevel.ocp.core.exception.BadRequestException;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

/**
 * Checks and factories for the platform's exceptions.
 */
public final class ExceptionUtils {

    private ExceptionUtils() {}

    /** Throws a BadRequestException with the code when the condition does not hold. */
    public static void require(boolean condition, ErrorCodes errorCode, Object... args) {
        if (!condition) {
            throw new BadRequestException(errorCode, args);
        }
    }

    /** Throws an IllegalArgumentException with the code when the condition does not hold. */
    public static void illegalArgs(boolean condition, ErrorCodes errorCode, Object... args) {
        if (!condition) {
            throw new IllegalArgumentException(errorCode, args);
        }
    }

    /** Throws an IllegalArgumentException (COMMON_ILLEGAL_ARGUMENT) with the text when the condition does not hold. */
    public static void illegalArgs(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, message);
        }
    }

    /** Throws an UnexpectedException with the code when the condition does not hold. */
    public static void unExpected(boolean condition, ErrorCodes errorCode, Object... args) {
        if (!condition) {
            throw new UnexpectedException(errorCode, args);
        }
    }

    /** Throws an UnexpectedException with the given reason texts when the condition does not hold. */
    public static void unExpected(boolean condition, String message, String... details) {
        if (!condition) {
            Object[] args = new Object[1 + (details == null ? 0 : details.length)];
            args[0] = message;
            if (details != null) {
                System.arraycopy(details, 0, args, 1, details.length);
            }
            throw new UnexpectedException(ErrorCodes.COMMON_UNEXPECTED, args);
        }
    }

    public static void throwException(ErrorCodes errorCode, Object... args) {
        throw errorCode.exception(args);
    }

    public static OcpException newException(ErrorCodes errorCode, Object... args) {
        return errorCode.exception(args);
    }

    /** An exception of the given class with the given code. */
    public static <T extends OcpException> T newException(Class<T> clazz, ErrorCodes errorCode, Object... args) {
        try {
            Constructor<T> constructor = clazz.getConstructor(ErrorCodes.class, Object[].class);
            return constructor.newInstance(errorCode, args);
        } catch (ReflectiveOperationException e) {
            throw new java.lang.IllegalStateException("cannot create " + clazz.getName(), e);
        }
    }

    /** An exception of the given class with the class's default code (see {@link ErrorCodes#defaultOf}). */
    public static <T extends OcpException> T newException(Class<T> clazz, Object... args) {
        return newException(clazz, ErrorCodes.defaultOf(clazz), args);
    }
}
