/*
 * Serves binlog cluster parameters in two forms: the live config values held in a cluster's
 * metadb, and named parameter templates stored in the local repository. At startup init loads
 * every parameter-info row into an in-memory map by name and reads a comma-separated blacklist
 * property; both are reloaded when that property changes. Live values are read and written through
 * an accessor made per cluster id, and only names found in the info map and absent from the
 * blacklist are listed. Template reads enrich each stored name/value item with info from the same
 * map, and writes dedupe parameters, enforce unique names and block edits to built-in templates.
 */
package com.veldevel.ocp.binlog.internal;

import com.google.common.collect.Sets;
import com.veldevel.ocp.binlog.internal.model.BinlogClusterParameterTemplate;
import com.veldevel.ocp.binlog.internal.model.BinlogClusterParameterTemplateForExport;
import com.veldevel.ocp.binlog.internal.model.BinlogClusterParameterWithValue;
import com.veldevel.ocp.binlog.internal.model.BinlogConfigInfo;
import com.veldevel.ocp.binlog.model.BinlogClusterParameter;
import com.veldevel.ocp.binlog.model.BinlogClusterParameterInfo;
import com.veldevel.ocp.binlog.request.BinlogClusterParameterTemplateRequest;
import com.veldevel.ocp.binlog.request.ModifyBinlogClusterParameterRequest;
import com.veldevel.ocp.binlog.request.QueryBinlogClusterParameterTemplateRequest;
import com.veldevel.ocp.common.file.YamlFileUtils;
import com.veldevel.ocp.common.lang.pattern.Standard;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nFieldResolver;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterParameterInfoEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterParameterTemplateEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterParameterTemplateItemEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.repo.BinlogClusterParameterInfoRepository;
import com.veldevel.ocp.core.metadb.repo.binlog.repo.BinlogClusterParameterTemplateRepository;
import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.ResourceUtils;
import com.veldevel.ocp.obsdk.accessor.BinlogMetadbAccessor;
import com.veldevel.ocp.obsdk.accessor.binlog.model.BinlogConfig;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import jakarta.annotation.Nullable;
import jakarta.annotation.PostConstruct;
import jakarta.persistence.criteria.Predicate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.context.event.EventListener;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.core.io.Resource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@Service
public class BinlogClusterParameterService {

    @Autowired
    private BinlogMetadbAccessorFactory binlogMetadbAccessorFactory;

    @Autowired
    private BinlogClusterParameterInfoRepository binlogClusterParameterInfoRepository;

    @Autowired
    private BinlogClusterParameterTemplateRepository binlogClusterParameterTemplateRepository;

    @Autowired
    private PropertyService propertyService;

    @Autowired
    private AuthenticationFacade authenticationFacade;

    @Autowired
    private I18nService i18nService;

    @Autowired
    private I18nFieldResolver i18nFieldResolver;

    /**
     * Names hidden from listBinlogClusterParameters; rebuilt as a new set on each init rather than
     * changed in place.
     */
    private Set<String> binlogClusterParameterBlacklist;

    /**
     * key: name
     * value: info
     */
    private Map<String, BinlogClusterParameterInfoEntity> binlogConfigInfoMap;

    private static final String BINLOG_CLUSTER_PARAMETER_BLACKLIST_KEY = "binlog.cluster.parameter.blacklist";

    @PostConstruct
    public void init() {
        log.info("Begin init binlog cluster parameter info.");

        // Collectors.toMap throws IllegalStateException on two rows with the same name, so names
        // must be unique for startup to succeed.
        binlogConfigInfoMap = binlogClusterParameterInfoRepository.findAll()
            .stream().collect(Collectors.toMap(BinlogClusterParameterInfoEntity::getName, Function.identity()));

        String paramBlacklistStr = propertyService.getProperty(BINLOG_CLUSTER_PARAMETER_BLACKLIST_KEY);
        // A missing or blank property gives an empty blacklist, so nothing is hidden.
        if (StringUtils.isBlank(paramBlacklistStr)) {
            binlogClusterParameterBlacklist = Sets.newHashSet();
        } else {
            // Entries are kept exactly as split, with no trimming: "a, b" yields "a" and " b", and
            // the second never matches a parameter named "b".
            binlogClusterParameterBlacklist = Sets.newHashSet(paramBlacklistStr.split(","));
        }

        log.info("Finish init binlog cluster parameter info, "
            + "parameter blacklist: {}", binlogClusterParameterBlacklist);
    }

