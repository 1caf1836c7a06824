/*
 * Holds two nullable byte counts: active and total memstore size.
 */
package com.veldevel.ocp.perf.ash.model;

import lombok.Data;

@Data
public class Memstore {

    private Long activeMemstoreSizeByte;

    private Long totalMemstoreSizeByte;

}
