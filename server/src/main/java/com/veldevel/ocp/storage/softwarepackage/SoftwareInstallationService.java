package com.veldevel.ocp.storage.softwarepackage;

import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.constant.compute.SoftwareInstallationStatus;
import com.veldevel.ocp.core.constant.file.FileType;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostServiceEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostServiceRepository;
import com.veldevel.ocp.storage.softwarepackage.model.InstallationData;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Where a software package is installed: the hosts whose service reservations (compute_host_service)
 * name the package. On a host still being installed (status INSTALLING) the package counts as installing.
 */
@Service
public class SoftwareInstallationService {

    @Autowired
    private HostServiceRepository hostServiceRepository;
    @Autowired
    private HostRepository hostRepository;

    /**
     * One entry per host that holds the package; the file type is not needed to find them, since a
     * reservation names the package by id.
     */
    public List<InstallationData> findInstallationData(FileType fileType, Long packageId) {
        return hostServiceRepository.findBySoftwarePackageId(packageId).stream()
                .map(HostServiceEntity::getHostId)
                .distinct()
                .map(hostRepository::findById)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(SoftwareInstallationService::toInstallationData)
                .collect(Collectors.toList());
    }

    /** A package may be deleted while no host holds it. */
    public boolean isPackageDeletable(FileType fileType, Long packageId) {
        return findInstallationData(fileType, packageId).isEmpty();
    }

    private static InstallationData toInstallationData(HostEntity host) {
        boolean installing = Objects.equals(host.getStatus(), HostStatus.INSTALLING);
        return InstallationData.builder()
                .hostId(host.getId())
                .innerIpAddress(host.getInnerIpAddress())
                .installationStatus(installing ? SoftwareInstallationStatus.INSTALLING
                        : SoftwareInstallationStatus.INSTALLED)
                .build();
    }
}