    @EventListener
    public void envListener(EnvironmentChangeEvent event) {
        Set<String> keys = event.getKeys();
        // Only a change to the blacklist key triggers a reload, and that reload also refreshes the
        // info map from the repository.
        if (keys.contains(BINLOG_CLUSTER_PARAMETER_BLACKLIST_KEY)) {
            log.info("Reinitialize binlog cluster parameter info in OCP.");
            init();
        }
    }

    /**
     * Descriptions come from mapToInfo, so they are localized for the current request's locale. A
     * null or blank version returns every known parameter.
     */
    public List<BinlogClusterParameterInfo> listBinlogClusterParameterInfo(@Nullable String version) {
        Stream<BinlogConfigInfo> stream = binlogConfigInfoMap
            .values().stream()
            .map(this::mapToInfo);

        if (StringUtils.isNotBlank(version)) {
            // An entry is kept when it carries no version of its own or when
            // ObSdkUtils.versionAfter holds for the requested version against the entry's version.
            stream = stream.filter(info -> {
                return StringUtils.isEmpty(info.getVersion())
                    || ObSdkUtils.versionAfter(version, info.getVersion());
            });
        }

        return stream.map(info -> {
            BinlogClusterParameterInfo parameterInfo = new BinlogClusterParameterInfo();
            // Map binlogConfigInfo to BinlogClusterParameterInfo
            parameterInfo.setName(info.getName());
            parameterInfo.setDefaultValue(info.getDefaultValue());
            parameterInfo.setDescription(info.getDescription());
            parameterInfo.setNeedRestart(info.getNeedRestart());
            // A null version is turned into an empty string so clients always receive a string.
            parameterInfo.setVersion(StringUtils.isEmpty(info.getVersion()) ? "" : info.getVersion());
            return parameterInfo;
        }).collect(Collectors.toList());
    }

    /**
     * Reads the cluster's current config rows through a fresh accessor and returns the subset the
     * UI may show.
     */
    public List<BinlogClusterParameter> listBinlogClusterParameters(Long binlogClusterId) {
        BinlogMetadbAccessor accessor = binlogMetadbAccessorFactory.createBinlogMetadbAccessor(binlogClusterId);
        List<BinlogConfig> binlogConfigs = accessor.listBinlogConfigs();

        return binlogConfigs.stream()
            .filter(config -> binlogConfigInfoMap.containsKey(config.getName()))
            .filter(config -> !binlogClusterParameterBlacklist.contains(config.getName()))
            .map(this::buildBinlogClusterParameter)
            .collect(Collectors.toList());
    }

    public void modifyBinlogClusterParameter(Long binlogClusterId, ModifyBinlogClusterParameterRequest request) {
        modifyBinlogClusterParameter(binlogClusterId, request.getName(), request.getValue());
    }

    /**
     * The name and value go to the accessor as given; no lookup against the info map or the
     * blacklist happens here.
     */
    public void modifyBinlogClusterParameter(Long binlogClusterId, String name, String value) {
        BinlogMetadbAccessor accessor = binlogMetadbAccessorFactory.createBinlogMetadbAccessor(binlogClusterId);
        accessor.modifyBinlogConfig(name, value);
    }

    @Transactional(rollbackFor = Exception.class)
    public Page<BinlogClusterParameterTemplate> listBinlogClusterParameterTemplates(
        QueryBinlogClusterParameterTemplateRequest request, Pageable pageable) {
        // The default specification is an always-true conjunction, so a null request or a blank
        // nameLike pages through all templates.
        Specification<BinlogClusterParameterTemplateEntity> spec = (root,
            query, criteriaBuilder) -> criteriaBuilder.conjunction();
        if (request != null && StringUtils.isNotBlank(request.getNameLike())) {
            spec = (root, query, criteriaBuilder) -> {
                // The text is wrapped in % on both sides for a substring match; any % or _ inside
                // nameLike is passed through and acts as a LIKE wildcard.
                Predicate predicate = criteriaBuilder.like(root.get("name"), "%" + request.getNameLike() + "%");
                return criteriaBuilder.and(predicate);
            };
        }
        // Each page element goes through mapToModel, which localizes built-in names and enriches
        // items from the info map.
        return binlogClusterParameterTemplateRepository.findAll(spec, pageable).map(this::mapToModel);
    }

