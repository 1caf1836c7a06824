package com.veldevel.ocp.lb.manager.spi;

import java.util.List;
import java.util.Map;

/**
 * Base of every LB object implementation. Its state set is the private field {@code stateSet}, which
 * the manager sets by reflection (to a fresh set filled from the stored state) after the factory built
 * the object; every StateSet method delegates to it.
 */
public abstract class AbstractLBLifecycle implements LBLifecycle {

    private StateSet stateSet;

    protected String errorMessage;

    protected LBLifecycleState lifecycleState;

    /**
     * 200 means no error, as in TargetStateAndCurrentStateWrapper.
     */
    protected int errorCode = 200;

    @Override
    public LBLifecycleState getLifecycleState() {
        return lifecycleState;
    }

    @Override
    public void setLifecycleState(LBLifecycleState lifecycleState) {
        this.lifecycleState = lifecycleState;
    }

    @Override
    public abstract boolean fromNewToNormal(StateSet stateSet);

    @Override
    public abstract boolean updateInStateOfNormal(StateSet stateSet);

    @Override
    public abstract boolean fromFailedToNormal(StateSet stateSet);

    @Override
    public abstract boolean toEvicted();

    @Override
    public abstract void check();

    /**
     * Nothing to mask by default.
     */
    @Override
    public void desensitization() {
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    // ============== StateSet, delegated to stateSet ==============

    @Override
    public void putState(String key, String value) {
        stateSet.putState(key, value);
    }

    @Override
    public StateSet createSubState(String key) {
        return stateSet.createSubState(key);
    }

    @Override
    public String getState(String key) {
        return stateSet.getState(key);
    }

    @Override
    public StateSet getSubStateSet(String key) {
        return stateSet.getSubStateSet(key);
    }

    @Override
    public Map<String, String> getStatesMap() {
        return stateSet.getStatesMap();
    }

    @Override
    public Map<String, StateSet> getSubStateMap() {
        return stateSet.getSubStateMap();
    }

    @Override
    public Map<String, List<String>> getStatesListMap() {
        return stateSet.getStatesListMap();
    }

    @Override
    public Map<String, List<StateSet>> getStateSetsListMap() {
        return stateSet.getStateSetsListMap();
    }

    @Override
    public List<StateSet> getListOfStateSets(String key) {
        return stateSet.getListOfStateSets(key);
    }

    @Override
    public List<String> getListOfStates(String key) {
        return stateSet.getListOfStates(key);
    }

    @Override
    public void putStateToStateList(String key, String value) {
        stateSet.putStateToStateList(key, value);
    }

    @Override
    public StateSet createStateSetInStateSetsList(String key) {
        return stateSet.createStateSetInStateSetsList(key);
    }
}
