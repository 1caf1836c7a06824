package com.veldevel.ocp.alarm.model;

import java.util.LinkedHashMap;

/**
 * Labels of an alarm, by name.
 */
public class OcpLabels extends LinkedHashMap<String, String> {

    private static final long serialVersionUID = 1L;
}
