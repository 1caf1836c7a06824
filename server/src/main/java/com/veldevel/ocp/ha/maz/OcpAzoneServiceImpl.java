/*
 * Reads and edits per-azone configuration overrides and builds OcpAzone views from repository
 * entities. Each lookup converts entities to models, then fills in the live server instances and
 * the effective site, config-site and monitor database addresses, where a non-blank azone override
 * wins over the global property. The list forms fetch servers and overrides for all azones with
 * one query each, keyed by name and by id; the single lookups query per azone. The two write
 * methods insert, update or delete override rows: one applies a single key across many azones, the
 * other applies many keys to a single azone.
 */
package com.veldevel.ocp.ha.maz;

import com.google.common.collect.Lists;
import com.veldevel.ocp.common.lang.pattern.Standard;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.maz.OcpAzoneConfigRepository;
import com.veldevel.ocp.core.metadb.repo.maz.OcpAzoneRepository;
import com.veldevel.ocp.core.metadb.repo.maz.OcpAzoneServerRepository;
import com.veldevel.ocp.core.metadb.repo.maz.model.OcpAzoneConfigEntity;
import com.veldevel.ocp.core.metadb.repo.maz.model.OcpAzoneEntity;
import com.veldevel.ocp.core.metadb.repo.maz.model.OcpAzoneServerEntity;
import com.veldevel.ocp.core.property.OcpMetaProperties;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.property.PropertyMeta;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.ha.maz.constants.ConfigKey;
import com.veldevel.ocp.ha.maz.model.OcpAzone;
import com.veldevel.ocp.ha.maz.model.OcpAzoneParameterGroup;
import com.veldevel.ocp.ha.maz.request.AzoneParameterSetValuesRequest;
import com.veldevel.ocp.ha.maz.request.AzoneSetParametersRequest;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Service;

@Service
public class OcpAzoneServiceImpl implements OcpAzoneService {

    /**
     * These are the per-azone override keys consulted by attachDefaultParameters0 to compute the
     * effective addresses.
     */
    public static final List<String> DEFAULTS = Lists.newArrayList(
            ConfigKey.SITE_URL,
            ConfigKey.PRIV_SITE_URL,
            ConfigKey.MONITORDB_HOST,
            ConfigKey.MONITORDB_PORT).stream()
            .map(it -> it.value)
            .collect(Collectors.toList());

    @Autowired
    private OcpAzoneModelConverter converter;

    @Autowired
    private OcpAzoneRepository azoneRepo;

    @Autowired
    private OcpAzoneConfigRepository azoneConfigRepo;

    @Autowired
    private OcpAzoneServerRepository azoneServerRepo;

    /**
     * Supplies the global monitor database host and port used when an azone has no override of its
     * own.
     */
    @Autowired
    private OcpMetaProperties ocpMetaProperties;

    /**
     * Supplies the global site and config addresses used as fallbacks in attachDefaultParameters0.
     */
    @Autowired
    private PropertyManager propertyManager;

    @Override
    public List<OcpAzone> listAllAzones() {
        // Loads every azone without paging. Each entity is converted first so that the attach
        // steps can set fields on the models that are returned.
        List<OcpAzone> azones = azoneRepo.findAll().stream()
                .map(converter::mapToModel)
                .collect(Collectors.toList());
        // A Supplier is passed so the same list can be streamed twice: once to collect the ids for
        // a single batch query, once to attach results.
        attachDefaultParameters(azones::stream);
        // Server instances are filled in by a second batch query, keyed by azone name rather than
        // by id.
        attachServers(azones::stream);
        return azones;
    }

    @Override
    public Page<OcpAzone> listAllAzones(Pageable pageable) {
        // Page.map yields a page whose content holds the converted models, and the suppliers
        // stream that same content, so the fields set by the attach steps appear in the returned
        // page.
        Page<OcpAzone> page = azoneRepo.findAll(pageable).map(it -> converter.mapToModel(it));
        attachDefaultParameters(page::stream);
        attachServers(page::stream);
        return page;
    }

    @Override
    public Optional<OcpAzone> findAzoneById(Long id) {
        // An unknown id yields an empty Optional and skips both attach steps, so no further
        // queries run.
        Optional<OcpAzone> optional = azoneRepo.findById(id).map(converter::mapToModel);
        optional.ifPresent(it -> {
            attachServers(it);
            attachDefaultParameters(it);
        });
        return optional;
    }

    public Optional<OcpAzone> findAzoneByName(String name) {
        Optional<OcpAzone> optional = azoneRepo.findByName(name).map(converter::mapToModel);
        optional.ifPresent(it -> {
            attachServers(it);
            attachDefaultParameters(it);
        });
        return optional;
    }

    /**
     * Looks up the azone tied to an IDC id; the repository returns it as an Optional, so at most
     * one azone is enriched.
     */
    public Optional<OcpAzone> findAzoneByIdc(Long idcId) {
        Optional<OcpAzone> optional = azoneRepo.findByIdc(idcId).map(converter::mapToModel);
        optional.ifPresent(it -> {
            attachServers(it);
            attachDefaultParameters(it);
        });
        return optional;
    }

