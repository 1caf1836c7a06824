package com.veldevel.ocp.common.util.hash;

import lombok.AllArgsConstructor;
import lombok.Data;

/** A checksum together with the algorithm that produced it. */
@Data
@AllArgsConstructor
public class ResolvedChecksum {

    private ChecksumAlgorithm algorithm;
    private String value;
}
