/*
 * Declares the software package catalogue: storing uploaded or local files, creating, listing,
 * paging and deleting package records, and picking one package by name, version, build number and
 * architecture. Lookups that may find nothing return Optional. The priority and latest selectors
 * work on lists the caller has already gathered. Download URLs are built for a given host.
 */
package com.veldevel.ocp.storage.softwarepackage;

import com.veldevel.ocp.core.constant.file.FileType;
import com.veldevel.ocp.core.metadb.repo.compute.softwarepackage.SoftwarePackageMetaEntity;
import com.veldevel.ocp.core.util.rpm.RpmPackageInfo;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;
import com.veldevel.ocp.storage.softwarepackage.param.CreatePackageRequest;
import com.veldevel.ocp.storage.softwarepackage.param.DeletePackageParam;
import com.veldevel.ocp.storage.softwarepackage.param.QueryPackageParam;
import com.veldevel.ocp.storage.softwarepackage.param.SoftwarePackageFilterMeta;

import java.io.File;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.multipart.MultipartFile;

public interface SoftwarePackageService {
    /**
     * Upload path for a multipart request; unlike the File overload, it returns the resulting
     * meta.
     */
    SoftwarePackageMeta storePackage(MultipartFile file);

    SoftwarePackageMeta createPackage(CreatePackageRequest createPackageRequest);

    void storePackage(File file);

    /**
     * Paged listing: the Spring Pageable sets page and size, and the filters come from
     * QueryPackageParam.
     */
    Page<SoftwarePackageMeta> listPackages(QueryPackageParam param, Pageable pageable);

    void deletePackageById(long id);

    void batchDeletePackages(DeletePackageParam param);

    /**
     * Takes the package file name; empty names, missing rows and rows marked invalid return false.
     */
    boolean isPackageExist(String fileName);

    List<SoftwarePackageMeta> listPackageMetas(FileType fileType);

    List<SoftwarePackageMeta> listPackageMetas(FileType fileType, String architecture);

    SoftwarePackageMeta getPackageById(long id);

    /**
     * Deprecated; getPackageAndPriority takes the same four keys.
     */
    @Deprecated
    Optional<SoftwarePackageMeta> getPackage(String name, String version, String buildNumber, String arch);

    Optional<SoftwarePackageMeta> getPackageAndPriority(String name, String version, String buildNumber, String arch);

    /**
     * Chooses one entry from a caller-built list whose items share version and build number; the
     * Optional return allows for no choice.
     */
    Optional<SoftwarePackageMeta> selectPriorityPackageFromSameVersionAndBuilderNumber(List<SoftwarePackageMeta>
            packageMetas);

    SoftwarePackageMeta getTryInstallRpmFromSystemUpgrade(long hostId, String architecture);

    List<SoftwarePackageMeta> listPackage(FileType fileType, String name, String version,
            String buildNumber);

    /**
     * Returns a bare meta by file name, whereas getPackageByFileName wraps the lookup in Optional.
     */
    SoftwarePackageMeta nullSafeGetPackageByName(String fileName);

    Optional<SoftwarePackageMeta> getPackageByFileName(String packageName);

    String getPackageDownloadUrl(Long hostId, SoftwarePackageMeta softwarePackageMeta);

    SoftwarePackageFilterMeta getFilterMetas();

    List<SoftwarePackageMeta> listByNameAndVersionAndArchitecture(String name, String version, String architecture);

    SoftwarePackageMeta findMatchingOcpAgentRpm(String architecture, boolean isLatestVersion);

    Optional<SoftwarePackageMeta> findPackageForStandaloneToDistributedTransition(RpmPackageInfo rpmPackageInfo);

    SoftwarePackageMeta validateAndGetLatestPackage(String packageName);

    /**
     * Takes metadb entities rather than metas and returns at most one meta, wrapped in Optional.
     */
    Optional<SoftwarePackageMeta> selectLatestFromSameVersionPackages(List<SoftwarePackageMetaEntity>
            softwarePackageMetaEntities);

    void ensureSha256(SoftwarePackageMeta packageMeta);

    void ensureSha1(SoftwarePackageMeta packageMeta);
}
