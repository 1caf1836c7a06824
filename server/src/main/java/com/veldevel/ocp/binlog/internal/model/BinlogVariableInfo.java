/*
 * Lombok @Data bean describing one binlog variable: its name, value type, default value,
 * description, whether changing it needs a restart, and a version. The four argument constructors
 * cover each combination of supplying needRestart and version.
 */
package com.veldevel.ocp.binlog.internal.model;

import com.veldevel.ocp.core.constant.binlog.BinlogVariableValueType;

import lombok.Data;

@Data
public class BinlogVariableInfo {
    private String name;
    private BinlogVariableValueType valueType;
    private String defaultValue;
    private String description;
    /**
     * Defaults to true for every constructor that does not take needRestart, including the
     * no-argument one. The constructors that take it store whatever is passed, null included.
     */
    private Boolean needRestart = true;
    /**
     * Left null unless one of the two constructors taking a version string is used.
     */
    private String version;

    public BinlogVariableInfo() {}

    public BinlogVariableInfo(String name, BinlogVariableValueType valueType, String defaultValue,
            String description) {
        this.name = name;
        this.valueType = valueType;
        this.defaultValue = defaultValue;
        this.description = description;
    }

    public BinlogVariableInfo(String name, BinlogVariableValueType valueType, String defaultValue,
            String description, Boolean needRestart) {
        this.name = name;
        this.valueType = valueType;
        this.defaultValue = defaultValue;
        this.description = description;
        this.needRestart = needRestart;
    }

    public BinlogVariableInfo(String name, BinlogVariableValueType valueType, String defaultValue,
            String description, String version) {
        this.name = name;
        this.valueType = valueType;
        this.defaultValue = defaultValue;
        this.description = description;
        this.version = version;
    }

    public BinlogVariableInfo(String name, BinlogVariableValueType valueType, String defaultValue,
            String description, Boolean needRestart, String version) {
        this.name = name;
        this.valueType = valueType;
        this.defaultValue = defaultValue;
        this.description = description;
        this.needRestart = needRestart;
        this.version = version;
    }
}
