/*
 * Manages uploaded and built-in software packages: each package is a stored object in the system
 * package bucket plus a metadata row parsed from its rpm or tar.gz file, and every read path turns
 * those rows back into SoftwarePackageMeta with a download URL. Uploads run a fixed sequence:
 * count and size quotas, name validation with duplicate handling, object upload, parsing and
 * architecture check in savePackageMeta, then an optional rpm signature check, and only then an
 * uploaded event is published. Deletions first ask the installation service whether packages are
 * in use, then remove row and object in one transaction. Selection helpers order candidates by
 * version and build number descending and break ties by preferring tar.gz over rpm.
 */
package com.veldevel.ocp.storage.softwarepackage;

import static com.veldevel.ocp.core.i18n.ErrorCodes.FILE_ARCHITECTURE_NOT_SUPPORT;
import static com.veldevel.ocp.core.i18n.ErrorCodes.FILE_INVALID_EXTENSION;
import static com.veldevel.ocp.core.i18n.ErrorCodes.FILE_META_NOT_FOUND;
import static com.veldevel.ocp.core.i18n.ErrorCodes.FILE_PACKAGE_NOT_EXIST;
import static com.veldevel.ocp.core.i18n.ErrorCodes.FILE_PACKAGE_PARSE_FAILED;
import static com.veldevel.ocp.core.i18n.ErrorCodes.FILE_PACKAGE_SIGNATURE_INVALID;
import static com.veldevel.ocp.core.i18n.ErrorCodes.FILE_PACKAGE_USING;
import static com.veldevel.ocp.core.i18n.ErrorCodes.FILE_PACKAGE_VERSION_NOT_MATCH;
import static com.veldevel.ocp.core.i18n.ErrorCodes.FILE_SOFTWARE_EXISTS;
import static com.veldevel.ocp.core.i18n.ErrorCodes.FILE_SOFTWARE_PACKAGE_COUNT_EXCEED_LIMIT;
import static com.veldevel.ocp.core.i18n.ErrorCodes.FILE_SOFTWARE_PACKAGE_TOTAL_SIZE_EXCEED_LIMIT;
import static com.veldevel.ocp.core.util.ExceptionUtils.illegalArgs;
import static com.veldevel.ocp.core.util.ExceptionUtils.newException;
import static com.veldevel.ocp.core.util.ExceptionUtils.require;
import static com.veldevel.ocp.core.util.ExceptionUtils.throwException;

import com.google.common.collect.ImmutableMap;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.common.version.Version;
import com.veldevel.ocp.compute.vpc.VpcAddressService;
import com.veldevel.ocp.core.constant.compute.SoftwareInstallationStatus;
import com.veldevel.ocp.core.constant.file.FileType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.info.OcpBuildInfo;
import com.veldevel.ocp.core.info.OcpEdition;
import com.veldevel.ocp.core.metadb.repo.compute.softwarepackage.SoftwarePackageMetaEntity;
import com.veldevel.ocp.core.metadb.repo.compute.softwarepackage.SoftwarePackageMetaRepository;
import com.veldevel.ocp.core.metadb.repo.storage.BucketType;
import com.veldevel.ocp.core.metadb.repo.storage.ObjectStorageMetaEntity;
import com.veldevel.ocp.core.metadb.repo.storage.StorageObjectMetaRepository;
import com.veldevel.ocp.core.property.EditionSpecificProperty;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.util.rpm.RpmContentUtils;
import com.veldevel.ocp.core.util.rpm.RpmPackageInfo;
import com.veldevel.ocp.core.util.rpm.RpmParser;
import com.veldevel.ocp.core.util.tarball.TarballParser;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.storage.object.LocalObjectStorageService;
import com.veldevel.ocp.storage.object.ObjectStorageService;
import com.veldevel.ocp.storage.object.model.ObjectStorageMeta;
import com.veldevel.ocp.storage.softwarepackage.event.SoftwarePackageUploadedEvent;
import com.veldevel.ocp.storage.softwarepackage.model.InstallationData;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;
import com.veldevel.ocp.storage.softwarepackage.param.CreatePackageRequest;
import com.veldevel.ocp.storage.softwarepackage.param.DeletePackageParam;
import com.veldevel.ocp.storage.softwarepackage.param.QueryPackageParam;
import com.veldevel.ocp.storage.softwarepackage.param.SoftwarePackageFilterMeta;
import com.veldevel.ocp.storage.softwarepackage.utils.OssAddressUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.multipart.MultipartFile;

@Service
@Slf4j
public class SoftwarePackageServiceImpl implements SoftwarePackageService {

    private static final String RPM_EXTENSION = "rpm";
    private static final String TARBALL_EXTENSION = "tar.gz";
    /**
     * Tie-break weights for packages with equal version and build: a higher value wins, so a
     * tar.gz (100) is chosen over an rpm (1), and any other extension falls back to 0 in
     * orderPriorityByFullName and loses to both.
     */
    private static final Map<String, Integer> PRIORITY_EXTENSION_MAP =
            ImmutableMap.of(TARBALL_EXTENSION, 100, RPM_EXTENSION, 1);
    /**
     * Built from the injected transaction manager in the constructor; used so a metadata row and
     * its stored object are deleted in one transaction.
     */
    private final TransactionTemplate transactionTemplate;
    @Autowired
    private LocalObjectStorageService localObjectStorageService;
    @Autowired
    private StorageObjectMetaRepository storageObjectMetaRepository;
    @Autowired
    private SoftwarePackageMetaRepository softwarePackageMetaRepository;
    @Autowired
    private OssAddressUtils ossAddressUtils;
    @Autowired
    private SoftwareInstallationService softwareInstallationService;
    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;
    @Autowired
    private PropertyManager propertyManager;
    @Autowired
    private VpcAddressService vpcAddressService;
    /**
     * Storage calls for the system package bucket go through this bean, while
     * localObjectStorageService reads objects from a caller-chosen bucket in createPackage and
     * backfills hashes.
     */
    @Autowired
    private ObjectStorageService objectStorageServiceProxy;
    @Autowired
    private OcpBuildInfo ocpBuildInfo;

    public SoftwarePackageServiceImpl(PlatformTransactionManager transactionManager) {
        transactionTemplate = new TransactionTemplate(transactionManager);
    }

