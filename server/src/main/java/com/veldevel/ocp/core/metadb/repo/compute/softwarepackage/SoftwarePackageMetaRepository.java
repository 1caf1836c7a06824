/*
 * Queries software package rows, filtering mainly by the bucket type of the joined object meta,
 * through a dynamic Criteria filter, fixed JPQL queries and derived finders. Queries that can
 * match several packages with the same name and version sort by id, so callers that take the first
 * row get the lowest id. The distinct-value queries span every bucket and drop nulls.
 */
package com.veldevel.ocp.core.metadb.repo.compute.softwarepackage;

import com.veldevel.ocp.core.constant.compute.LseMark;
import com.veldevel.ocp.core.constant.file.FileType;

import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Software package rows. The bucket type and the file name are those of the joined object meta.
 */
@Repository
public interface SoftwarePackageMetaRepository extends JpaRepository<SoftwarePackageMetaEntity, Long>,
        JpaSpecificationExecutor<SoftwarePackageMetaEntity> {

    /**
     * Packages of the bucket type; each null or empty list, and a blank keyword, leave their filter
     * out. The keyword matches the package name or the file name as a substring.
     */
    default Page<SoftwarePackageMetaEntity> findByQueryParams(List<FileType> types, List<String> versions,
            List<String> operatingSystems, List<String> architectures, List<LseMark> lseMarks, String keyword,
            String bucketType, Pageable pageable) {
        // Builds one AND of predicates for each query execution; the bucket-type test is always
        // present, even when no other filter applies.
        Specification<SoftwarePackageMetaEntity> spec = (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            // The path through objectMeta joins the object meta table, so packages whose object
            // row is gone cannot match.
            predicates.add(cb.equal(root.get("objectMeta").get("bucketType"), bucketType));
            // A list filter becomes an IN test only when it is non-empty; for example, a
            // two-element types list and a null versions list add one IN test on type and none on
            // version.
            addIn(predicates, root.get("type"), types);
            addIn(predicates, root.get("version"), versions);
            addIn(predicates, root.get("operatingSystem"), operatingSystems);
            addIn(predicates, root.get("architecture"), architectures);
            addIn(predicates, root.get("lseMark"), lseMarks);
            // isNotBlank skips null, empty and whitespace-only keywords; a kept keyword is
            // trimmed, so " abc " becomes %abc%. A % or _ inside it still acts as a LIKE wildcard.
            if (StringUtils.isNotBlank(keyword)) {
                String pattern = "%" + keyword.trim() + "%";
                // A match on either the package name or the stored file name is enough.
                predicates.add(cb.or(cb.like(root.get("name"), pattern),
                        cb.like(root.get("objectMeta").get("name"), pattern)));
            }
            // With only the bucket test, this reduces to that single condition.
            return cb.and(predicates.toArray(new Predicate[0]));
        };
        // The Pageable supplies paging and sorting; findAll with a Specification also runs a count
        // query for the page total.
        return findAll(spec, pageable);
    }

    /**
     * Leaves the list unchanged for a null or empty collection, so absence and emptiness both mean
     * no restriction on that field.
     */
    private static void addIn(List<Predicate> predicates, jakarta.persistence.criteria.Path<?> path,
            Collection<?> values) {
        if (values != null && !values.isEmpty()) {
            predicates.add(path.in(values));
        }
    }

    /**
     * Ids without a row are skipped; the result order is not specified.
     */
    List<SoftwarePackageMetaEntity> findAllByIdIn(Collection<Long> ids);

    /**
     * Optional result: if two packages in one bucket share a file name, the lookup throws rather
     * than choosing.
     */
    @Query("select p from SoftwarePackageMetaEntity p where p.objectMeta.bucketType = :bucketType"
            + " and p.objectMeta.name = :fileName")
    Optional<SoftwarePackageMetaEntity> findByBucketTypeAndFileName(@Param("bucketType") String bucketType,
            @Param("fileName") String fileName);

    /**
     * Every package of the file type in the bucket, unordered; empty when none.
     */
    @Query("select p from SoftwarePackageMetaEntity p where p.objectMeta.bucketType = :bucketType"
            + " and p.type = :fileType")
    List<SoftwarePackageMetaEntity> findAllByBucketTypeAndFileType(@Param("bucketType") String bucketType,
            @Param("fileType") FileType fileType);

    /**
     * Ordered by id so the default method below takes the lowest-id row; a null argument compares
     * with = and matches nothing.
     */
    @Query("select p from SoftwarePackageMetaEntity p where p.objectMeta.bucketType = :bucketType"
            + " and p.name = :name and p.version = :version and p.buildNumber = :buildNumber"
            + " and p.architecture = :architecture order by p.id")
    List<SoftwarePackageMetaEntity> findAllByBucketTypeAndNameAndVersionAndBuildNumberAndArchitecture(
            @Param("bucketType") String bucketType, @Param("name") String name, @Param("version") String version,
            @Param("buildNumber") String buildNumber, @Param("architecture") String architecture);

    /**
     * The first of the matching rows (lowest id); empty when none.
     */
    default Optional<SoftwarePackageMetaEntity> findByBucketTypeAndNameAndVersionAndBuildNumberAndArchitecture(
            String bucketType, String name, String version, String buildNumber, String architecture) {
        // Tolerates duplicates instead of throwing: matches with ids 7 and 3 come back as 3, then
        // 7, and 3 is returned.
        return findAllByBucketTypeAndNameAndVersionAndBuildNumberAndArchitecture(bucketType, name, version,
                buildNumber, architecture).stream().findFirst();
    }

    /**
     * Despite the find-by name, it returns every match, lowest id first, and leaves the choice to
     * the caller.
     */
    @Query("select p from SoftwarePackageMetaEntity p where p.objectMeta.bucketType = :bucketType"
            + " and p.type = :fileType and p.name = :name and p.version = :version"
            + " and p.buildNumber = :buildNumber order by p.id")
    List<SoftwarePackageMetaEntity> findByBucketTypeAndFileTypeAndNameAndVersionAndBuildNumber(
            @Param("bucketType") String bucketType, @Param("fileType") FileType fileType, @Param("name") String name,
            @Param("version") String version, @Param("buildNumber") String buildNumber);

    /**
     * Single result; two packages on one stored object would make it throw.
     */
    Optional<SoftwarePackageMetaEntity> findByObjectId(Long objectId);

    /**
     * Distinct non-null versions across all packages in every bucket, in no defined order.
     */
    @Query("select distinct p.version from SoftwarePackageMetaEntity p where p.version is not null")
    Set<String> findDistinctVersion();

    /**
     * Same for operating systems.
     */
    @Query("select distinct p.operatingSystem from SoftwarePackageMetaEntity p where p.operatingSystem is not null")
    Set<String> findDistinctOperatingSystem();

    /**
     * Same for architectures.
     */
    @Query("select distinct p.architecture from SoftwarePackageMetaEntity p where p.architecture is not null")
    Set<String> findDistinctArchitecture();

    /**
     * Without build number and architecture, one version can yield several builds, lowest id
     * first.
     */
    @Query("select p from SoftwarePackageMetaEntity p where p.objectMeta.bucketType = :bucketType"
            + " and p.name = :name and p.version = :version order by p.id")
    List<SoftwarePackageMetaEntity> findAllByBucketTypeAndNameAndVersion(@Param("bucketType") String bucketType,
            @Param("name") String name, @Param("version") String version);

    /**
     * Total size in bytes of the stored files of all packages.
     */
    @Query("select coalesce(sum(o.totalSize), 0) from SoftwarePackageMetaEntity p join p.objectMeta o")
    long sumTotalSize();

    /**
     * Prefix match on build number: a prefix "100" becomes "100%", which matches "100" and "1001"
     * alike. The other five fields must match exactly, and results come lowest id first.
     */
    @Query("select p from SoftwarePackageMetaEntity p where p.objectMeta.bucketType = :bucketType"
            + " and p.type = :type and p.name = :name and p.version = :version"
            + " and p.operatingSystem = :operatingSystem and p.architecture = :architecture"
            + " and p.buildNumber like concat(:buildNumberPrefix, '%') order by p.id")
    List<SoftwarePackageMetaEntity> findPackageForStandaloneToDistributedTransition(
            @Param("bucketType") String bucketType, @Param("type") FileType type, @Param("name") String name,
            @Param("version") String version, @Param("operatingSystem") String operatingSystem,
            @Param("architecture") String architecture, @Param("buildNumberPrefix") String buildNumberPrefix);

    /**
     * Derived query through objectMeta.bucketType; name is the package name, not the file name,
     * and the list is unordered.
     */
    List<SoftwarePackageMetaEntity> findByObjectMetaBucketTypeAndName(String bucketType, String name);
}
