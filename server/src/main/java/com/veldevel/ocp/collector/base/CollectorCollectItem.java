package com.veldevel.ocp.collector.base;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One item a Collection gathers; T is the type of the item's collected data.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CollectorCollectItem<T> {

    private String itemName;

    private String parentItemName;

    private T data;
}