    /**
     * Uploads a package from a multipart request. Quotas are checked before anything is written,
     * so a rejected upload leaves storage untouched; the size quota uses the request's declared
     * size. After putRpm stores the object, savePackageMeta may delete it again on parse or
     * architecture failure, and checkPackageSignatures may delete the whole package; the uploaded
     * event is published only when all of these pass.
     */
    @Override
    public SoftwarePackageMeta storePackage(MultipartFile file) {
        validatePackageCount();
        validatePackageTotalSize(file.getSize());

        String fileName = file.getOriginalFilename();
        // Rejects a bad name or a name that already has a package, and removes a leftover object
        // of that name that no row points to, so putRpm does not collide with it.
        validateAndPreprocessingPackageData(fileName);

        ObjectStorageMeta ossMeta = objectStorageServiceProxy.putRpm(
                propertyManager.getSysPackageBucket(), fileName, file);
        log.info("Save software object, name={}, objectId={}", ossMeta.getName(), ossMeta.getId());
        SoftwarePackageMeta softwarePackageMeta = savePackageMeta(ossMeta);
        checkPackageSignatures(softwarePackageMeta, propertyManager.getSysPackageBucket());
        applicationEventPublisher.publishEvent(new SoftwarePackageUploadedEvent(softwarePackageMeta));
        return softwarePackageMeta;
    }

    /**
     * Registers an object that already sits in the request's bucket instead of receiving bytes.
     * The size quota runs only after the object meta is read because the size comes from storage;
     * unlike storePackage(MultipartFile), no signature check runs here.
     */
    public SoftwarePackageMeta createPackage(CreatePackageRequest request) {
        validatePackageCount();

        String fileName = request.getFileName();
        validateAndPreprocessingPackageData(fileName);

        ObjectStorageMeta ossMeta = localObjectStorageService.getObjectMeta(request.getBucketName(),
                request.getFileName());

        validatePackageTotalSize(ossMeta.getTotalSize());

        log.info("Save external software object, bucket={}, name={}, objectId={}", ossMeta.getBucket(),
                ossMeta.getName(), ossMeta.getId());
        SoftwarePackageMeta softwarePackageMeta = savePackageMeta(ossMeta);
        applicationEventPublisher.publishEvent(new SoftwarePackageUploadedEvent(softwarePackageMeta));
        return softwarePackageMeta;
    }

    /**
     * Stores a built-in package from a local file. No count or size quota and no architecture
     * check apply on this path, and the file is parsed from its own path before it is uploaded, so
     * a parse failure stores nothing.
     */
    @Override
    public void storePackage(File file) {
        String fileName = file.getName();
        validateAndPreprocessingPackageData(fileName);

        String absolutePath = file.getAbsolutePath();
        Optional<RpmPackageInfo> rpmMetaOpt = Optional.empty();
        if (RpmParser.isValidRpmPackageName(fileName)) {
            rpmMetaOpt = RpmParser.parseOptional(fileName, absolutePath);
        } else if (TarballParser.isValidAndSupportTarballPackageName(fileName)) {
            rpmMetaOpt = TarballParser.parseOptional(fileName);
        }
        // Reached when the name matches neither parser or parsing yields nothing.
        if (!rpmMetaOpt.isPresent()) {
            illegalArgs(false, FILE_PACKAGE_PARSE_FAILED);
        }
        RpmPackageInfo packageInfo = rpmMetaOpt.get();

        SoftwarePackageMetaEntity entity = SoftwarePackageMetaEntity.builder()
                .name(packageInfo.getName())
                .version(packageInfo.getVersion())
                .buildNumber(packageInfo.getBuildNumber())
                .lseMark(packageInfo.getLseMark())
                .operatingSystem(packageInfo.getOperatingSystem())
                .architecture(packageInfo.getArchitecture())
                .type(packageInfo.getType())
                .build();
        long size = FileUtils.sizeOf(file);
        log.debug("[Built-in] Save software, name={}, path={}, size={}, meta={}", fileName, absolutePath, size,
                entity.toString());

        ObjectStorageMeta ossMeta = objectStorageServiceProxy.putObject(200L,
                propertyManager.getSysPackageBucket(), file);
        Validate.notNull(ossMeta, "Read file fail.");

        // The row is saved only after the object exists, because it must carry the object's id.
        entity.setObjectId(ossMeta.getId());
        entity = softwarePackageMetaRepository.saveAndFlush(entity);

        SoftwarePackageMeta softwarePackageMeta = toSoftwarePackageMeta(entity, ossMeta);
        applicationEventPublisher.publishEvent(new SoftwarePackageUploadedEvent(softwarePackageMeta));
        log.debug("[Built-in] Save software success, name={}, objectId={}, softwareId={}", fileName,
                ossMeta.getId(), entity.getId());
    }

    /**
     * Lists packages of the configured bucket type with filters. An empty page is replaced by a
     * fresh empty PageImpl over the caller's original pageable, not the converted one. With
     * installation data requested, each package on the page gets its installation records and is
     * marked deletable only when none of them is INSTALLING; one installation query runs per
     * package.
     */
    @Override
    public Page<SoftwarePackageMeta> listPackages(QueryPackageParam params, Pageable pageable) {
        Pageable convertedPageable = convertPageableIfRequired(pageable);
        Page<SoftwarePackageMetaEntity> pagedEntityList = softwarePackageMetaRepository.findByQueryParams(
                params.getFileTypeList(),
                params.getVersionList(),
                params.getOperatingSystemList(),
                params.getArchitectureList(),
                params.getLseMarkList(),
                params.getKeyword(),
                getDefaultBucketType(),
                convertedPageable
        );
        if (pagedEntityList.isEmpty()) {
            return new PageImpl<>(Collections.emptyList(), pageable, 0);
        }
        Page<SoftwarePackageMeta> softwarePackageMetas = pagedEntityList.map(this::toSoftwarePackageMeta);
        if (!params.isWithInstallationData()) {
            return softwarePackageMetas;
        }
        for (SoftwarePackageMeta meta : softwarePackageMetas.getContent()) {
            List<InstallationData> installationDataList = softwareInstallationService.findInstallationData(
                    meta.getType(), meta.getId());
            boolean deletable = installationDataList.stream()
                    .noneMatch(installationData -> installationData.getInstallationStatus()
                            == SoftwareInstallationStatus.INSTALLING);
            meta.setDeletable(deletable);
            meta.setInstallationDataList(installationDataList);
        }
        return softwarePackageMetas;
    }

