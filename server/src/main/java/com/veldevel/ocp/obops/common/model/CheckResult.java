/*
 * Mutable check outcome that starts valid and collects messages explaining its current state.
 */
package com.veldevel.ocp.obops.common.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class CheckResult {
    private boolean valid = true;
    private List<String> messages = new ArrayList<>();

    public CheckResult invalid(String message) {
        // The first failure discards the success messages, so an invalid result lists only failure
        // reasons, and later valid() calls add nothing.
        if (valid) {
            messages.clear();
        }
        valid = false;
        messages.add(message);
        return this;
    }

    public CheckResult valid(String message) {
        if (valid) {
            messages.add(message);
        }
        return this;
    }
}
