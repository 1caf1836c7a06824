/*
 * Plain Spring Data CRUD over task_instance rows seen as TaskInstanceOverview.
 */
package com.veldevel.ocp.core.metadb.repo.task;

import com.veldevel.ocp.core.metadb.repo.task.model.TaskInstanceOverview;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TaskInstanceOverviewRepository extends JpaRepository<TaskInstanceOverview, Long> {
}
