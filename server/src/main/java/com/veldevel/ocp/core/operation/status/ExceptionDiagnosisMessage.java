package com.veldevel.ocp.core.operation.status;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The message keys (and arguments) of a failure's likely reason and of the action that helps. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ExceptionDiagnosisMessage {

    private String reasonKey;
    private Object[] reasonArgs;
    private String actionKey;
    private Object[] actionArgs;
}
