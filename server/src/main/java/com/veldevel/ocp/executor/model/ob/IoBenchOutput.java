/*
 * Holds the list of benchmark stairs; the no-argument constructor leaves the list null, not empty.
 */
package com.veldevel.ocp.executor.model.ob;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class IoBenchOutput {
    private List<IoBenchStair> ioBenchStairs;
}