    @Transactional(rollbackFor = Exception.class)
    public BinlogClusterParameterTemplate getBinlogClusterParameterTemplate(Long templateId) {
        return mapToModel(nullSafeGetTemplateEntity(templateId));
    }

    @Transactional(rollbackFor = Exception.class)
    public BinlogClusterParameterTemplate createBinlogClusterParameterTemplate(
        BinlogClusterParameterTemplateRequest request) {
        // The name is checked before normalization; normalization copies the name unchanged, so
        // the order does not affect the outcome.
        checkTemplateNameNotExist(request.getName());
        request = normalizeParameterTemplateRequest(request);
        // mapToEntity links each item back to the new entity, so the items are saved with it when
        // the entity is flushed.
        BinlogClusterParameterTemplateEntity entity = mapToEntity(request);
        // Creator and modifier are both set to the current user, so a new template starts with the
        // same creator and modifier.
        updateCreator(entity);
        updateModifier(entity);
        return mapToModel(binlogClusterParameterTemplateRepository.saveAndFlush(entity));
    }

    @Transactional(rollbackFor = Exception.class)
    public BinlogClusterParameterTemplate updateBinlogClusterParameterTemplate(Long templateId,
        BinlogClusterParameterTemplateRequest request) {
        BinlogClusterParameterTemplateEntity templateEntity = nullSafeGetTemplateEntity(templateId);
        checkTemplateNotBuiltIn(templateEntity);
        // The uniqueness check runs only on a rename, so saving a template under its own name does
        // not collide with itself.
        if (!StringUtils.equals(templateEntity.getName(), request.getName())) {
            checkTemplateNameNotExist(request.getName());
        }
        request = normalizeParameterTemplateRequest(request);
        templateEntity.setName(request.getName());
        templateEntity.setDescription(request.getDescription());
        // Maps existing item names to their ids, so a parameter that survives the edit keeps its
        // row id and a new name gets a null id.
        Map<String, Long> itemName2IdMap = new HashMap<>();
        templateEntity.getItems().forEach(item -> itemName2IdMap.put(item.getName(), item.getId()));
        // Because normalization has already deduped by name, each id from itemName2IdMap is
        // assigned to at most one new item.
        List<BinlogClusterParameterTemplateItemEntity> newItems = request.getParameters().stream().map(
            parameter -> BinlogClusterParameterTemplateItemEntity.builder()
                .id(itemName2IdMap.get(parameter.getName()))
                .name(parameter.getName())
                .value(parameter.getValue())
                .template(templateEntity)
                .build()
        ).collect(Collectors.toList());
        // The same collection instance is cleared and refilled instead of being replaced by a new
        // list, so the entity keeps its own collection object. Items absent from the request leave
        // the collection.
        templateEntity.getItems().clear();
        templateEntity.getItems().addAll(newItems);
        updateModifier(templateEntity);
        return mapToModel(binlogClusterParameterTemplateRepository.saveAndFlush(templateEntity));
    }

    @Transactional(rollbackFor = {Exception.class})
    public void deleteBinlogClusterParameterTemplate(Long templateId) {
        // Throws not-found for an unknown id before the built-in check, so a missing id never
        // reaches delete.
        BinlogClusterParameterTemplateEntity template = nullSafeGetTemplateEntity(templateId);
        checkTemplateNotBuiltIn(template);
        binlogClusterParameterTemplateRepository.delete(template);
    }

