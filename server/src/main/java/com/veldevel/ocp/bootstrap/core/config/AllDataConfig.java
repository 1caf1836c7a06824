package com.veldevel.ocp.bootstrap.core.config;

import java.util.LinkedHashMap;

/**
 * The DataConfig of every data source, by data source name.
 */
public class AllDataConfig extends LinkedHashMap<String, DataConfig> {
}
