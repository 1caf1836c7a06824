/*
 * Maps a parameter template that owns its item rows. The items list is the inverse side of the
 * item's template field, and with cascade ALL and orphan removal, saving or deleting a template
 * saves or deletes its items, and taking an item out of the list deletes that row at flush.
 * Creator and modifier are full user entities read with every template.
 */
package com.veldevel.ocp.core.metadb.repo.binlog.entity;

import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * A binlog cluster parameter template. Built-in templates keep i18n keys as name and description.
 * Items are saved and removed with the template.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "binlog_cluster_parameter_template")
public class BinlogClusterParameterTemplateEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "name", nullable = false)
    private String name;

    @Column(name = "description")
    private String description;

    /**
     * Builder.Default makes builder-made templates non built-in unless set; the no-args
     * constructor also starts at false.
     */
    @Builder.Default
    @Column(name = "built_in", nullable = false)
    private Boolean builtIn = false;

    /**
     * Both user links load eagerly with every template read, one join or select each.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "creator_id")
    private UserEntity creator;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "modifier_id")
    private UserEntity modifier;

    @Column(name = "create_time", insertable = false, updatable = false)
    private OffsetDateTime createTime;

    @Column(name = "update_time", insertable = false, updatable = false)
    private OffsetDateTime updateTime;

    /**
     * An item added here must also have its template field set, because the item side holds the
     * foreign key; cascade only saves the item and does not fill that field. Left out of equals,
     * hashCode and toString so they depend on the template's own columns alone.
     */
    @Builder.Default
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @OneToMany(mappedBy = "template", fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    @Fetch(FetchMode.SELECT)
    @OrderBy("id")
    private List<BinlogClusterParameterTemplateItemEntity> items = new ArrayList<>();
}
