/*
 * One named pre-check outcome, passed or not, with a message; passed defaults to false when the
 * builder omits it.
 */
package com.veldevel.ocp.executor.model.ob;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObInstallPreCheckResultItem {
    private String name;
    private boolean passed;
    private String message;
}
