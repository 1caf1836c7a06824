package com.veldevel.ocp.core.metadb.repo.compute.softwarepackage;

import com.veldevel.ocp.core.constant.compute.LseMark;
import com.veldevel.ocp.core.constant.file.FileType;
import com.veldevel.ocp.core.metadb.repo.storage.ObjectStorageMetaEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.hibernate.annotations.UpdateTimestamp;

/**
 * A software package: what its file name tells (name, version, build, OS, architecture, type) and the
 * stored object holding the file. The file name, bucket and size live on the object meta, which is
 * read after the transaction, so it loads eagerly; it is null when the object row is gone.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "compute_software_package_meta")
public class SoftwarePackageMetaEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "name", nullable = false)
    private String name;

    @Column(name = "version")
    private String version;

    @Column(name = "build_number")
    private String buildNumber;

    @Enumerated(EnumType.STRING)
    @Column(name = "lse_mark")
    private LseMark lseMark;

    @Column(name = "operating_system")
    private String operatingSystem;

    @Column(name = "architecture")
    private String architecture;

    @Enumerated(EnumType.STRING)
    @Column(name = "type")
    private FileType type;

    @Column(name = "object_id")
    private Long objectId;

    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.EAGER)
    @NotFound(action = NotFoundAction.IGNORE)
    @JoinColumn(name = "object_id", insertable = false, updatable = false)
    private ObjectStorageMetaEntity objectMeta;

    @CreationTimestamp
    @Column(name = "create_time", updatable = false)
    private OffsetDateTime createTime;

    @UpdateTimestamp
    @Column(name = "update_time")
    private OffsetDateTime updateTime;

    /**
     * A package is usable while its stored object is still there.
     */
    public boolean isValid() {
        return objectId != null && objectMeta != null;
    }
}