    /**
     * Rewrites a sort on the request-level "fileName" property to the entity path
     * "objectMeta.name", keeping its direction and the position of other orders; without a
     * fileName order the pageable is returned unchanged. Example: fileName DESC, createTime ASC
     * becomes objectMeta.name DESC, createTime ASC with the same page and size.
     */
    private Pageable convertPageableIfRequired(Pageable pageable) {
        if (pageable.getSort().getOrderFor("fileName") == null) {
            return pageable;
        }
        int page = pageable.getPageNumber();
        int size = pageable.getPageSize();
        Sort.Direction direction = Optional.ofNullable(pageable.getSort().getOrderFor("fileName"))
                .map(Sort.Order::getDirection).orElse(Sort.Direction.ASC);
        List<Sort.Order> orders = pageable.getSort().get().map((order) -> {
            if ("fileName".equals(order.getProperty())) {
                return Sort.Order.by("objectMeta.name").with(direction);
            }
            return order;
        }).collect(Collectors.toList());
        return PageRequest.of(page, size, Sort.by(orders));
    }

    /**
     * Deleting an unknown id is a silent no-op; a package still in use makes
     * validateDeletableStatus fail before anything is removed.
     */
    @Override
    public void deletePackageById(long id) {
        Optional<SoftwarePackageMetaEntity> packageMeta =
                softwarePackageMetaRepository.findById(id);
        if (!packageMeta.isPresent()) {
            return;
        }
        SoftwarePackageMetaEntity entity = packageMeta.get();
        validateDeletableStatus(Collections.singletonList(entity));
        deletePackageMeta(entity);
    }

    /**
     * All found packages must be deletable or none is deleted; ids with no row are ignored, and
     * when none match the call returns without error.
     */
    @Override
    public void batchDeletePackages(DeletePackageParam deleteParam) {
        List<SoftwarePackageMetaEntity> metaEntityList =
                softwarePackageMetaRepository.findAllByIdIn(deleteParam.getPackageIds());
        if (metaEntityList.isEmpty()) {
            return;
        }
        validateDeletableStatus(metaEntityList);
        List<Long> objectIds = metaEntityList.stream()
                .map(SoftwarePackageMetaEntity::getObjectId).collect(Collectors.toList());

        // Row deletion and object deletion run in the same transaction, so an exception from the
        // object deletion rolls back the row deletion.
        transactionTemplate.executeWithoutResult(t -> {
            softwarePackageMetaRepository.deleteAll(metaEntityList);
            objectStorageServiceProxy.batchDeleteByIds(objectIds);
        });
    }

    /**
     * An empty or null name returns false without a query; a row that exists but fails isValid
     * also counts as absent.
     */
    @Override
    public boolean isPackageExist(String fullName) {
        if (StringUtils.isEmpty(fullName)) {
            return false;
        }
        Optional<SoftwarePackageMetaEntity> entity = softwarePackageMetaRepository
                .findByBucketTypeAndFileName(getDefaultBucketType(), fullName);
        return entity.isPresent() && entity.get().isValid();
    }

    /**
     * A null fileType reads every row regardless of bucket type, while a given type is limited to
     * the configured bucket type; invalid rows are dropped in both cases.
     */
    @Override
    public List<SoftwarePackageMeta> listPackageMetas(FileType fileType) {
        List<SoftwarePackageMetaEntity> packageEntities;
        if (fileType == null) {
            packageEntities = softwarePackageMetaRepository.findAll();
        } else {
            packageEntities =
                    softwarePackageMetaRepository.findAllByBucketTypeAndFileType(getDefaultBucketType(), fileType);
        }
        return packageEntities.stream()
                .filter(SoftwarePackageMetaEntity::isValid)
                .map(this::toSoftwarePackageMeta)
                .collect(Collectors.toList());
    }

    /**
     * An empty architecture means no architecture filter; otherwise the match is exact and
     * case-sensitive.
     */
    @Override
    public List<SoftwarePackageMeta> listPackageMetas(FileType fileType, String architecture) {
        if (StringUtils.isEmpty(architecture)) {
            return this.listPackageMetas(fileType);
        }
        return this.listPackageMetas(fileType).stream()
                .filter(t -> StringUtils.equals(t.getArchitecture(), architecture))
                .collect(Collectors.toList());
    }

    /**
     * Missing and invalid rows both end in FILE_META_NOT_FOUND with the bucket and id, before
     * get() is reached.
     */
    @Override
    public SoftwarePackageMeta getPackageById(long softwareId) {
        Optional<SoftwarePackageMetaEntity> entityOpt = softwarePackageMetaRepository.findById(softwareId);
        boolean validated = entityOpt.isPresent() && entityOpt.get().isValid();
        illegalArgs(validated, FILE_META_NOT_FOUND, propertyManager.getSysPackageBucket(), softwareId);
        return toSoftwarePackageMeta(entityOpt.get());
    }

    /**
     * Returns the matching row without the isValid filter used by other lookups.
     */
    @Override
    public Optional<SoftwarePackageMeta> getPackage(String name, String version, String buildNumber, String arch) {
        return softwarePackageMetaRepository.findByBucketTypeAndNameAndVersionAndBuildNumberAndArchitecture(
                getDefaultBucketType(), name, version, buildNumber, arch)
                .map(this::toSoftwarePackageMeta);
    }

    /**
     * Several files, such as an rpm and a tar.gz, can share name, version, build and architecture;
     * the selection rule picks one of them.
     */
    @Override
    public Optional<SoftwarePackageMeta> getPackageAndPriority(String name, String version, String buildNumber,
                                                               String arch) {
        List<SoftwarePackageMeta> packageMetaList = softwarePackageMetaRepository.
                findAllByBucketTypeAndNameAndVersionAndBuildNumberAndArchitecture(
                        getDefaultBucketType(), name, version, buildNumber, arch)
                .stream().map(this::toSoftwarePackageMeta)
                .collect(Collectors.toList());
        return selectPriorityPackageFromSameVersionAndBuilderNumber(packageMetaList);
    }

