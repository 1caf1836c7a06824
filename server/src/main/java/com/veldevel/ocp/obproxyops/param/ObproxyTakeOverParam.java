/*
 * List of host entries, each an ObproxyTakeOverPreCheckHostParam.
 */
package com.veldevel.ocp.obproxyops.param;

import java.util.List;

import lombok.Data;

@Data
public class ObproxyTakeOverParam {
    private List<ObproxyTakeOverPreCheckHostParam> hosts;
}
