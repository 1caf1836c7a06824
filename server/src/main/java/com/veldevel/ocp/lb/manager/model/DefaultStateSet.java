/*
 * Holds a tree of named string states in four hash maps: single values, nested sub-sets by name,
 * lists of values and lists of nested sets. Callers grow the tree through the create and put
 * methods, which reuse or build child sets. The map getters hand out the live maps, so edits
 * through them change this set directly.
 */
package com.veldevel.ocp.lb.manager.model;

import com.veldevel.ocp.lb.manager.spi.StateSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DefaultStateSet implements StateSet {

    private final Map<String, String> states = new HashMap<>();
    private final Map<String, StateSet> subStatesSet = new HashMap<>();
    private final Map<String, List<String>> statesList = new HashMap<>();
    private final Map<String, List<StateSet>> stateSetsList = new HashMap<>();

    // ==============state============================
    @Override
    public void putState(String key, String value) {
        // Entries with a null key or null value are dropped without notice, so getState never
        // returns a stored null.
        if (Objects.nonNull(key) && Objects.nonNull(value)) {
            states.put(key, value);
        }
    }

    @Override
    public StateSet createSubState(String key) {

        // Works as get-or-create: a second call with the same key returns the same child, so
        // writes through either reference land in one set; a null key yields null.
        if (Objects.nonNull(key)) {
            if (subStatesSet.containsKey(key)) {
                return subStatesSet.get(key);
            }
            DefaultStateSet stateSet = new DefaultStateSet();
            subStatesSet.put(key, stateSet);
            return stateSet;
        }
        return null;
    }

    @Override
    public String getState(String key) {
        return states.get(key);
    }

    public void removeState(String key) {
        states.remove(key);
    }

    @Override
    public StateSet getSubStateSet(String key) {
        return subStatesSet.get(key);
    }

    public void removeSubStateSet(String key) {
        subStatesSet.remove(key);
    }

    @Override
    public Map<String, String> getStatesMap() {
        // The backing map itself is returned, not a copy, so callers' puts and removes act on this
        // set.
        return states;
    }


    // ================ List of State and State Sets =============
    @Override
    public Map<String, StateSet> getSubStateMap() {
        return this.subStatesSet;
    }

    @Override
    public Map<String, List<String>> getStatesListMap() {
        return this.statesList;
    }

    @Override
    public Map<String, List<StateSet>> getStateSetsListMap() {
        return this.stateSetsList;
    }

    @Override
    public List<StateSet> getListOfStateSets(String key) {
        return getStateSetsListMap().get(key);
    }

    public void removeStateSetsList(String key) {
        this.stateSetsList.remove(key);
    }

    @Override
    public List<String> getListOfStates(String key) {
        return getStatesListMap().get(key);
    }

    public void removeStatesList(String key) {
        this.statesList.remove(key);
    }

    @Override
    public void putStateToStateList(String key, String value) {
        // A null key is ignored, but a null value is appended like any other; the first value for
        // a key creates its list and later ones append in call order.
        if (Objects.nonNull(key)) {
            if (statesList.containsKey(key)) {
                statesList.get(key).add(value);
            } else {
                List<String> newList = new ArrayList<>();
                newList.add(value);
                statesList.put(key, newList);
            }
        }
    }

    @Override
    public StateSet createStateSetInStateSetsList(String key) {
        // Unlike createSubState, each call adds a fresh empty set, so two calls with key "a" leave
        // a list of two distinct sets; a null key returns null.
        if (Objects.nonNull(key)) {
            StateSet newSet = new DefaultStateSet();
            if (stateSetsList.containsKey(key)) {
                stateSetsList.get(key).add(newSet);
            } else {
                List<StateSet> newList = new ArrayList<>();
                newList.add(newSet);
                stateSetsList.put(key, newList);
            }
            return newSet;
        }
        return null;
    }
}
