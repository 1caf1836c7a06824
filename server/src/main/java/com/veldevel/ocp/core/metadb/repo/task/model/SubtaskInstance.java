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
 * One run of a subtask in a task instance: its step (seq), branch index (null for an unsplit
 * step), state and the failure message.
 */
@Data
@Entity
@Table(name = "subtask_instance")
public class SubtaskInstance {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "task_instance_id")
    private Long taskInstanceId;

    @Column(name = "seq")
    private Integer seq;

    @Column(name = "branch_index")
    private Integer branchIndex;

    @Column(name = "name")
    private String name;

    @Enumerated(EnumType.STRING)
    @Column(name = "state")
    private TaskState state;

    @Column(name = "message")
    private String message;

    @Column(name = "start_time")
    private OffsetDateTime startTime;

    @Column(name = "end_time")
    private OffsetDateTime endTime;
}