    /**
     * Picks the highest version and build number, and among equal ones the highest-priority
     * extension, since the comparator sorts descending and min takes the first element. Example:
     * [4.2.1 build 5 rpm, 4.2.2 build 1 rpm, 4.2.2 build 1 tar.gz] yields the 4.2.2 tar.gz. Null
     * or empty input returns empty, and build numbers must parse as long.
     */
    @Override
    public Optional<SoftwarePackageMeta> selectPriorityPackageFromSameVersionAndBuilderNumber(
            List<SoftwarePackageMeta> packageMetas) {
        if (CollectionUtils.isEmpty(packageMetas)) {
            return Optional.empty();
        }

        Optional<SoftwarePackageMeta> matchMeta =
                packageMetas.stream().min(((Comparator<SoftwarePackageMeta>) this::orderMetaByVersionAndBuildNumberDesc)
                        .thenComparing(this::orderPriorityByFullName));
        if (matchMeta.isPresent()) {
            return matchMeta;
        }
        log.warn("software package meta exist unknown file extension!");
        return Optional.ofNullable(packageMetas.get(0));
    }

    /**
     * Returns all matches without the isValid filter and in repository order.
     */
    @Override
    public List<SoftwarePackageMeta> listPackage(FileType fileType, String name, String version, String buildNumber) {
        return softwarePackageMetaRepository.findByBucketTypeAndFileTypeAndNameAndVersionAndBuildNumber(
                        getDefaultBucketType(), fileType, name, version, buildNumber)
                .stream()
                .map(this::toSoftwarePackageMeta)
                .collect(Collectors.toList());
    }

    /**
     * Unlike getPackageByFileName, an empty name, a missing row or an invalid row is never
     * returned as empty but fails with FILE_META_NOT_FOUND.
     */
    @Override
    public SoftwarePackageMeta nullSafeGetPackageByName(String name) {
        illegalArgs(!StringUtils.isEmpty(name), FILE_META_NOT_FOUND, propertyManager.getSysPackageBucket(), name);
        Optional<SoftwarePackageMetaEntity> entityOpt =
                softwarePackageMetaRepository.findByBucketTypeAndFileName(getDefaultBucketType(), name);
        boolean validated = entityOpt.isPresent() && entityOpt.get().isValid();
        illegalArgs(validated, FILE_META_NOT_FOUND, propertyManager.getSysPackageBucket(), name);
        return entityOpt.map(this::toSoftwarePackageMeta).get();
    }

    /**
     * Resolves through storage: finds the object by name in the system package bucket, then the
     * package row by object id; either missing gives empty, and isValid is not checked.
     */
    @Override
    public Optional<SoftwarePackageMeta> getPackageByFileName(String filename) {
        illegalArgs(!StringUtils.isEmpty(filename), FILE_META_NOT_FOUND, propertyManager.getSysPackageBucket(),
                filename);
        Optional<ObjectStorageMeta> objectMetaOpt = objectStorageServiceProxy.getObjectMetaNonException(
                propertyManager.getSysPackageBucket(), filename);
        return objectMetaOpt.flatMap(ossMeta -> softwarePackageMetaRepository.findByObjectId(ossMeta.getId())
                .map(this::toSoftwarePackageMeta));
    }

    /**
     * Builds the URL on the OCP address known for the given host, combined with the storage
     * download path of the package file.
     */
    @Override
    public String getPackageDownloadUrl(Long hostId, SoftwarePackageMeta softwarePackageMeta) {
        String ocpAddress = vpcAddressService.getHostOcpAddress(hostId);
        // Prefixes each square bracket in the address with a backslash, so an IPv6 literal such as
        // [::1]:8080 becomes \[::1\]:8080; in replaceAll the replacement "\\\\[" stands for a
        // literal backslash followed by a bracket.
        ocpAddress = ocpAddress.replaceAll("\\[", "\\\\[").replaceAll("\\]", "\\\\]");
        String downloadUrl = objectStorageServiceProxy.getDownloadUrl(propertyManager.getSysPackageBucket(),
                softwarePackageMeta.getFileName());
        return ossAddressUtils.buildServerDownloadUrl(ocpAddress, downloadUrl);
    }

    /**
     * The distinct value sets are queried without a bucket type filter.
     */
    @Override
    public SoftwarePackageFilterMeta getFilterMetas() {
        Set<String> versionSet = softwarePackageMetaRepository.findDistinctVersion();
        Set<String> osSet = softwarePackageMetaRepository.findDistinctOperatingSystem();
        Set<String> architectureSet = softwarePackageMetaRepository.findDistinctArchitecture();
        return SoftwarePackageFilterMeta.builder()
                .versions(versionSet)
                .operatingSystems(osSet)
                .architectures(architectureSet)
                .build();
    }

    /**
     * Returns valid packages of one name and version for one architecture, highest version and
     * build first; findMatchingOcpAgentRpm and getTryInstallRpmFromSystemUpgrade rely on this
     * order when they fall back to the first element. The architecture comparison is exact and
     * case-sensitive.
     */
    public List<SoftwarePackageMeta> listByNameAndVersionAndArchitecture(String pkgName, String pkgVersion,
                                                                         String arch) {
        List<SoftwarePackageMetaEntity> entities = softwarePackageMetaRepository.findAllByBucketTypeAndNameAndVersion(
                getDefaultBucketType(), pkgName, pkgVersion);
        return entities.stream()
                .filter(SoftwarePackageMetaEntity::isValid)
                // Architecture is not part of the query
                .filter(entity -> arch.equals(entity.getArchitecture()))
                // 版本优先级降序排序
                .sorted(this::orderByVersionAndBuildNumberDesc)
                .map(this::toSoftwarePackageMeta)
                .collect(Collectors.toList());
    }

