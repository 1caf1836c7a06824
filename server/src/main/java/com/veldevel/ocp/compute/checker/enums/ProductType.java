/*
 * Maps product names to constants and back, using the display value such as "OBProxy" as the JSON
 * form.
 */
package com.veldevel.ocp.compute.checker.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public enum ProductType {

    OCEANBASE("OceanBase"),

    OB_PROXY("OBProxy"),

    BINLOG("Binlog");


    ProductType(String value) {
        this.value = value;
    }

    private String value;

    @Override
    @JsonValue
    public String toString() {
        return String.valueOf(value);
    }

    /**
     * Matching on the display value ignores case, so "obproxy" gives OB_PROXY; unknown or null
     * text throws IllegalArgumentException instead of returning null.
     */
    @JsonCreator
    public static ProductType fromValue(String text) {
        for (ProductType b : ProductType.values()) {
            if (String.valueOf(b.value).equalsIgnoreCase(text)) {
                return b;
            }
        }
        throw new IllegalArgumentException("Wrong product type: " + text);
    }

    @JsonCreator
    public static List<ProductType> fromValues(List<String> productTypeStrs) {
        // A null list becomes empty; one unknown entry makes fromValue throw, which aborts the
        // whole list.
        if (productTypeStrs == null) {
            return Collections.emptyList();
        }
        return productTypeStrs.stream()
                .map(ProductType::fromValue)
                .collect(Collectors.toList());
    }

    @JsonCreator
    public static List<String> toStringList(List<ProductType> productTypes) {
        // Null becomes an empty list; otherwise each constant maps to its display value, e.g.
        // [OB_PROXY] gives ["OBProxy"].
        if (productTypes == null) {
            return Collections.emptyList();
        }
        return productTypes.stream()
                .map(ProductType::toString)
                .collect(Collectors.toList());
    }
}
