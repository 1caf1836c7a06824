/*
 * One parameter name and value pair, used as an entry of parameter templates and their requests.
 */
package com.veldevel.ocp.obproxyops.param;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ObproxyParameterParam {
    private String name;
    private String value;
}
