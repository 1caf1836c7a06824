package com.veldevel.ocp.core.metadb.repo.maz.model;

import lombok.Data;

/**
 * A maz_azone_config row read through JdbcTemplate (BeanPropertyRowMapper fills it by its setters).
 */
@Data
public class OcpAzoneConfigOverview {

    public Long id;

    public Long azoneId;

    public String key;

    public String value;
}
