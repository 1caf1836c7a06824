package com.veldevel.ocp.core.metadb.repo.maz.model;

import lombok.Data;

/**
 * A maz_azone row read through JdbcTemplate (BeanPropertyRowMapper fills it by its setters).
 */
@Data
public class OcpAzoneInfoOverview {

    public Long id;

    public String name;

    public String description;
}