    /**
     * Build numbers go through Long.parseLong, so a non-numeric build number throws
     * NumberFormatException during sorting. Example: comparing (4.2.1, 100) with (4.2.2, 5) gives
     * a positive result, so 4.2.2 sorts first despite its smaller build number.
     */
    private int orderByVersionAndBuildNumberDesc(SoftwarePackageMetaEntity entity1,
                                                 SoftwarePackageMetaEntity entity2) {
        // [v4.2.1, v4.2.2], desc
        Version version1 = new Version(
                entity1.getVersion(),
                Long.parseLong(entity1.getBuildNumber()));
        Version version2 = new Version(
                entity2.getVersion(),
                Long.parseLong(entity2.getBuildNumber()));
        return version2.compareTo(version1);
    }

    /**
     * Throws FILE_PACKAGE_NOT_EXIST with name, version and architecture when nothing matches.
     * Among matches an rpm is preferred, the newest rpm winning; if no match is an rpm, the first
     * element, which is the newest package of any kind, is returned.
     */
    @Override
    public SoftwarePackageMeta getTryInstallRpmFromSystemUpgrade(long hostId, String architecture) {
        String ocpVersion = propertyManager.getOcpVersion();
        List<SoftwarePackageMeta> pkgMetas = listByNameAndVersionAndArchitecture(
                getOcpAgentName(), ocpVersion, architecture);
        if (CollectionUtils.isEmpty(pkgMetas)) {
            String missingPackageInfo = String.format(
                    "[name=%s, version=%s, architecture=%s]", getOcpAgentName(), ocpVersion, architecture
            );
            throwException(FILE_PACKAGE_NOT_EXIST, missingPackageInfo);
        }
        // 优先选择rpm包
        SoftwarePackageMeta packageMeta = pkgMetas.stream()
                .filter(pkgMeta -> RpmParser.isRpmPackage(pkgMeta.getFileName()))
                .min(this::orderMetaByVersionAndBuildNumberDesc)
                .orElse(null);
        if (packageMeta != null) {
            return packageMeta;
        }
        return pkgMetas.get(0);
    }

    /**
     * Same descending order as orderByVersionAndBuildNumberDesc but on SoftwarePackageMeta, for
     * the selection helpers.
     */
    private int orderMetaByVersionAndBuildNumberDesc(SoftwarePackageMeta meta1, SoftwarePackageMeta meta2) {
        // [v4.2.1, v4.2.2], desc
        Version version1 = new Version(
                meta1.getVersion(),
                Long.parseLong(meta1.getBuildNumber()));
        Version version2 = new Version(
                meta2.getVersion(),
                Long.parseLong(meta2.getBuildNumber()));
        return version2.compareTo(version1);
    }

    /**
     * Returns the second priority minus the first, so the higher priority sorts first. Example:
     * tar.gz against rpm gives 1 - 100 = -99, placing the tarball ahead; two rpm files give 0 and
     * keep their relative order.
     */
    private int orderPriorityByFullName(SoftwarePackageMeta meta1, SoftwarePackageMeta meta2) {
        String fileExtension1 = calcExtensionName(meta1.getFileName());
        String fileExtension2 = calcExtensionName(meta2.getFileName());

        int meta1Priority = PRIORITY_EXTENSION_MAP.getOrDefault(fileExtension1, 0);
        int meta2Priority = PRIORITY_EXTENSION_MAP.getOrDefault(fileExtension2, 0);
        return meta2Priority - meta1Priority;
    }

    /**
     * Maps a file name to a key of PRIORITY_EXTENSION_MAP; the tarball test runs before the rpm
     * test, and null, empty or other names give "", which has no map entry.
     */
    private static String calcExtensionName(String fileName) {
        if (StringUtils.isEmpty(fileName)) {
            return "";
        } else if (TarballParser.isTarballPackage(fileName)) {
            return TARBALL_EXTENSION;
        } else if (RpmParser.isRpmPackage(fileName)) {
            return RPM_EXTENSION;
        } else {
            return "";
        }
    }

    /**
     * Removes the row and its object inside one transaction; an exception from the object deletion
     * rolls back the row deletion.
     */
    private void deletePackageMeta(SoftwarePackageMetaEntity entity) {
        transactionTemplate.executeWithoutResult(t -> {
            softwarePackageMetaRepository.deleteById(entity.getId());
            objectStorageServiceProxy.deleteById(entity.getObjectId());
        });
    }

    /**
     * Runs before any object is written. A same-named object in the system bucket that a package
     * row references means the package already exists, while one without a row is removed so the
     * new upload replaces it.
     */
    private void validateAndPreprocessingPackageData(String fileName) {
        validatePackageName(fileName);
        Optional<ObjectStorageMeta> fileMetaOpt = objectStorageServiceProxy.getObjectMetaNonException(
                propertyManager.getSysPackageBucket(), fileName);
        if (!fileMetaOpt.isPresent()) {
            return;
        }
        // Check whether duplicate file exists
        if (softwarePackageMetaRepository.findByObjectId(fileMetaOpt.get().getId()).isPresent()) {
            illegalArgs(false, FILE_SOFTWARE_EXISTS, fileName);
        } else {
            // Clear historical local files once meta is cleaned up
            objectStorageServiceProxy.deleteObject(propertyManager.getSysPackageBucket(), fileName);
        }
    }

    /**
     * Counts all rows regardless of bucket type. A new package is allowed only while the count is
     * strictly below the maximum: with a maximum of 100, the 100th package is accepted (count 99)
     * and the 101st is rejected.
     */
    private void validatePackageCount() {
        require(
                softwarePackageMetaRepository.count() < propertyManager.getSoftwarePackageMaxCount(),
                FILE_SOFTWARE_PACKAGE_COUNT_EXCEED_LIMIT, propertyManager.getSoftwarePackageMaxCount()
        );
    }

