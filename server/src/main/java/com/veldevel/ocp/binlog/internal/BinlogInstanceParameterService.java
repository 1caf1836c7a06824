/*
 * Lists and changes the parameters of a binlog instance. It reads live variables through a
 * per-cluster operator and adds metadata that init loads into memory from the metadata repository.
 * init also builds a blacklist from a configuration property, and both are rebuilt when that
 * property changes. Listing keeps only variables that have metadata and are not blacklisted.
 * Modifying rejects blacklisted names and converts NUMBER-typed values to Long before handing them
 * to the operator.
 */
package com.veldevel.ocp.binlog.internal;

import com.google.common.collect.Sets;
import com.veldevel.ocp.binlog.BinlogOperatorFactory;
import com.veldevel.ocp.binlog.internal.model.BinlogVariableInfo;
import com.veldevel.ocp.binlog.model.BinlogInstanceParameter;
import com.veldevel.ocp.binlog.request.ModifyBinlogClusterParameterRequest;
import com.veldevel.ocp.binlogsdk.model.BinlogVariable;
import com.veldevel.ocp.binlogsdk.operator.BinlogOperator;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.binlog.BinlogVariableValueType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nFieldResolver;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogInstanceParameterInfoEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.repo.BinlogInstanceParameterInfoRepository;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.util.ExceptionUtils;

import jakarta.annotation.PostConstruct;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.context.event.EventListener;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class BinlogInstanceParameterService {

    @Autowired
    private BinlogOperatorFactory binlogOperatorFactory;

    @Autowired
    private BinlogInstanceParameterInfoRepository binlogInstanceParameterInfoRepository;

    @Autowired
    private PropertyService propertyService;

    @Autowired
    private I18nFieldResolver i18nFieldResolver;

    /**
     * Holds the exact comma-separated tokens of the property, so "a,b" gives {a, b} and names are
     * matched by exact string.
     */
    private Set<String> binlogInstanceParameterBlacklist;

    /**
     * Keyed by entity name; Collectors.toMap throws IllegalStateException when two rows share a
     * name, so init fails in that case.
     */
    private Map<String, BinlogInstanceParameterInfoEntity> binlogVariableInfoMap;

    private static final String BINLOG_INSTANCE_PARAMETER_BLACKLIST_KEY = "binlog.instance.parameter.blacklist";

    @PostConstruct
    public void init() {
        log.info("Begin init binlog instance parameter info.");
        // The map is replaced as a whole rather than updated, so rows deleted from the table
        // disappear after a reload.
        binlogVariableInfoMap = binlogInstanceParameterInfoRepository.findAll().stream()
                .collect(Collectors.toMap(BinlogInstanceParameterInfoEntity::getName, Function.identity()));

        String paramBlacklistStr = propertyService.getProperty(BINLOG_INSTANCE_PARAMETER_BLACKLIST_KEY);
        // A missing or blank property means no parameter is blacklisted.
        if (StringUtils.isBlank(paramBlacklistStr)) {
            binlogInstanceParameterBlacklist = Sets.newHashSet();
        } else {
            binlogInstanceParameterBlacklist = Sets.newHashSet(paramBlacklistStr.split(","));
        }
        log.info("Finish init binlog instance parameter info, parameter blacklist: {}",
                binlogInstanceParameterBlacklist);
    }

    @EventListener
    public void envListener(EnvironmentChangeEvent event) {
        Set<String> keys = event.getKeys();
        // Only a change to the blacklist key triggers a reload, and that reload also re-reads the
        // metadata table.
        if (keys.contains(BINLOG_INSTANCE_PARAMETER_BLACKLIST_KEY)) {
            log.info("Reinitialize binlog instance parameter info in OCP.");
            init();
        }
    }

    public List<BinlogInstanceParameter> listBinlogInstanceParameters(Long binlogClusterId, String instanceName) {
        try {
            BinlogOperator operator = binlogOperatorFactory.createBinlogOperator(binlogClusterId);
            List<BinlogVariable> variables = operator.listInstanceVariables(instanceName);
            // A variable must both have metadata and be outside the blacklist to be returned, so
            // every listed parameter gets the full metadata fields.
            return variables.stream()
                    .filter(v -> binlogVariableInfoMap.containsKey(v.getName()))
                    .filter(v -> !binlogInstanceParameterBlacklist.contains(v.getName()))
                    .map(this::buildBinlogInstanceParameter)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            // Any failure, whether from creating the operator, the remote call or the mapping,
            // becomes BINLOG_INSTANCE_CAN_NOT_ACCESS; the empty list below is returned only if
            // this call returns normally.
            ExceptionUtils.throwException(ErrorCodes.BINLOG_INSTANCE_CAN_NOT_ACCESS);
        }
        return Collections.emptyList();
    }

    public void modifyBinlogInstanceParameter(Long binlogClusterId, String instanceName,
            ModifyBinlogClusterParameterRequest request) {
        String name = request.getName();
        String value = request.getValue();
        // The check runs before any operator is created, so a rejected name never reaches the
        // cluster.
        if (binlogInstanceParameterBlacklist.contains(name)) {
            throw new IllegalArgumentException("Binlog instance parameter is not modifiable: " + name);
        }
        Object valueObject = value;
        BinlogInstanceParameterInfoEntity infoEntity = binlogVariableInfoMap.get(name);
        // Names without metadata are sent as the raw string. For NUMBER types "1024" becomes
        // 1024L, while "abc" throws NumberFormatException before the operator is created.
        if (infoEntity != null && BinlogVariableValueType.NUMBER.equals(infoEntity.getType())) {
            valueObject = Long.parseLong(value);
        }
        BinlogOperator operator = binlogOperatorFactory.createBinlogOperator(binlogClusterId);
        operator.setInstanceVariable(instanceName, name, valueObject);
    }

    private BinlogInstanceParameter buildBinlogInstanceParameter(BinlogVariable variable) {
        BinlogInstanceParameter parameter = new BinlogInstanceParameter();
        parameter.setName(variable.getName());
        parameter.setValue(variable.getValue());
        // Variables without metadata keep only their name and value.
        if (!binlogVariableInfoMap.containsKey(variable.getName())) {
            return parameter;
        }
        BinlogVariableInfo info = mapToInfo(binlogVariableInfoMap.get(variable.getName()));
        parameter.setDefaultValue(info.getDefaultValue());
        parameter.setDescription(info.getDescription());
        parameter.setNeedRestart(info.getNeedRestart());
        // A null or blank version is normalised to "", so clients never see null here.
        parameter.setVersion(StringUtils.isBlank(info.getVersion()) ? "" : info.getVersion());
        return parameter;
    }

    private BinlogVariableInfo mapToInfo(BinlogInstanceParameterInfoEntity entity) {
        BinlogVariableInfo info = new BinlogVariableInfo();
        info.setName(entity.getName());
        info.setDefaultValue(entity.getDefaultValue());
        info.setDescription(
                i18nFieldResolver.resolve(entity.getDescriptionI18nKey(), LocaleContextHolder.getLocale()));
        info.setNeedRestart(entity.getNeedRestart());
        info.setValueType(entity.getType());
        info.setVersion(entity.getVersion());
        return info;
    }

}
