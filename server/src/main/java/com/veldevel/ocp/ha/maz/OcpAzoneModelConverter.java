/*
 * Converts multi-azone persistence entities into API models and masks sensitive configuration
 * values on request. Azone entities become models carrying their linked IDCs, and server entities
 * become host-and-port instances. Per-azone config rows become either single parameters or a
 * parameter group that collects every azone's value for one property key, along with the latest
 * update time seen.
 */
package com.veldevel.ocp.ha.maz;

import com.veldevel.ocp.core.common.OcpInstance;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.IdcEntity;
import com.veldevel.ocp.core.metadb.repo.maz.model.OcpAzoneConfigEntity;
import com.veldevel.ocp.core.metadb.repo.maz.model.OcpAzoneEntity;
import com.veldevel.ocp.core.metadb.repo.maz.model.OcpAzoneServerEntity;
import com.veldevel.ocp.core.model.host.Idc;
import com.veldevel.ocp.core.model.mappers.HostMapper;
import com.veldevel.ocp.core.property.PropertyMeta;
import com.veldevel.ocp.ha.maz.constants.ConfigKey;
import com.veldevel.ocp.ha.maz.model.OcpAzone;
import com.veldevel.ocp.ha.maz.model.OcpAzoneParameter;
import com.veldevel.ocp.ha.maz.model.OcpAzoneParameterGroup;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class OcpAzoneModelConverter {

    /**
     * Shown in place of a value whose ConfigKey is marked sensitive when the caller asks for
     * desensitizing.
     */
    static final String MASK = "******";

    public OcpAzone mapToModel(OcpAzoneEntity e) {
        OcpAzone azone = new OcpAzone();
        azone.setId(e.id);
        azone.setName(e.name);
        azone.setDescription(e.description);
        azone.setCreateTime(e.createTime);
        azone.setUpdateTime(e.updateTime);
        // A null IDC relation list gives the model an empty list rather than null.
        if (e.idcRelations == null) {
            azone.setIdcs(Collections.emptyList());
        } else {
            azone.setIdcs(e.idcRelations.stream()
                    .map(it -> mapToModel(it.idc))
                    .collect(Collectors.toList()));
        }
        return azone;
    }

    private Idc mapToModel(IdcEntity entity) {
        return HostMapper.INSTANCE.toIdc(entity);
    }

    public OcpAzoneParameter mapToModel(OcpAzoneConfigEntity e, boolean desensitize) {
        ConfigKey key = ConfigKey.getByKey(e.key);
        return OcpAzoneParameter.builder()
                .id(e.id)
                .createTime(e.createTime)
                .updateTime(e.updateTime)
                .key(e.key)
                .value(key.sensitive && desensitize ? MASK : e.value)
                .build();
    }

    public OcpInstance mapToModel(OcpAzoneServerEntity entity) {
        OcpInstance instance = new OcpInstance();
        instance.host = entity.host;
        instance.port = entity.port;
        return instance;
    }

    /**
     * Builds the group for one property from configsByKey, which is indexed by property key; rows
     * stored under other keys are ignored.
     */
    public OcpAzoneParameterGroup mapToModel(PropertyMeta property,
            Map<String, List<OcpAzoneConfigEntity>> configsByKey,
            boolean desensitize) {
        List<OcpAzoneConfigEntity> configsOfKey = configsByKey.get(property.getKey());
        // Held in an AtomicReference because the lambda below cannot reassign a local variable; it
        // starts at the property's own update time and only moves forward.
        AtomicReference<OffsetDateTime> updateTime = new AtomicReference<>(property.getUpdateTime());
        List<OcpAzoneParameterGroup.Config> configs;
        if (configsOfKey != null && configsOfKey.size() > 0) {
            configs = configsOfKey.stream()
                    .map(it -> {
                        ConfigKey key = ConfigKey.getByKey(it.key);
                        // Keeps the latest non-null time: a property time of 10:00 with rows at
                        // 09:00 and 11:00 ends as 11:00, and a null start takes the first non-null
                        // row time.
                        if (updateTime.get() == null) {
                            if (it.updateTime != null) {
                                updateTime.set(it.updateTime);
                            }
                        } else if (it.updateTime != null && it.updateTime.compareTo(
                                updateTime.get()) > 0) {
                            updateTime.set(it.updateTime);
                        }
                        if (key.sensitive && desensitize) {
                            return new OcpAzoneParameterGroup.Config(it.azone.id, it.azone.name,
                                    MASK);
                        }
                        return new OcpAzoneParameterGroup.Config(it.azone.id, it.azone.name,
                                it.value);
                    })
                    .collect(Collectors.toList());
        } else {
            // No configs for the key gives an empty value list, and the update time stays the
            // property's own, possibly null.
            configs = Collections.emptyList();
        }
        return OcpAzoneParameterGroup.builder()
                .key(property.getKey())
                .description(property.getDescription())
                .defaultValue(property.getValue())
                .values(configs)
                .type(ConfigKey.getByKey(property.getKey()).type)
                .updateTime(updateTime.get())
                .build();
    }
}
