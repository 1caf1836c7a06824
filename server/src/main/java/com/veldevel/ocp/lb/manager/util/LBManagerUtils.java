/*
 * Moves hierarchical state between Jackson JSON trees and StateSet objects, and deep-copies one
 * StateSet into another. A StateSet holds four kinds of entries: plain string states, named
 * sub-sets, named lists of strings and named lists of nested sets. Each method walks these four
 * maps and recurses into nested sets. One shared ObjectMapper builds every node.
 */
package com.veldevel.ocp.lb.manager.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldevel.ocp.lb.manager.model.DefaultStateSet;
import com.veldevel.ocp.lb.manager.spi.StateSet;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LBManagerUtils {
    /**
     * Used only as a node factory and for valueToTree, so sharing one static instance across calls
     * is fine.
     */
    private static ObjectMapper mapper = new ObjectMapper();

    /**
     * Adds the origin's entries into targetSet without clearing what is already there; nested sets
     * are created through the target's own factory methods and then filled recursively, so the
     * copy has none of the origin's set objects.
     */
    public static void copyStateSet(StateSet targetSet, StateSet originSet) {
        Map<String, String> states = originSet.getStatesMap();
        for (String key: states.keySet()) {
            targetSet.putState(key, states.get(key));
        }
        Map<String, StateSet> subStateSet = originSet.getSubStateMap();
        for (String key : subStateSet.keySet()) {
            StateSet newStateSet = targetSet.createSubState(key);
            copyStateSet(newStateSet, subStateSet.get(key));
        }
        Map<String, List<String>> statesList = originSet.getStatesListMap();
        for (String key : statesList.keySet()) {
            List<String> list = statesList.get(key);
            for (String s : list) {
                targetSet.putStateToStateList(key, s);
            }
        }
        Map<String, List<StateSet>> stateSetsList = originSet.getStateSetsListMap();
        for (String key : stateSetsList.keySet()) {
            List<StateSet> list = stateSetsList.get(key);
            for (StateSet set : list) {
                StateSet newSet = targetSet.createStateSetInStateSetsList(key);
                copyStateSet(newSet, set);
            }
        }
    }

    /**
     * A null info returns a new empty DefaultStateSet and ignores the passed set; a null stateSet
     * is replaced by a new one and the call is repeated once. Info that is not a JSON object
     * leaves the set unchanged.
     */
    public static StateSet convertJsonToStateSet(StateSet stateSet, JsonNode info) {
        if (info == null) {
            return new DefaultStateSet();
        }
        if (stateSet == null) {
            stateSet = new DefaultStateSet();
            return convertJsonToStateSet(stateSet, info);
        }
        if (info.isObject()) {
            Iterator<String> it = info.fieldNames();
            while (it.hasNext()) {
                String key = it.next();
                JsonNode value = info.get(key);
                // Scalars of any JSON type are stored as text via asText, e.g. {"port":80} stores
                // "80".
                if (value.isValueNode()) {
                    stateSet.putState(key, value.asText());
                } else if (value.isObject()) {
                    StateSet subStateSet = stateSet.createSubState(key);
                    convertJsonToStateSet(subStateSet, value);
                } else if (value.isArray()) {
                    Iterator<JsonNode> elements = value.elements();
                    while (elements.hasNext()) {
                        JsonNode element = elements.next();
                        // Nested arrays inside an array are skipped. A mixed array such as
                        // [1,{"a":2}] is split into a string list and a set list under the same
                        // key.
                        if (element.isValueNode()) {
                            stateSet.putStateToStateList(key, element.asText());
                        } else if (element.isObject()) {
                            StateSet newSet = stateSet.createStateSetInStateSetsList(key);
                            convertJsonToStateSet(newSet, element);
                        }
                    }
                }
            }
        }
        return stateSet;
    }

    /**
     * Every value comes back as a JSON string, so {"port":80} returns as {"port":"80"}. All four
     * maps write onto one ObjectNode by key, so when a key appears in more than one map, the map
     * written last replaces the earlier value.
     */
    public static JsonNode convertStateSetToJson(StateSet stateSet) {
        ObjectNode objectNode = mapper.createObjectNode();
        for (String key : stateSet.getStatesMap().keySet()) {
            objectNode.put(key, stateSet.getState(key));
        }
        for (String key : stateSet.getSubStateMap().keySet()) {
            objectNode.set(key, convertStateSetToJson(stateSet.getSubStateSet(key)));
        }
        for (String key : stateSet.getStatesListMap().keySet()) {
            ArrayNode list = mapper.createArrayNode();
            List<String> states = stateSet.getListOfStates(key);
            for (String state: states) {
                list.add(state);
            }
            objectNode.set(key, list);
        }
        for (String key : stateSet.getStateSetsListMap().keySet()) {
            ArrayNode list = mapper.createArrayNode();
            List<StateSet> stateSetList = stateSet.getListOfStateSets(key);
            for (StateSet set : stateSetList) {
                list.add(convertStateSetToJson(set));
            }
            objectNode.set(key, list);
        }
        return objectNode;
    }

    /**
     * The raw Map is converted with the mapper's default settings.
     */
    public static JsonNode convertMapToJson(Map config) {
        return mapper.valueToTree(config);
    }
}
