package com.veldevel.ocp.core.operation.status;

import com.veldevel.ocp.core.i18n.ErrorCodes;

/**
 * What is known about why an operation failed.
 */
public interface ExceptionDiagnosis {

    String getType();

    ErrorCodes getErrorCode();

    Object[] getArgs();

    ExceptionDiagnosisMessage getDiagnosisMessage();
}
