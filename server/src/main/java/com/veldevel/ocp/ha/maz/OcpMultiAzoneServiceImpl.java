/*
 * Works out the current availability zone (azone) of this node and derives site, config and
 * monitor-database addresses from it, falling back to global properties when the feature is off.
 * init reads the azone name from the environment once at startup, and every later lookup depends
 * on that stored name. The feature counts as enabled only when the configuration flag is on and
 * the runtime name is non-blank. Host-based lookups go from host to idc to azone.
 * makeCurrentAzoneIdcRelation persists a link between the current azone and a given idc.
 */
package com.veldevel.ocp.ha.maz;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.IdcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.maz.OcpAzoneConfigRepository;
import com.veldevel.ocp.core.metadb.repo.maz.OcpAzoneIdcRelationRepository;
import com.veldevel.ocp.core.metadb.repo.maz.OcpAzoneRepository;
import com.veldevel.ocp.core.metadb.repo.maz.model.OcpAzoneConfigOverview;
import com.veldevel.ocp.core.metadb.repo.maz.model.OcpAzoneEntity;
import com.veldevel.ocp.core.metadb.repo.maz.model.OcpAzoneIdcRelationEntity;
import com.veldevel.ocp.core.metadb.repo.maz.model.OcpAzoneInfoOverview;
import com.veldevel.ocp.core.property.OcpMetaProperties;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.ha.maz.model.OcpAzone;
import com.veldevel.ocp.ha.maz.model.OcpAzoneOverview;
import com.veldevel.ocp.ha.maz.model.OcpMultiAzoneState;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class OcpMultiAzoneServiceImpl implements OcpMultiAzoneService {

    @Autowired
    private OcpAzoneProperties azoneProperties;

    @Autowired
    private OcpAzoneServiceImpl azoneService;

    @Autowired
    private PropertyManager propertyManager;

    @Autowired
    private OcpMetaProperties ocpMetaProperties;

    @Autowired
    private HostRepository hostRepo;

    @Autowired
    private OcpAzoneRepository azoneRepo;

    @Autowired
    private OcpAzoneConfigRepository azoneConfigRepo;

    @Autowired
    private OcpAzoneOverviewManager ocpAzoneOverviewManager;

    @Autowired
    private OcpAzoneIdcRelationRepository azoneIdcRelationRepo;

    /**
     * Assigned only in init and only when the configuration flag is on, so it stays null whenever
     * the feature is configured off.
     */
    @Getter
    private String currentAzoneName;

    @PostConstruct
    public void init() {
        // Startup fails if the flag is on but the variable is blank or names no known azone, so a
        // node that passes init with the flag on always holds a resolvable name.
        if (azoneProperties.isEnabled()) {
            currentAzoneName = System.getenv("OCP_CURRENT_AZONE_NAME");
            log.info("OCP multi-azone enabled: {}", currentAzoneName);
            if (StringUtils.isBlank(currentAzoneName)) {
                throw new IllegalStateException("Environment parameters 'OCP_CURRENT_AZONE_NAME' not set");
            }
            ocpAzoneOverviewManager.findAzoneByName(currentAzoneName).orElseThrow(() ->
                    ErrorCodes.MAZ_CURRENT_AZONE_INVALID.exception(currentAzoneName));
        } else {
            log.info("OCP multi-azone not enabled");
        }
    }

    @Override
    public boolean isConfigEnabled() {
        return azoneProperties.isEnabled();
    }

    @Override
    public boolean isRuntimeEnabled() {
        // The single-argument isNoneBlank is true only for a non-null string that has
        // non-whitespace content.
        return StringUtils.isNoneBlank(this.currentAzoneName);
    }

    @Override
    public boolean isEnabled() {
        // Both halves are needed because the flag alone says nothing about whether init stored a
        // name.
        return azoneProperties.isEnabled() && isRuntimeEnabled();
    }

    @Override
    public boolean isConfigNotEnabled() {
        return azoneProperties.isNotEnabled();
    }

    @Override
    public boolean isRuntimeNotEnabled() {
        return StringUtils.isBlank(this.currentAzoneName);
    }

    @Override
    public boolean isNotEnabled() {
        // True as soon as either the configuration flag is off or no runtime name is held.
        return azoneProperties.isNotEnabled() || isRuntimeNotEnabled();
    }

    @Override
    public OcpMultiAzoneState state() {
        return OcpMultiAzoneState.builder().enabled(isEnabled()).build();
    }

    @Override
    public OcpAzone currentAzone() {
        // Checked first so a disabled node gets MAZ_NOT_ENABLED instead of a lookup with a null
        // name.
        ExceptionUtils.require(isEnabled(), ErrorCodes.MAZ_NOT_ENABLED);
        return azoneService.findAzoneByName(currentAzoneName).orElseThrow(() ->
                ErrorCodes.MAZ_CURRENT_AZONE_INVALID.exception(this.currentAzoneName));
    }

    @Override
    public OcpAzoneOverview overview() {
        List<OcpAzone> azones = azoneService.listAllAzones();
        // All azones are listed in both branches; only the current azone is left out when
        // disabled.
        if (isNotEnabled()) {
            return OcpAzoneOverview.builder().enabled(false).azones(azones).build();
        }
        OcpAzone azone = currentAzone();
        return OcpAzoneOverview.builder().enabled(true).azones(azones).current(azone).build();
    }

    @Override
    public String getCurrentOcpAddress() {
        if (isEnabled()) {
            return currentAzone().effectiveSiteUrl;
        }
        return propertyManager.getOcpAddress();
    }

    @Override
    public String getConfigAddress(Optional<OcpAzone> azone) {
        // The orElse argument is evaluated eagerly, so the global config address is read even when
        // an azone is present.
        return azone.map(it -> it.effectiveConfigSiteUrl).orElse(propertyManager.getConfigAddress());
    }

    @Override
    public String getCurrentConfigAddress() {
        if (isEnabled()) {
            return currentAzone().effectiveConfigSiteUrl;
        }
        return propertyManager.getConfigAddress();
    }

    @Override
    public PropertyManager.MonitorDbProperties getEffectiveMonitorDbProperties() {
        final PropertyManager.MonitorDbProperties properties = ocpMetaProperties.getMonitorDbProperties();
        // Only the flag is tested here; once it is on, currentAzoneOverview applies the full
        // enabled check and throws if the runtime name is missing.
        if (isConfigNotEnabled()) {
            return properties;
        }
        final OcpAzoneInfoOverview azone = currentAzoneOverview();
        final PropertyManager.MonitorDbProperties.Builder builder = properties.toBuilder();
        // Collectors.toMap throws IllegalStateException if two config rows share the same key.
        Map<String, OcpAzoneConfigOverview> configs = ocpAzoneOverviewManager.findAzoneConfigByAzoneId(azone.id)
                .stream()
                .collect(Collectors.toMap(it -> it.key, it -> it));
        OcpAzoneConfigOverview host = configs.get("ocp.monitordb.host");
        if (host != null && StringUtils.isNoneBlank(host.value)) {
            builder.host(host.value);
        }
        OcpAzoneConfigOverview port = configs.get("ocp.monitordb.port");
        if (port != null && StringUtils.isNoneBlank(port.value)) {
            builder.port(port.value);
        }
        OcpAzoneConfigOverview username = configs.get("ocp.monitordb.username");
        if (username != null && StringUtils.isNoneBlank(username.value)) {
            builder.username(username.value);
        }
        OcpAzoneConfigOverview password = configs.get("ocp.monitordb.password");
        if (password != null && StringUtils.isNoneBlank(password.value)) {
            builder.password(password.value);
        }
        OcpAzoneConfigOverview publicKey = configs.get("ocp.monitordb.public-key");
        if (publicKey != null && StringUtils.isNoneBlank(publicKey.value)) {
            builder.publicKey(publicKey.value);
        }
        OcpAzoneConfigOverview database = configs.get("ocp.monitordb.database");
        if (database != null && StringUtils.isNoneBlank(database.value)) {
            builder.database(database.value);
        }
        return builder.build();
    }

    /**
     * Resolves through the overview manager rather than azoneService because the config lookup
     * above needs the azone id from OcpAzoneInfoOverview.
     */
    private OcpAzoneInfoOverview currentAzoneOverview() {
        ExceptionUtils.require(isEnabled(), ErrorCodes.MAZ_NOT_ENABLED);
        return ocpAzoneOverviewManager.findAzoneByName(currentAzoneName).orElseThrow(() ->
                ErrorCodes.MAZ_CURRENT_AZONE_INVALID.exception(this.currentAzoneName));
    }

    @Override
    public Optional<OcpAzone> getOcpAzoneByHostId(Long hostId) {
        // Validation runs before the enabled check, so a null id is rejected even when the feature
        // is off.
        Validate.notNull(hostId, "Host id require non-null");
        if (isNotEnabled()) {
            return Optional.empty();
        }
        // An unknown host id raises IllegalStateException instead of returning empty, so callers
        // can tell a missing host apart from a host outside any azone.
        HostEntity host = hostRepo.findById(hostId).orElseThrow(() -> new IllegalStateException("Host not exists: " + hostId));
        return azoneService.findAzoneByIdc(host.getIdc().getId());
    }

    @Override
    public String getEffectiveConfigAddressByHostId(Long hostId) {
        // Falls back to the global config address when the feature is off or the host's idc
        // belongs to no azone.
        return getOcpAzoneByHostId(hostId).map(it -> it.effectiveConfigSiteUrl).orElse(propertyManager.getConfigAddress());
    }

    @Override
    public String getSiteAddressByHostId(Long hostId) {
        // Same fallback rule as the config address, using the site URL and the global OCP address.
        return getOcpAzoneByHostId(hostId).map(it -> it.effectiveSiteUrl).orElse(propertyManager.getOcpAddress());
    }

    @Override
    public void makeCurrentAzoneIdcRelation(IdcEntity idc) {
        // The disabled check comes before validation, so a null idc is silently ignored when the
        // feature is off.
        if (isNotEnabled()) { return; }
        Validate.notNull(idc, "Idc require non-null");
        OcpAzoneEntity azone = azoneRepo.findByName(currentAzoneName).orElseThrow(() ->
                ErrorCodes.MAZ_CURRENT_AZONE_INVALID.exception(this.currentAzoneName));
        // Links the idc to the azone named at startup, never to the azone of some other host.
        OcpAzoneIdcRelationEntity relation = OcpAzoneIdcRelationEntity.builder().azone(azone).idc(idc).build();
        azoneIdcRelationRepo.save(relation);
        log.info("Make azone-idc relation, azoneId={}, azoneName={}, idcId={}, idcName={}",
                azone.id, azone.name, idc.getId(), idc.getName());
    }
}
