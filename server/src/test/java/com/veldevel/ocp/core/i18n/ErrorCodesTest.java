/*
 * Checks the error-code enum against its message bundle and the exceptions built from codes. One
 * test walks every constant and requires its key in the root bundle. Another formats messages with
 * arguments. The last goes through the ExceptionUtils helpers and the enum's own exception
 * factory, checking each result's subclass, code and formatted message.
 */
package com.veldevel.ocp.core.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

import com.veldevel.ocp.core.exception.BadRequestException;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.NotImplementedException;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.util.ExceptionUtils;

class ErrorCodesTest {

    @Test
    void everyCodeHasAMessage() {
        // Locale.ROOT loads the base bundle, so every key must be present in the untranslated
        // messages.
        ResourceBundle bundle = ResourceBundle.getBundle(ErrorCodes.BUNDLE, Locale.ROOT);
        for (ErrorCodes code : ErrorCodes.values()) {
            // The constant's name is the assertion message, so a failure names the code whose key
            // is missing.
            assertEquals(true, bundle.containsKey(code.getKey()), code.name());
        }
    }

    @Test
    void messagesFillArgumentsAndDropMissingOnes() {
        // Host.class goes where the type name belongs; the expected text shows it rendered as its
        // simple name, "Host".
        assertEquals("Host not found: 12345.", ErrorCodes.COMMON_NOT_FOUND.format(Host.class, 12345L));
        assertEquals("Illegal state: timeout", ErrorCodes.COMMON_ILLEGAL_STATE.format("timeout"));
    }

    @Test
    void exceptionsCarryTheirCode() {
        // require(false, ...) must throw, and this code is expected to produce a
        // BadRequestException whose message has c1 and STOPPED filled in.
        OcpException e = assertThrows(OcpException.class,
                () -> ExceptionUtils.require(false, ErrorCodes.LOG_SERVICE_OPS_NOT_ALLOWED, "c1", "STOPPED"));
        assertInstanceOf(BadRequestException.class, e);
        assertSame(ErrorCodes.LOG_SERVICE_OPS_NOT_ALLOWED, e.getErrorCode());
        assertEquals("Operation not allowed on log service c1 in status STOPPED.", e.getMessage());
        assertInstanceOf(NotFoundException.class, ErrorCodes.COMMON_NOT_FOUND.exception("x", 1));
        assertInstanceOf(UnexpectedException.class,
                assertThrows(OcpException.class, () -> ExceptionUtils.unExpected(false, "failed", "see log")));
        // Built from the exception class and one argument alone; the test expects the class to
        // pick COMMON_NOT_IMPLEMENTED by itself.
        NotImplementedException n = ExceptionUtils.newException(NotImplementedException.class, 7L);
        assertSame(ErrorCodes.COMMON_NOT_IMPLEMENTED, n.getErrorCode());
    }

    /**
     * Only its class is used, as the type argument of the not-found message.
     */
    static class Host {
    }
}
