/*
 * Maps the ob_wait_event table through JPA, giving each wait event's name and its wait class.
 * Lombok supplies the no-argument constructor that JPA needs.
 */
package com.veldevel.ocp.perf.ash.entity.monitordb;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "ob_wait_event")
@Entity
public class ObWaitEventEntity {

    /**
     * event_id is the primary key, so each event id has at most one row and one wait class.
     */
    @Id
    @Column(name = "event_id", nullable = false)
    private Long eventId;

    @Column(name = "event_name", nullable = false)
    private String eventName;

    @Column(name = "wait_class_id", nullable = false)
    private Long waitClassId;

    @Column(name = "wait_class_name", nullable = false)
    private String waitClassName;

}
