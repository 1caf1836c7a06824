package com.veldevel.ocp.storage.object.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A stored object as callers see it: the file {@code name} in {@code bucket}, its size and hashes.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObjectStorageMeta {

    private Long id;
    private String bucket;
    private String bucketType;
    private String name;
    private String extension;
    private Long totalSize;
    private String sha1;
    private String sha256;
    private OffsetDateTime createTime;
}
