package com.veldevel.ocp.core.property;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;

/**
 * The properties about the platform's own deployment: its monitordb and those that each availability zone may
 * override (rows of config_properties flagged multi_azone).
 */
@Component
public class OcpMetaProperties {

    private final PropertyService propertyService;
    private final PropertyManager propertyManager;

    public OcpMetaProperties(PropertyService propertyService, PropertyManager propertyManager) {
        this.propertyService = propertyService;
        this.propertyManager = propertyManager;
    }

    public PropertyManager.MonitorDbProperties getMonitorDbProperties() {
        return propertyManager.getMonitorDbProperties();
    }

    /** A page of the per-zone properties, by key; keyword (if not blank) filters keys by substring. */
    public Page<PropertyMeta> findAzoneProperties(String keyword, Pageable pageable) {
        List<PropertyMeta> all = propertyService.findAll().stream()
                .filter(PropertyMeta::isMultiAzone)
                .filter(p -> StringUtils.isBlank(keyword) || StringUtils.containsIgnoreCase(p.getKey(), keyword))
                .collect(Collectors.toList());
        if (pageable == null || pageable.isUnpaged()) {
            return new PageImpl<>(all);
        }
        int from = (int) Math.min(pageable.getOffset(), all.size());
        int to = Math.min(from + pageable.getPageSize(), all.size());
        return new PageImpl<>(all.subList(from, to), pageable, all.size());
    }
}
