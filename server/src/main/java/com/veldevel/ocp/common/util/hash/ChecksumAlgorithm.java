/*
 * Names the digest, SHA-1 or SHA-256, that a ResolvedChecksum was computed with.
 */
package com.veldevel.ocp.common.util.hash;

public enum ChecksumAlgorithm {
    SHA1, SHA256
}
