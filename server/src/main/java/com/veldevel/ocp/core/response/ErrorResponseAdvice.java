/*
 * Both handlers funnel into respond, which logs only server-side failures and wraps the exception
 * message in an ErrorResponse whose status field matches the HTTP status.
 */
package com.veldevel.ocp.core.response;

import com.veldevel.ocp.core.exception.BadRequestException;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.OcpException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

/**
 * Answers a refused request with the status its exception stands for (bad request 400, not found 404, the rest
 * 500) and the exception's message; Spring's own request errors keep the statuses Spring gives them.
 */
@Slf4j
@RestControllerAdvice
public class ErrorResponseAdvice extends ResponseEntityExceptionHandler {

    /**
     * Spring picks the most specific matching handler, so OcpException and its subclasses land
     * here rather than in the RuntimeException handler.
     */
    @ExceptionHandler(OcpException.class)
    public ResponseEntity<ErrorResponse> handle(OcpException e) {
        // NotFoundException is tested before BadRequestException; an exception that is neither,
        // e.g. a plain OcpException, gets 500.
        HttpStatus status = e instanceof NotFoundException ? HttpStatus.NOT_FOUND
                : e instanceof BadRequestException ? HttpStatus.BAD_REQUEST : HttpStatus.INTERNAL_SERVER_ERROR;
        // A missing error code leaves error.code null instead of failing on name().
        return respond(status, e.getErrorCode() == null ? null : e.getErrorCode().name(), e);
    }

    @ExceptionHandler(RuntimeException.class)
    public ResponseEntity<ErrorResponse> handle(RuntimeException e) {
        return respond(HttpStatus.INTERNAL_SERVER_ERROR, null, e);
    }

    private static ResponseEntity<ErrorResponse> respond(HttpStatus status, String code, RuntimeException e) {
        // 4xx answers are not logged, so only 500 answers leave a stack trace in the log.
        if (status.is5xxServerError()) {
            log.warn("request failed", e);
        }
        return ResponseEntity.status(status).body(new ErrorResponse(status.value(), code, e.getMessage()));
    }
}
