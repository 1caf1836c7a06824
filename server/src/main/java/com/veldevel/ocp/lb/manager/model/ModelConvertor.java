/*
 * Turns either a flat node list or a wrapper tree into an LBService.
 */
package com.veldevel.ocp.lb.manager.model;

import java.util.List;

public interface ModelConvertor {

    LBService convert(List<TargetStateAndCurrentStateWrapper> nodes);

    LBService convert(StateSetAndLifecycleStateWrapper wrapper);
}
