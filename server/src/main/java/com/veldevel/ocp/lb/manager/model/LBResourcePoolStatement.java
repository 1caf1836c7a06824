/*
 * Wanted state of one resource pool with the resource statements below it; the list is null when
 * none is given.
 */
package com.veldevel.ocp.lb.manager.model;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@NoArgsConstructor
@SuperBuilder
public class LBResourcePoolStatement extends LBObject {

    public List<LBResourceStatement> lbResources;
}
