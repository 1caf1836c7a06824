/*
 * JPA entity over task_instance; the id is generated by the database and state is stored by its
 * TaskState name.
 */
package com.veldevel.ocp.core.metadb.repo.task.model;

import com.veldevel.ocp.core.task.engine.constants.TaskState;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * A task instance row: the flow's name, state, tags and its context as JSON.
 */
@Data
@Entity
@Table(name = "task_instance")
public class TaskInstanceOverview {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "name")
    private String name;

    @Enumerated(EnumType.STRING)
    @Column(name = "state")
    private TaskState state;

    /**
     * Raw JSON text; this entity does not parse it.
     */
    @Column(name = "context")
    private String context;

    /**
     * Tags held as a single string; the entity imposes no format on it.
     */
    @Column(name = "tags")
    private String tags;

    @Column(name = "create_time")
    private OffsetDateTime createTime;

    @Column(name = "end_time")
    private OffsetDateTime endTime;
}
