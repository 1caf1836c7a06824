package com.veldevel.ocp.core.constant.obproxy;

import lombok.Getter;

/**
 * How an obproxy finds its OB clusters: through the config URL, or a fixed root server list.
 */
@Getter
public enum ObproxyWorkMode {
    CONFIG_URL("ConfigUrl"),
    RS_LIST("RsList");

    private final String value;

    ObproxyWorkMode(String value) {
        this.value = value;
    }
}
