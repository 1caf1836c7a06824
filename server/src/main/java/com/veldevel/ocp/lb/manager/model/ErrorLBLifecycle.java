/*
 * Defines a lifecycle fixed in the FAILED state with a given message. It refuses every transition
 * to or within the normal state, agrees to eviction, and makes check throw that message.
 */
package com.veldevel.ocp.lb.manager.model;

import com.veldevel.ocp.lb.manager.spi.AbstractLBLifecycle;
import com.veldevel.ocp.lb.manager.spi.LBLifecycleState;
import com.veldevel.ocp.lb.manager.spi.StateSet;

import java.lang.reflect.Field;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ErrorLBLifecycle extends AbstractLBLifecycle {

    public ErrorLBLifecycle(String errorMsg) {
        errorMessage = errorMsg;
        lifecycleState = LBLifecycleState.FAILED;

        // the parent's private stateSet field is filled with an empty set via reflection
        try {
            // The parent keeps stateSet private, so reflection installs an empty set; if that
            // fails the error is only logged and the object is still built.
            Field set = AbstractLBLifecycle.class.getDeclaredField("stateSet");
            set.setAccessible(true);
            set.set(this, new DefaultStateSet());
            set.setAccessible(false);
        } catch (Exception e) {
            log.error("set stateSet to ErrorLBLifecycle error:", e);
        }
    }

    @Override
    public boolean fromNewToNormal(StateSet stateSet) {
        return false;
    }

    @Override
    public boolean updateInStateOfNormal(StateSet stateSet) {
        return false;
    }

    @Override
    public boolean fromFailedToNormal(StateSet stateSet) {
        return false;
    }

    @Override
    public boolean toEvicted() {
        return true;
    }

    @Override
    public void check() {
        throw new RuntimeException(errorMessage);
    }
}
