/*
 * Spring Data access to subtask rows; the finder returns a task instance's subtasks ordered by id,
 * empty if none.
 */
package com.veldevel.ocp.core.metadb.repo.task;

import com.veldevel.ocp.core.metadb.repo.task.model.SubtaskInstance;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SubtaskInstanceRepository extends JpaRepository<SubtaskInstance, Long> {

    List<SubtaskInstance> findByTaskInstanceIdOrderById(Long taskInstanceId);
}
