package com.veldevel.ocp.lb.manager.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * The wanted state of one LB service and the branch below it. An object with an id is the stored one;
 * without an id it is new. beanName names the LBObjectFactory bean (the service type).
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@NoArgsConstructor
@SuperBuilder
public class LBServiceStatement extends LBObject {

    public String beanName;

    public LBInstanceStatement lbInstanceStatement;
}
