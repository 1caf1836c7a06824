package com.veldevel.ocp.lb.manager.spi;

import java.util.List;
import java.util.Map;

/**
 * A nested key/value store describing an LB object: single states, named sub-sets, lists of states
 * and lists of sets. It is stored as JSON (objects, arrays of strings, arrays of objects).
 */
public interface StateSet {

    void putState(String key, String value);

    StateSet createSubState(String key);

    String getState(String key);

    StateSet getSubStateSet(String key);

    Map<String, String> getStatesMap();

    Map<String, StateSet> getSubStateMap();

    Map<String, List<String>> getStatesListMap();

    Map<String, List<StateSet>> getStateSetsListMap();

    List<StateSet> getListOfStateSets(String key);

    List<String> getListOfStates(String key);

    void putStateToStateList(String key, String value);

    StateSet createStateSetInStateSetsList(String key);
}
