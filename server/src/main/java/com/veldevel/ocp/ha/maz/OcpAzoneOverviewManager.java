/*
 * Reads azone and azone-config overview rows straight from the metadata database with plain SQL,
 * mapping columns onto overview beans by property name.
 */
package com.veldevel.ocp.ha.maz;

import com.veldevel.ocp.core.metadb.repo.maz.model.OcpAzoneConfigOverview;
import com.veldevel.ocp.core.metadb.repo.maz.model.OcpAzoneInfoOverview;

import java.util.List;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class OcpAzoneOverviewManager {

    private static final String SELECT_OCP_AZONE_BY_NAME = "SELECT id, name, description FROM maz_azone WHERE name = ?";

    /**
     * The key column is backtick-quoted because key is a reserved word in MySQL.
     */
    private static final String SELECT_AZONE_CONFIG_BY_AZONE_ID = "SELECT id, azone_id, `key`, value FROM maz_azone_config WHERE azone_id = ?";

    @Autowired
    private JdbcTemplate metaJdbcTemplate;

    public Optional<OcpAzoneInfoOverview> findAzoneByName(String azoneName) {
        List<OcpAzoneInfoOverview> azones = metaJdbcTemplate.query(SELECT_OCP_AZONE_BY_NAME,
            new BeanPropertyRowMapper<>(OcpAzoneInfoOverview.class), azoneName);
        // If several azones share the name, the first row returned is used; no rows gives an empty
        // Optional.
        return CollectionUtils.isEmpty(azones) ? Optional.empty() : Optional.of(azones.get(0));
    }

    /**
     * Returns every config row of the azone, or an empty list when it has none.
     */
    public List<OcpAzoneConfigOverview> findAzoneConfigByAzoneId(Long azoneId) {
        return metaJdbcTemplate.query(SELECT_AZONE_CONFIG_BY_AZONE_ID,
            new BeanPropertyRowMapper<>(OcpAzoneConfigOverview.class), azoneId);
    }
}
