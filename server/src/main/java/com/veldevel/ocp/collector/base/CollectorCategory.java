/*
 * Holds one node of a category tree as a mutable Lombok bean, with children kept both as plain
 * names and as nested objects.
 */
package com.veldevel.ocp.collector.base;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates accessors, equals, hashCode, toString, a builder and both constructors from
 * these fields, so adding a field changes all of them.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class CollectorCategory {

    private Long id;

    private Long level;

    private Boolean isLeafCategory;

    private String name;

    private String displayName;

    private String description;

    private String docLink;

    private Long scenarioId;

    private List<String> subs;

    private List<CollectorCategory> subCategories;

    private List<CollectorCollectItemRecord> itemRecords;

    private OffsetDateTime createTime;

    private OffsetDateTime updateTime;
}
