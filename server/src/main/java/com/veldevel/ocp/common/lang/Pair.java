package com.veldevel.ocp.common.lang;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Two values; equal when both values are equal.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Pair<L, R> {

    private L left;
    private R right;

    public static <L, R> Pair<L, R> of(L left, R right) {
        return new Pair<>(left, right);
    }
}