    /**
     * Rejects an upload that would push the stored total above the limit given in GiB. Example:
     * with 10 GiB the limit is 10737418240 bytes; with 8 GiB stored, a 3 GiB file fails because
     * only 2 GiB remain, while a 2 GiB file exactly fills the quota and passes.
     */
    private void validatePackageTotalSize(long incomingSize) {
        // quota=0 means no space available
        long limitGiB = propertyManager.getSoftwarePackageMaxTotalSizeGiB();
        long current = softwarePackageMetaRepository.sumTotalSize();
        final long limit;
        try {
            // multiplyExact turns a GiB value too large to express in bytes as a long into an
            // invalid-limit error instead of wrapping around.
            limit = Math.multiplyExact(limitGiB, 1024L * 1024L * 1024L);
        } catch (ArithmeticException e) {
            throw ErrorCodes.FILE_SOFTWARE_PACKAGE_TOTAL_SIZE_LIMIT_INVALID.exception();
        }
        // A negative setting can multiply without overflow, so it needs its own check.
        if (limitGiB < 0) {
            throw ErrorCodes.FILE_SOFTWARE_PACKAGE_TOTAL_SIZE_LIMIT_INVALID.exception();
        }
        // The conditions short-circuit in this order, so limit - current is only computed once 0
        // <= current <= limit holds and cannot overflow; a negative incoming size is rejected as
        // exceeding the limit.
        require(
                incomingSize >= 0 && current >= 0 && current <= limit && incomingSize <= (limit - current),
                FILE_SOFTWARE_PACKAGE_TOTAL_SIZE_EXCEED_LIMIT, limitGiB);
    }

    /**
     * Parses the stored object by its name suffix, checks its architecture and saves the row. On a
     * parse or architecture rejection the given object is deleted first, so the failed upload
     * leaves no object without a row. The file is read from the system package bucket path derived
     * from its name.
     */
    private SoftwarePackageMeta savePackageMeta(ObjectStorageMeta ossMeta) {
        String fileName = ossMeta.getName();
        String absolutePath = getAbsolutePath(fileName);
        Optional<RpmPackageInfo> rpmMetaOpt = Optional.empty();
        // Unlike validatePackageName, these suffix checks include the dot.
        if (fileName.endsWith("." + RPM_EXTENSION)) {
            rpmMetaOpt = RpmParser.parseOptional(fileName, absolutePath);
        } else if (fileName.endsWith("." + TARBALL_EXTENSION)) {
            rpmMetaOpt = TarballParser.parseOptional(fileName);
        }
        if (!rpmMetaOpt.isPresent()) {
            objectStorageServiceProxy.deleteObject(ossMeta.getBucket(), fileName);
            illegalArgs(false, FILE_PACKAGE_PARSE_FAILED);
        }
        RpmPackageInfo packageInfo = rpmMetaOpt.get();

        SoftwarePackageMetaEntity entity = SoftwarePackageMetaEntity.builder()
                .name(packageInfo.getName())
                .version(packageInfo.getVersion())
                .buildNumber(packageInfo.getBuildNumber())
                .lseMark(packageInfo.getLseMark())
                .operatingSystem(packageInfo.getOperatingSystem())
                .architecture(packageInfo.getArchitecture())
                .type(packageInfo.getType())
                .build();

        // check if this architecture is supported
        boolean architectureSupported = propertyManager.getOcpSupportedArchitecture()
                .stream()
                .anyMatch(s -> s.equalsIgnoreCase(entity.getArchitecture()));
        // The architecture match ignores case against the supported list; the object is removed
        // before illegalArgs raises the error.
        if (!architectureSupported) {
            objectStorageServiceProxy.deleteObject(ossMeta.getBucket(), fileName);
        }
        illegalArgs(architectureSupported, FILE_ARCHITECTURE_NOT_SUPPORT, entity.getArchitecture());
        entity.setObjectId(ossMeta.getId());

        // saveAndFlush writes the row right away so its generated id is available for the log and
        // the returned meta.
        SoftwarePackageMetaEntity created = softwarePackageMetaRepository.saveAndFlush(entity);
        // Attach a reference to the stored object meta
        created.setObjectMeta(storageObjectMetaRepository.getOne(created.getObjectId()));
        log.info("Save software success, name={}, objectId={}, softwareId={}", fileName,
                ossMeta.getId(), created.getId());
        return toSoftwarePackageMeta(created, ossMeta);
    }

    /**
     * The path is always in the system package bucket, whatever bucket the object came from.
     */
    private String getAbsolutePath(String name) {
        return ossAddressUtils.buildAbsolutePath(propertyManager.getSysPackageBucket(), name);
    }

    /**
     * The extension tests here have no leading dot, so a name ending in "rpm" or "tar.gz" goes to
     * the matching parser's name check; anything else, including null, fails with
     * FILE_INVALID_EXTENSION, reporting the input extension (empty for null) and rpm as the
     * expected one. Example: "agent.zip" reports "zip".
     */
    private void validatePackageName(String fileName) {
        if (fileName != null && (fileName.endsWith(RPM_EXTENSION) || fileName.endsWith(TARBALL_EXTENSION))) {
            if (fileName.endsWith(RPM_EXTENSION)) {
                illegalArgs(RpmParser.isValidRpmPackageName(fileName),
                        ErrorCodes.FILE_PACKAGE_NAME_INVALID, fileName);
            }
            if (fileName.endsWith(TARBALL_EXTENSION)) {
                illegalArgs(TarballParser.isValidTarballPackageName(fileName),
                        ErrorCodes.FILE_PACKAGE_NAME_INVALID, fileName);
            }
        } else {
            String inputFileExtension = Optional.ofNullable(FilenameUtils.getExtension(fileName)).orElse("");
            illegalArgs(false, FILE_INVALID_EXTENSION, inputFileExtension, RPM_EXTENSION);
        }
    }

    /**
     * Each package is asked in turn; one package in use fails the whole list with
     * FILE_PACKAGE_USING.
     */
    private void validateDeletableStatus(List<SoftwarePackageMetaEntity> metaEntityList) {
        boolean allSoftwareDeletable = metaEntityList.stream()
                .allMatch(entity -> softwareInstallationService.isPackageDeletable(
                        entity.getType(), entity.getId()));
        illegalArgs(allSoftwareDeletable, FILE_PACKAGE_USING);
    }

    /**
     * Converts the configured bucket type through BucketType and back to its value, the form the
     * repository queries compare against.
     */
    private String getDefaultBucketType() {
        return BucketType.fromValue(propertyManager.getBucketType()).getValue();
    }

