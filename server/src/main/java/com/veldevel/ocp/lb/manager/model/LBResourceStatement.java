/*
 * Wanted state of one resource, the leaf of a statement; it adds nothing to LBObject's fields.
 */
package com.veldevel.ocp.lb.manager.model;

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
public class LBResourceStatement extends LBObject {
}
