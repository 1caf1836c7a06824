/*
 * Lombok data holder for one collected item, linked to its collection record by collectRecordId,
 * with the item's result as text.
 */
package com.veldevel.ocp.collector.base;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CollectorCollectItemRecord {

    private Long id;

    private Long collectRecordId;

    private String itemName;

    private String parentItemName;

    private String result;
}