    /**
     * Reads file name, size, hashes and the bucket for the URL from the entity's object meta
     * relation, so that relation must be loaded or attached, as savePackageMeta does after saving.
     */
    private SoftwarePackageMeta toSoftwarePackageMeta(SoftwarePackageMetaEntity entity) {
        ObjectStorageMetaEntity objectMeta = entity.getObjectMeta();
        String downloadUrl = ossAddressUtils.buildServerDownloadUrl(objectStorageServiceProxy.getDownloadUrl(
                objectMeta.getBucketName(), objectMeta.getName()));
        return SoftwarePackageMeta.builder()
                .id(entity.getId())
                .objectId(entity.getObjectId())
                .fileName(objectMeta.getName())
                .extension(objectMeta.getExtension())
                .size(objectMeta.getTotalSize())
                .sha1(objectMeta.getSha1())
                .sha256(objectMeta.getSha256())
                .downloadUrl(downloadUrl)
                .type(entity.getType())
                .name(entity.getName())
                .buildNumber(entity.getBuildNumber())
                .version(entity.getVersion())
                .operatingSystem(entity.getOperatingSystem())
                .architecture(entity.getArchitecture())
                .createTime(entity.getCreateTime())
                .build();
    }

    /**
     * Same mapping for freshly stored packages, taking object fields from the storage result
     * instead of the entity relation.
     */
    private SoftwarePackageMeta toSoftwarePackageMeta(SoftwarePackageMetaEntity entity, ObjectStorageMeta objectMeta) {
        String downloadUrl = ossAddressUtils.buildServerDownloadUrl(objectStorageServiceProxy.getDownloadUrl(
                objectMeta.getBucket(), objectMeta.getName()));
        return SoftwarePackageMeta.builder()
                .id(entity.getId())
                .objectId(entity.getObjectId())
                .fileName(objectMeta.getName())
                .extension(objectMeta.getExtension())
                .size(objectMeta.getTotalSize())
                .sha1(objectMeta.getSha1())
                .sha256(objectMeta.getSha256())
                .downloadUrl(downloadUrl)
                .type(entity.getType())
                .name(entity.getName())
                .buildNumber(entity.getBuildNumber())
                .version(entity.getVersion())
                .operatingSystem(entity.getOperatingSystem())
                .architecture(entity.getArchitecture())
                .createTime(entity.getCreateTime())
                .build();
    }

    /**
     * Finds the agent package for the current OCP version and the given architecture, failing with
     * FILE_PACKAGE_NOT_EXIST when none exists. With isLatestVersion the newest package wins,
     * tar.gz before rpm on a tie. Otherwise, if a full agent version is configured, only packages
     * whose "version-buildNumber" equals it are candidates; when none matches, the newest package
     * of the full list is returned.
     */
    @Override
    public SoftwarePackageMeta findMatchingOcpAgentRpm(String architecture, boolean isLatestVersion) {
        String ocpVersion = propertyManager.getOcpVersion();
        List<SoftwarePackageMeta> pkgMetas = listByNameAndVersionAndArchitecture(
                getOcpAgentName(), ocpVersion, architecture);
        if (CollectionUtils.isEmpty(pkgMetas)) {
            String missingPackageInfo = String.format(
                    "[name=%s, version=%s, architecture=%s]", getOcpAgentName(), ocpVersion, architecture
            );
            throwException(FILE_PACKAGE_NOT_EXIST, missingPackageInfo);
        }
        if (isLatestVersion) {
            return selectPriorityPackageFromSameVersionAndBuilderNumber(pkgMetas).orElse(pkgMetas.get(0));
        }
        Stream<SoftwarePackageMeta> metaStream = pkgMetas.stream();
        List<SoftwarePackageMeta> softwarePackageMetaList = pkgMetas;
        String ocpAgentVersion = propertyManager.getOcpAgentFullVersion();
        if (StringUtils.isNotEmpty(ocpAgentVersion)) {
            // Example: version 4.3.0 with build number 100 matches a configured value of
            // "4.3.0-100".
            softwarePackageMetaList = metaStream.filter((o) -> ocpAgentVersion.equals(String.join("-", o.getVersion(),
                    o.getBuildNumber())))
                    .collect(Collectors.toList());
        }
        return selectPriorityPackageFromSameVersionAndBuilderNumber(softwarePackageMetaList).orElse(pkgMetas.get(0));
    }

    private String getOcpAgentName() {
        return EditionSpecificProperty.getOcpAgentName();
    }

    /**
     * Only an enterprise build with signature checking enabled inspects OB server packages newer
     * than 4.2.1; every other package is marked signed and valid without reading the file. A
     * checked package is rejected when the output shows a signature together with an invalid
     * keyword, or when the check itself fails; in both cases the row and object are deleted before
     * FILE_PACKAGE_SIGNATURE_INVALID is thrown.
     */
    private void checkPackageSignatures(SoftwarePackageMeta softwarePackageMeta, String bucketName) {
        boolean isOcpEnterprise = OcpEdition.ENTERPRISE.equals(ocpBuildInfo.getEdition());

        boolean isObserverPackage = FileType.OB_SERVER_INSTALL_PACKAGE.equals(softwarePackageMeta.getType());
        Boolean signatureCheckEnabled = propertyManager.getPackageSignatureCheckEnabled();

        // only check observer package after version 4.2.1
        if (!isOcpEnterprise || !signatureCheckEnabled || !isObserverPackage || !ObSdkUtils.versionAfter(
                softwarePackageMeta.getFullVersion(), "4.2.1")) {
            // Skip signature checks for the community version and other installation packages
            softwarePackageMeta.setHasSignature(true);
            softwarePackageMeta.setSignatureValid(true);
            log.info("Skip check package {} signatures.", softwarePackageMeta.getFileName());
            return;
        }

        List<String> signatureInvalidKeywordsList = propertyManager.getPackageSignatureInvalidKeywordsList();
        List<String> hasSignatureKeywordsList = propertyManager.getPackageSignatureKeywordsList();
        // Location of the stored file on local disk: local directory, bucket and file name joined
        // with slashes.
        String localFileFullPath = propertyManager.getFileLocalDir() + "/" + bucketName + "/"
                + softwarePackageMeta.getFileName();

        try {
            String output = RpmContentUtils.checkSignature(localFileFullPath);
            log.info("The output of rpm -K is: [{}]", output);

            // A signature counts as present when any configured signature keyword appears in the
            // output, ignoring case.
            Boolean hasSignature = hasSignatureKeywordsList.stream()
                    .map(keyword -> StringUtils.containsIgnoreCase(output, keyword))
                    .filter(b -> b)
                    .findAny()
                    .orElse(false);
            // A package without a recognized signature stays valid and is kept; only a found
            // signature is tested against the invalid keywords.
            Boolean signatureValid = true;
            if (hasSignature) {
                signatureValid = signatureInvalidKeywordsList.stream()
                        .noneMatch(keyword -> StringUtils.containsIgnoreCase(output, keyword));
            }

            softwarePackageMeta.setHasSignature(hasSignature);
            softwarePackageMeta.setSignatureValid(signatureValid);

            log.info("Package:{}, has signature:{}, signature valid:{}",
                    softwarePackageMeta.getFileName(),
                    hasSignature,
                    signatureValid);
            if (hasSignature && !signatureValid) {
                log.warn("Signature of package:{} is invalid, will delete it.", softwarePackageMeta.getFileName());
                // Goes through deletePackageById, so the in-use check runs here as for a user
                // deletion.
                deletePackageById(softwarePackageMeta.getId());
                throwException(FILE_PACKAGE_SIGNATURE_INVALID, softwarePackageMeta.getFileName());
            }
        } catch (IOException ex) {
            log.warn("Check rpm signature failed", ex);
            deletePackageById(softwarePackageMeta.getId());
            throwException(FILE_PACKAGE_SIGNATURE_INVALID, softwarePackageMeta.getFileName());
        }
    }

