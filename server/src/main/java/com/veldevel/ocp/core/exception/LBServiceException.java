package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCodes;

import lombok.Getter;

/**
 * A failure of a load-balancer object operation; carries the id of the object that failed.
 */
@Getter
public class LBServiceException extends UnexpectedException {

    private final Long id;

    public LBServiceException(Long id, ErrorCodes errorCode, Object[] args) {
        super(errorCode, args);
        this.id = id;
    }
}