    public Resource exportBinlogClusterParameterTemplate(Long templateId) {
        // Built-in templates are exported with their localized name and description, while user
        // templates keep their stored text.
        BinlogClusterParameterTemplateForExport exportTemplate =
            mapToExport(nullSafeGetTemplateEntity(templateId));
        try {
            String yaml = YamlFileUtils.toYaml(exportTemplate);
            log.info("Convert binlog cluster parameter template {} to yaml success.", exportTemplate.getName());
            return ResourceUtils.loadTextToResource(yaml);
        } catch (IOException ex) {
            log.error("Convert binlog cluster parameter template {} to yaml failed, ", exportTemplate.getName(), ex);
            // A YAML conversion failure is turned into the export error code, with the IO message
            // attached.
            ExceptionUtils.throwException(ErrorCodes.COMMON_EXPORT_PARAMETER_TEMPLATE_FAILED, ex.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Reads a YAML file in the export format and builds a template model without saving it. Names,
     * duplicates and blacklist entries are not checked here; that happens only when the result is
     * sent to create or update.
     */
    public BinlogClusterParameterTemplate parseBinlogClusterParameterTemplateFile(MultipartFile file) {
        try {
            BinlogClusterParameterTemplateForExport exportTemplate =
                YamlFileUtils.fromYamlFile(file.getInputStream(), BinlogClusterParameterTemplateForExport.class);
            BinlogClusterParameterTemplate template = new BinlogClusterParameterTemplate();
            template.setName(exportTemplate.getName());
            template.setDescription(exportTemplate.getDescription());
            List<BinlogClusterParameterWithValue> parameterList = new ArrayList<>();
            for (BinlogClusterParameter param : exportTemplate.getParameters()) {
                BinlogClusterParameterWithValue parameterWithValue = new BinlogClusterParameterWithValue();
                // Parameters unknown to the info map are kept with a name-only info and an empty
                // version, so templates from another environment still load.
                Optional<BinlogClusterParameterInfo> parameterInfo = getBinlogClusterParameterInfo(param.getName());
                if (!parameterInfo.isPresent()) {
                    log.info("Could not find parameter info of {}, just put name into its info.", param.getName());
                    BinlogClusterParameterInfo infoWithNameOnly = new BinlogClusterParameterInfo();
                    infoWithNameOnly.setName(param.getName());
                    infoWithNameOnly.setVersion("");
                    parameterWithValue.setParameter(infoWithNameOnly);
                } else {
                    parameterWithValue.setParameter(parameterInfo.get());
                }
                parameterWithValue.setValue(param.getValue());
                parameterList.add(parameterWithValue);
            }
            template.setParameters(parameterList);
            return template;
        } catch (IOException ex) {
            log.error("Parse binlog cluster parameter template file failed, ", ex);
            ExceptionUtils.throwException(ErrorCodes.COMMON_PARSE_PARAMETER_TEMPLATE_FILE_FAILED,
                ex.getLocalizedMessage());
            return null;
        }
    }

    /**
     * The UserEntity carries only the current user's id, which is enough to set the creator
     * reference; its other fields stay unset.
     */
    private void updateCreator(BinlogClusterParameterTemplateEntity entity) {
        UserEntity creator = new UserEntity();
        creator.setId(authenticationFacade.currentUserId());
        entity.setCreator(creator);
    }

    private void updateModifier(BinlogClusterParameterTemplateEntity entity) {
        UserEntity modifier = new UserEntity();
        modifier.setId(authenticationFacade.currentUserId());
        entity.setModifier(modifier);
    }

    private BinlogClusterParameterTemplateEntity mapToEntity(BinlogClusterParameterTemplateRequest request) {
        BinlogClusterParameterTemplateEntity entity = BinlogClusterParameterTemplateEntity.builder()
            .name(request.getName())
            .description(request.getDescription())
            .build();

        // Every item points back to the entity so the relation is set from both sides before
        // saving.
        List<BinlogClusterParameterTemplateItemEntity> items = request.getParameters().stream().map(param -> {
            return BinlogClusterParameterTemplateItemEntity.builder()
                .name(param.getName())
                .value(param.getValue())
                .template(entity)
                .build();
        }).collect(Collectors.toList());

        entity.setItems(items);
        return entity;
    }

    /**
     * Dedupes parameters by name with a LinkedHashMap: a repeated name keeps its first position
     * but takes the last value. Example: [a=1, b=2, a=3] becomes [a=3, b=2].
     */
    private BinlogClusterParameterTemplateRequest normalizeParameterTemplateRequest(
        BinlogClusterParameterTemplateRequest request) {
        Map<String, BinlogClusterParameterTemplateRequest.BinlogClusterParameterParam> map = new LinkedHashMap<>();
        for (BinlogClusterParameterTemplateRequest.BinlogClusterParameterParam param : request.getParameters()) {
            map.put(param.getName(), param);
        }
        // Returns a new request instead of changing the caller's, so the original parameter list
        // is left as it was.
        return Standard.apply(new BinlogClusterParameterTemplateRequest(), it -> {
            it.setName(request.getName());
            it.setDescription(request.getDescription());
            it.setParameters(new ArrayList<>(map.values()));
        });
    }

    /**
     * Rejects a name that is already stored, or that equals the localized name of any built-in
     * template in Chinese (PRC and Taiwan) or English, so a user template cannot look like a
     * built-in one in any of these locales.
     */
    private void checkTemplateNameNotExist(String name) {
        boolean exists = binlogClusterParameterTemplateRepository.findByNameEquals(name).isPresent();

        List<Locale> supportedLocaleList = Arrays.asList(Locale.PRC, Locale.TAIWAN, Locale.ENGLISH);
        List<BinlogClusterParameterTemplateEntity> builtInTemplates =
            binlogClusterParameterTemplateRepository.findAllBuiltInTemplates();
        Set<String> i18nBuiltinTemplateNames = new HashSet<>();
        for (BinlogClusterParameterTemplateEntity template : builtInTemplates) {
            supportedLocaleList.forEach(locale -> {
                // A built-in template's stored name is used as a message key; each locale's
                // translation is added to the reserved set.
                String localizedName = i18nService.getLocalizedMessage(template.getName(), null, locale);
                i18nBuiltinTemplateNames.add(localizedName);
            });
        }

        // Both conditions are combined into one check, so a stored clash and a built-in clash
        // raise the same name-exists error.
        ExceptionUtils.require(!exists && !i18nBuiltinTemplateNames.contains(name),
            ErrorCodes.BINLOG_CLUSTER_PARAMETER_TEMPLATE_NAME_ALREADY_EXISTS, name);
    }

    private void checkTemplateNotBuiltIn(BinlogClusterParameterTemplateEntity templateEntity) {
        // The Boolean is unboxed directly here, unlike in mapToExport and mapToModel, which use
        // BooleanUtils.isTrue and so treat null as not built-in.
        ExceptionUtils.require(!templateEntity.getBuiltIn(),
            ErrorCodes.BINLOG_CLUSTER_BUILTIN_PARAMETER_TEMPLATE_UNSUPPORTED_OPERATE,
            templateEntity.getName());
    }

    private BinlogClusterParameterTemplateEntity nullSafeGetTemplateEntity(Long id) {
        // Turns an absent id into the template-not-found error carrying the id, so callers never
        // receive null.
        return binlogClusterParameterTemplateRepository.findById(id).orElseThrow(
            () -> ExceptionUtils.newException(ErrorCodes.BINLOG_CLUSTER_PARAMETER_TEMPLATE_NOT_FOUND, id));
    }

    private BinlogClusterParameterTemplateForExport mapToExport(BinlogClusterParameterTemplateEntity entity) {
        BinlogClusterParameterTemplateForExport template = new BinlogClusterParameterTemplateForExport();
        if (BooleanUtils.isTrue(entity.getBuiltIn())) {
            template.setName(i18nService.i18n(entity.getName()));
            template.setDescription(i18nService.i18n(entity.getDescription()));
        } else {
            template.setName(entity.getName());
            template.setDescription(entity.getDescription());
        }
        // Only name and value are exported; defaults, descriptions and restart flags are filled in
        // again from the info map on import.
        List<BinlogClusterParameter> parameterList =
            entity.getItems().stream().map(item -> {
                BinlogClusterParameter param = new BinlogClusterParameter();
                param.setName(item.getName());
                param.setValue(item.getValue());
                return param;
            }).collect(Collectors.toList());
        template.setParameters(parameterList);
        return template;
    }

    private BinlogClusterParameterTemplate mapToModel(BinlogClusterParameterTemplateEntity entity) {
        // The name and description set on the builder here are overwritten just below by the
        // built-in branch.
        BinlogClusterParameterTemplate.BinlogClusterParameterTemplateBuilder builder =
            BinlogClusterParameterTemplate.builder()
                .id(entity.getId())
                .name(entity.getName())
                .description(entity.getDescription())
                .parameters(entity.getItems().stream().map(this::mapToModel).collect(Collectors.toList()))
                .createTime(entity.getCreateTime())
                .updateTime(entity.getUpdateTime())
                .createUser(entity.getCreator().getUsername())
                .updateUser(entity.getModifier().getUsername())
                .builtIn(entity.getBuiltIn());

        if (BooleanUtils.isTrue(entity.getBuiltIn())) {
            builder.name(i18nService.i18n(entity.getName()));
            builder.description(i18nService.i18n(entity.getDescription()));
        } else {
            builder.name(entity.getName());
            builder.description(entity.getDescription());
        }

        return builder.build();
    }

    /**
     * Same fallback as in parseBinlogClusterParameterTemplateFile: an item whose name has no info
     * row gets a name-only info with an empty version.
     */
    private BinlogClusterParameterWithValue mapToModel(BinlogClusterParameterTemplateItemEntity item) {
        BinlogClusterParameterWithValue parameterWithValue = new BinlogClusterParameterWithValue();
        parameterWithValue.setValue(item.getValue());
        Optional<BinlogClusterParameterInfo> parameterInfo = getBinlogClusterParameterInfo(item.getName());
        if (parameterInfo.isPresent()) {
            parameterWithValue.setParameter(parameterInfo.get());
        } else {
            BinlogClusterParameterInfo infoWithNameOnly = new BinlogClusterParameterInfo();
            infoWithNameOnly.setName(item.getName());
            infoWithNameOnly.setVersion("");
            parameterWithValue.setParameter(infoWithNameOnly);
        }
        return parameterWithValue;
    }

    /**
     * Builds a fresh model object on each call, so callers can change the result without touching
     * the cached entity.
     */
    private Optional<BinlogClusterParameterInfo> getBinlogClusterParameterInfo(String name) {
        if (!binlogConfigInfoMap.containsKey(name)) {
            return Optional.empty();
        }
        BinlogConfigInfo info = mapToInfo(binlogConfigInfoMap.get(name));
        BinlogClusterParameterInfo parameterInfo = new BinlogClusterParameterInfo();
        parameterInfo.setName(info.getName());
        parameterInfo.setDefaultValue(info.getDefaultValue());
        parameterInfo.setDescription(info.getDescription());
        parameterInfo.setNeedRestart(info.getNeedRestart());
        // Same null-to-empty version rule as listBinlogClusterParameterInfo, so template items and
        // the info list report versions the same way.
        parameterInfo.setVersion(StringUtils.isEmpty(info.getVersion()) ? "" : info.getVersion());
        return Optional.of(parameterInfo);
    }

    private BinlogClusterParameter buildBinlogClusterParameter(BinlogConfig config) {
        BinlogClusterParameter parameter = new BinlogClusterParameter();
        parameter.setName(config.getName());
        parameter.setValue(config.getValue());
        // Names without an info row keep only name and value; default, description and restart
        // flag stay unset.
        if (binlogConfigInfoMap.containsKey(config.getName())) {
            BinlogConfigInfo info = mapToInfo(binlogConfigInfoMap.get(config.getName()));
            parameter.setDefaultValue(info.getDefaultValue());
            parameter.setDescription(info.getDescription());
            parameter.setNeedRestart(info.getNeedRestart());
        }

        return parameter;
    }

    /**
     * The cached entity holds a description i18n key, not text; it is resolved against
     * LocaleContextHolder's locale on every call, so one cached map serves callers in different
     * locales.
     */
    private BinlogConfigInfo mapToInfo(BinlogClusterParameterInfoEntity entity) {
        BinlogConfigInfo info = new BinlogConfigInfo();
        info.setName(entity.getName());
        info.setDefaultValue(entity.getDefaultValue());
        info.setNeedRestart(entity.getNeedRestart());
        info.setVersion(entity.getVersion());
        info.setDescription(i18nFieldResolver.resolve(entity.getDescriptionI18nKey(), LocaleContextHolder.getLocale()));
        return info;
    }

}
