/*
 * Maps a managed host row to a JPA entity with its addresses, ports, status and descriptive
 * fields, eagerly linked to its IDC, VPC, host type and the service reservations that point back
 * to it. The database assigns the id on insert, and Hibernate fills both timestamps.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import com.veldevel.ocp.core.constant.compute.HostStatus;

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
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

/**
 * A managed host. Its relations are read after the transaction ends (services by the binlog and
 * log-service tasks, vpc by the VPC address lookup, idc by multi-AZ), so they load eagerly. A host
 * of the system VPC has a null vpc.
 */
@Data
@Entity
@Table(name = "compute_host")
public class HostEntity {

    /**
     * Null until the first save; the identity column then supplies it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "name")
    private String name;

    @Column(name = "alias")
    private String alias;

    @Column(name = "serial_number")
    private String serialNumber;

    /**
     * Declared not null; lookups by this address in HostRepository return lists rather than one
     * row.
     */
    @Column(name = "inner_ip_address", nullable = false)
    private String innerIpAddress;

    @Column(name = "ssh_port")
    private Integer sshPort;

    /**
     * Port of the host agent's HTTP server.
     */
    @Column(name = "agent_port")
    private Integer agentPort;

    @Column(name = "monitor_port")
    private Integer monitorPort;

    @Column(name = "kind")
    private String kind;

    /**
     * Stored as the enum name, so renaming a HostStatus constant breaks rows already written.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private HostStatus status;

    @Column(name = "architecture")
    private String architecture;

    @Column(name = "operating_system")
    private String operatingSystem;

    @Column(name = "description")
    private String description;

    /**
     * Kept as a bare id, so no credential row loads with the host.
     */
    @Column(name = "credential_id")
    private Long credentialId;

    /**
     * IdcEntity.region is eager as well, so loading a host also loads the region of its IDC.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "idc_id")
    private IdcEntity idc;

    /**
     * Callers must check for null before reading VPC addresses.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "vpc_id")
    private VpcEntity vpc;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "type_id")
    private HostTypeEntity type;

    /**
     * Inverse side: adding an element here writes nothing; a reservation is attached through its
     * own hostId. It is excluded from equals, hashCode and toString so those methods do not walk
     * the eager list back into the reservations.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @OneToMany(mappedBy = "host", fetch = FetchType.EAGER)
    private List<HostServiceEntity> services = new ArrayList<>();

    /**
     * Set by Hibernate on insert and never rewritten, because the column is not updatable.
     */
    @CreationTimestamp
    @Column(name = "create_time", updatable = false)
    private OffsetDateTime createTime;

    /**
     * Refreshed by Hibernate at each update flush.
     */
    @UpdateTimestamp
    @Column(name = "update_time")
    private OffsetDateTime updateTime;
}
