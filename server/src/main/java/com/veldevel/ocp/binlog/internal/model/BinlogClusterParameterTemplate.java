package com.veldevel.ocp.binlog.internal.model;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A binlog cluster parameter template as shown to users. Built-in ones carry localized name and
 * description.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BinlogClusterParameterTemplate {

    private Long id;

    private String name;

    private String description;

    private Boolean builtIn;

    private List<BinlogClusterParameterWithValue> parameters;

    private String createUser;

    private String updateUser;

    private OffsetDateTime createTime;

    private OffsetDateTime updateTime;
}