    /**
     * Only servers whose expiry is now or later are reported. Rows awaiting the daemon's cleaning
     * are hidden here.
     */
    private void attachServers(OcpAzone azone) {
        // Server rows are matched on the azone's name, not its id.
        List<OcpAzoneServerEntity> servers = azoneServerRepo.findByAzoneName(azone.name);
        if (servers.size() > 0) {
            // The current time is read again for each row, so rows are compared against slightly
            // different instants.
            azone.instances = servers.stream()
                    .filter(it -> it.expiredTime.compareTo(OffsetDateTime.now()) >= 0)
                    .map(it -> converter.mapToModel(it))
                    .collect(Collectors.toList());
        } else {
            azone.instances = Collections.emptyList();
        }
    }

    /**
     * This is the batch form of attachServers. It makes one query for all azone names, then groups
     * the rows by azone name.
     */
    private void attachServers(Supplier<Stream<OcpAzone>> azonesSupplier) {
        // Names are collected because server rows are grouped by their azoneName field; a repeated
        // name simply appears twice in the IN list.
        List<String> azoneNames = azonesSupplier.get().map(it -> it.name).collect(Collectors.toList());
        Map<String, List<OcpAzoneServerEntity>> serverGroup = azoneServerRepo.findByAzoneNameIn(azoneNames)
                .stream().collect(Collectors.groupingBy(it -> it.azoneName));
        azonesSupplier.get().forEach(it -> {
            List<OcpAzoneServerEntity> servers = serverGroup.get(it.name);
            // An azone with no server rows gets an empty list, never null.
            if (servers != null && !servers.isEmpty()) {
                it.instances = servers.stream()
                        .filter(server -> server.expiredTime.compareTo(OffsetDateTime.now()) >= 0)
                        .map(server -> converter.mapToModel(server))
                        .collect(Collectors.toList());
            } else {
                it.instances = Collections.emptyList();
            }
        });
    }

    private void attachDefaultParameters(Supplier<Stream<OcpAzone>> azonesSupplier) {
        // Ids are gathered first so that every azone's overrides come back from a single query;
        // the supplier is then called again to walk the same azones.
        List<Long> azoneIds = azonesSupplier.get().map(it -> it.id).collect(Collectors.toList());
        // Collectors.toMap throws on a duplicate (azone id, key) pair, so at most one config row
        // per azone and key is expected.
        Map<Pair<Long, String>, OcpAzoneConfigEntity> configs = azoneConfigRepo
                .findByAzoneIdInAndKeyIn(azoneIds, DEFAULTS).stream()
                .collect(Collectors.toMap(it -> Pair.of(it.azone.id, it.key), it -> it));
        // An azone with no rows in the map gets the global fallback for every address.
        azonesSupplier.get().forEach(it -> attachDefaultParameters0(it, configs));
    }

    private void attachDefaultParameters(OcpAzone azone) {
        // The map is built the same way as in the batch form, so attachDefaultParameters0 handles
        // single and batch lookups alike.
        List<OcpAzoneConfigEntity> configs = azoneConfigRepo.findByAzoneIdAndKeyIn(azone.id, DEFAULTS);
        Map<Pair<Long, String>, OcpAzoneConfigEntity> configMap = configs.stream()
                .collect(Collectors.toMap(it -> Pair.of(it.azone.id, it.key), it -> it));
        attachDefaultParameters0(azone, configMap);
    }

    /**
     * Each effective value is the azone override when non-blank, else the global setting.
     */
    private void attachDefaultParameters0(OcpAzone azone, Map<Pair<Long, String>, OcpAzoneConfigEntity> configs) {
        // Lookups use literal key strings. A key absent from the map, or stored under any other
        // string, returns null and so falls back to the global value.
        OcpAzoneConfigEntity siteUrl = configs.get(Pair.of(azone.id, "ocp.site.url"));
        OcpAzoneConfigEntity configUrl = configs.get(Pair.of(azone.id, "ocp.config-url.site.url"));
        OcpAzoneConfigEntity monitorHost = configs.get(Pair.of(azone.id, "ocp.monitordb.host"));
        OcpAzoneConfigEntity monitorPort = configs.get(Pair.of(azone.id, "ocp.monitordb.port"));
        // site url
        azone.effectiveSiteUrl = siteUrl != null && StringUtils.isNoneBlank(siteUrl.value)
                ? siteUrl.value : propertyManager.getOcpAddress();
        // A blank override counts as unset, in the same way as a missing row.
        azone.effectiveConfigSiteUrl = configUrl != null && StringUtils.isNoneBlank(configUrl.value)
                ? configUrl.value : propertyManager.getConfigAddress();
        PropertyManager.MonitorDbProperties monitordb = ocpMetaProperties.getMonitorDbProperties();
        String monitorDbHost = monitorHost != null && StringUtils.isNoneBlank(monitorHost.value)
                ? monitorHost.value : monitordb.getHost();
        // The port is parsed as an int whichever source it comes from, so a non-numeric value
        // throws NumberFormatException. Parsing also normalises text such as "02881" to 2881.
        int monitorDbPort = monitorPort != null && StringUtils.isNoneBlank(monitorPort.value)
                ? Integer.parseInt(monitorPort.value) : Integer.parseInt(monitordb.getPort());
        // With a host override of "db1", no port override and a global port of "2881", the result
        // is "db1:2881".
        azone.effectiveMonitordbUrl = monitorDbHost + ":" + monitorDbPort;
    }