    /**
     * A build number shorter than five characters makes substring throw
     * StringIndexOutOfBoundsException. Several rows can match; the first in repository order is
     * returned, with no version ordering or validity filter.
     */
    @Override
    public Optional<SoftwarePackageMeta> findPackageForStandaloneToDistributedTransition(RpmPackageInfo info) {
        // match only the first five characters of the build number
        List<SoftwarePackageMetaEntity> softwarePackageMetaEntities =
                softwarePackageMetaRepository.findPackageForStandaloneToDistributedTransition(getDefaultBucketType(),
                        info.getType(), info.getName(), info.getVersion(), info.getOperatingSystem(),
                        info.getArchitecture(), info.getBuildNumber().substring(0, 5));
        if (CollectionUtils.isEmpty(softwarePackageMetaEntities)) {
            return Optional.empty();
        }
        return softwarePackageMetaEntities.stream()
                .map(this::toSoftwarePackageMeta)
                .findFirst();
    }

    /**
     * Searches by package name in the LOCAL bucket type, not the configured default, and fails
     * with FILE_PACKAGE_NOT_EXIST when no row matches. The result is the newest version and build,
     * with tar.gz preferred on a tie.
     */
    @Override
    public SoftwarePackageMeta validateAndGetLatestPackage(String packageName) {
        List<SoftwarePackageMetaEntity> packages = softwarePackageMetaRepository
                .findByObjectMetaBucketTypeAndName(BucketType.LOCAL.getValue(), packageName);
        illegalArgs(CollectionUtils.isNotEmpty(packages), FILE_PACKAGE_NOT_EXIST, packageName);

        SoftwarePackageMeta latestPackage = selectLatestFromSameVersionPackages(packages)
                .orElseThrow(() -> newException(FILE_PACKAGE_VERSION_NOT_MATCH, packageName));
        log.info("Found {} package, version: {}, buildNumber: {}, fileName: {}", packageName,
                latestPackage.getVersion(), latestPackage.getBuildNumber(), latestPackage.getFileName());
        return latestPackage;
    }

    /**
     * Converts the rows and applies the same selection rule as for metas; a null or empty list
     * gives empty.
     */
    @Override
    public Optional<SoftwarePackageMeta> selectLatestFromSameVersionPackages(
            List<SoftwarePackageMetaEntity> packages) {
        if (CollectionUtils.isEmpty(packages)) {
            return Optional.empty();
        }
        List<SoftwarePackageMeta> packageMetas = packages
                .stream()
                .map(this::toSoftwarePackageMeta)
                .collect(Collectors.toList());

        return selectPriorityPackageFromSameVersionAndBuilderNumber(packageMetas);
    }

    /**
     * Fills in a missing SHA-256 on the given meta: nothing happens when a hash is already present
     * or there is no object id, and a missing storage row leaves the meta unchanged. The storage
     * service backfills the hash on a copy built from the row, and the result is copied back onto
     * the meta.
     */
    @Override
    public void ensureSha256(SoftwarePackageMeta packageMeta) {
        if (StringUtils.isNotBlank(packageMeta.getSha256())
                || packageMeta.getObjectId() == null) {
            return;
        }
        storageObjectMetaRepository.findById(packageMeta.getObjectId()).ifPresent(entity -> {
            ObjectStorageMeta objMeta = toObjectStorageMeta(entity);
            localObjectStorageService.backfillSha256IfAbsent(objMeta);
            packageMeta.setSha256(objMeta.getSha256());
        });
    }

    /**
     * SHA-1 counterpart of ensureSha256, with the same skip rules and copy-back.
     */
    @Override
    public void ensureSha1(SoftwarePackageMeta packageMeta) {
        if (StringUtils.isNotBlank(packageMeta.getSha1())
                || packageMeta.getObjectId() == null) {
            return;
        }
        storageObjectMetaRepository.findById(packageMeta.getObjectId()).ifPresent(entity -> {
            ObjectStorageMeta objMeta = toObjectStorageMeta(entity);
            localObjectStorageService.backfillSha1IfAbsent(objMeta);
            packageMeta.setSha1(objMeta.getSha1());
        });
    }

    /**
     * Copies only id, bucket, name, size and both hashes; other ObjectStorageMeta fields keep
     * their defaults.
     */
    private ObjectStorageMeta toObjectStorageMeta(ObjectStorageMetaEntity entity) {
        ObjectStorageMeta meta = new ObjectStorageMeta();
        meta.setId(entity.getId());
        meta.setBucket(entity.getBucketName());
        meta.setName(entity.getName());
        meta.setTotalSize(entity.getTotalSize());
        meta.setSha1(entity.getSha1());
        meta.setSha256(entity.getSha256());
        return meta;
    }
}
