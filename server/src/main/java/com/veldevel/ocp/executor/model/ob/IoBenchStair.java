/*
 * One benchmark step: two Long descriptors (ioType, ioSizeByte) and two Double measurements (ioPs,
 * ioRtUs), all boxed and nullable.
 */
package com.veldevel.ocp.executor.model.ob;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class IoBenchStair {
    private Long ioType;
    private Long ioSizeByte;
    private Double ioPs;
    private Double ioRtUs;
}