    /**
     * This runs a single config query for all keys on the page. Properties without overrides map
     * to groups with empty value lists.
     */
    public Page<OcpAzoneParameterGroup> listAzoneParameterGroups(Pageable pageable, boolean desensitization) {
        // Paging runs over property definitions, not over config rows, so the page size counts
        // parameters no matter how many azones override each one.
        Page<PropertyMeta> properties = ocpMetaProperties.findAzoneProperties(null, pageable);
        List<String> keys = properties.stream().map(PropertyMeta::getKey).collect(Collectors.toList());
        // Fetches the overrides of every azone, but only for the keys on this page.
        List<OcpAzoneConfigEntity> configs = azoneConfigRepo.findByKeyIn(keys);
        Map<String, List<OcpAzoneConfigEntity>> configMap = configs.stream().collect(Collectors.groupingBy(it -> it.key));
        // The converter receives the whole key-to-rows map and the desensitization flag, and
        // builds one group per property on the page.
        return properties.map(it -> converter.mapToModel(it, configMap, desensitization));
    }

    @Override
    public void setParameterForAzones(AzoneParameterSetValuesRequest request) {
        // The request carries one key, which is applied to every listed azone.
        ConfigKey key = ConfigKey.getByKey(request.key);
        // An unknown key is rejected before any entry is processed.
        ExceptionUtils.require(key != null, ErrorCodes.MAZ_PARAMETER_NOT_EXISTS, request.key);

        for (AzoneParameterSetValuesRequest.AzoneParameterSetValuesEntry e : request.entries) {
            // A missing azone throws when its entry is reached, after the repository calls for the
            // earlier entries have already run.
            OcpAzoneEntity azone = azoneRepo.findById(e.azoneId)
                    .orElseThrow(() -> ErrorCodes.COMMON_NOT_FOUND.exception(OcpAzone.class, e.azoneId));

            Optional<OcpAzoneConfigEntity> found = azoneConfigRepo.findByAzoneIdAndKey(azone.id, request.key);
            // delete
            if (StringUtils.isBlank(e.value)) {
                // A blank value removes the override. When no row exists, nothing happens.
                found.ifPresent(it -> azoneConfigRepo.deleteById(it.id));
                continue;
            }
            // add or update
            OcpAzoneConfigEntity entity = found.orElse(Standard.apply(new OcpAzoneConfigEntity(), it -> {
                it.azone = azone;
                it.key = request.key;
            }));
            // Setting the value on either the found entity or the new one and then saving covers
            // both update and insert.
            entity.value = e.value;
            azoneConfigRepo.save(entity);
        }
    }

    @Override
    public void setParametersOfAzone(Long azoneId, AzoneSetParametersRequest request) {
        // The azone is resolved once, before any entry is processed, so an unknown id fails before
        // any row changes.
        OcpAzoneEntity azone = azoneRepo.findById(azoneId).orElseThrow(() -> ErrorCodes.COMMON_NOT_FOUND.exception(OcpAzone.class, azoneId));
        // Keys are validated per entry, so an unknown key fails only when its entry is reached.
        for (AzoneSetParametersRequest.AzoneSetParametersEntry e : request.entries) {
            ConfigKey key = ConfigKey.getByKey(e.key);
            ExceptionUtils.require(key != null, ErrorCodes.MAZ_PARAMETER_NOT_EXISTS, e.key);

            Optional<OcpAzoneConfigEntity> found = azoneConfigRepo.findByAzoneIdAndKey(azone.id, e.key);
            // delete
            if (StringUtils.isBlank(e.value)) {
                // The found row is deleted by its id; when no row exists, a blank value is a
                // no-op.
                found.ifPresent(it -> azoneConfigRepo.deleteById(found.get().id));
                continue;
            }
            // add or update
            OcpAzoneConfigEntity entity = found.orElse(Standard.apply(new OcpAzoneConfigEntity(), it -> {
                it.azone = azone;
                it.key = e.key;
            }));
            entity.value = e.value;
            // As in setParameterForAzones, saving the found entity updates its row, while saving
            // the fresh one inserts a row for this azone and key.
            azoneConfigRepo.save(entity);
        }
    }
}
