/*
 * Creates, reads, updates, lists and deletes VPC records through VpcRepository. Every path
 * converts between VpcEntity and the Vpc model, so callers never see entities. Lookups come in
 * pairs: one form throws NotFoundException when the record is absent, and the other returns an
 * empty Optional. It also decides whether an id or name refers to a non-system VPC, and it rejects
 * such a VPC unless VPC mode is enabled in PropertyManager.
 */
package com.veldevel.ocp.compute.vpc;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.compute.vpc.model.CreateVpcRequest;
import com.veldevel.ocp.compute.vpc.model.UpdateVpcRequest;
import com.veldevel.ocp.compute.vpc.model.Vpc;
import com.veldevel.ocp.core.constant.OcpConstant;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.VpcRepository;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class VpcServiceImpl implements VpcService {

    // letters, digits and hyphens only, no underscore
    private final Pattern vpcNameRegex = Pattern.compile("^[0-9A-Za-z\\-]+$");

    private final VpcRepository vpcRepository;

    private final PropertyManager propertyManager;

    public VpcServiceImpl(VpcRepository vpcRepository,
            PropertyManager propertyManager) {
        this.vpcRepository = vpcRepository;
        this.propertyManager = propertyManager;
    }

    @Override
    public Vpc createVpc(CreateVpcRequest request) {
        ExceptionUtils.require(request != null, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "request");
        // The whole name must match, so "vpc-01" is accepted and "vpc_01" or "vpc 01" is rejected
        // with COMPUTE_VPC_NAME_NOT_VALID before anything is saved.
        ExceptionUtils.require(
                vpcNameRegex.matcher(request.getName()).matches(),
                ErrorCodes.COMPUTE_VPC_NAME_NOT_VALID,
                request.getName());
        log.info("create vpc info, request:{}", request);
        // The model is built from the entity returned by save, so the id and timestamps set on
        // saving appear in the result.
        return convertToModel(vpcRepository.save(convertToEntity(request)));
    }

    @Override
    public Vpc findVpcById(Long vpcId) {
        // Zero and negative ids are rejected as illegal arguments before the repository is
        // queried; a missing positive id raises NotFoundException instead.
        ExceptionUtils.require(vpcId > 0, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "vpcId");
        VpcEntity vpcEntity = vpcRepository.findById(vpcId).orElseThrow(() -> new NotFoundException(
                ErrorCodes.COMMON_NOT_FOUND, VpcEntity.class, vpcId));
        return convertToModel(vpcEntity);
    }

    /**
     * Unlike getVpcByName, this throws NotFoundException when no VPC has the name, rather than
     * returning an empty Optional.
     */
    @Override
    public Vpc nullSafeGetVpcByName(String vpcName) {
        VpcEntity vpcEntity = vpcRepository.findByName(vpcName).orElseThrow(() -> new NotFoundException(
                ErrorCodes.COMMON_NOT_FOUND, VpcEntity.class, vpcName));
        return convertToModel(vpcEntity);
    }

    @Override
    public Optional<Vpc> getVpcByName(String vpcName) {
        Optional<VpcEntity> vpcEntityOptional = vpcRepository.findByName(vpcName);
        return vpcEntityOptional.map(this::convertToModel);
    }

    @Override
    public Optional<Vpc> getVpcById(Long id) {
        // There is no positive-id check here, so any id just yields an empty Optional when nothing
        // matches.
        Optional<VpcEntity> vpcEntityOptional = vpcRepository.findById(id);
        return vpcEntityOptional.map(this::convertToModel);
    }

    @Override
    public Vpc updateVpc(Long id, UpdateVpcRequest request) {
        ExceptionUtils.require(id > 0, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "vpcId");
        ExceptionUtils.require(request != null, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "request");
        log.info("update vpc info, id:{}, request:{}", id, request);
        // A missing id fails here with NotFoundException, before any field is changed.
        VpcEntity vpcEntity = nullSafeGet(id);
        // This is a partial update: a null or empty field keeps the stored value. Name and
        // description cannot be changed through this method.
        if (StringUtils.isNotEmpty(request.getOcpUrl())) {
            vpcEntity.setOcpUrl(request.getOcpUrl());
        }
        if (StringUtils.isNotEmpty(request.getConfigServerSiteUrl())) {
            vpcEntity.setConfigServerUrl(request.getConfigServerSiteUrl());
        }
        if (StringUtils.isNotEmpty(request.getMonitorDbAddress())) {
            vpcEntity.setMonitorDbAddress(request.getMonitorDbAddress());
        }
        // Only a positive port overwrites the stored one; for example, a request port of 0 or -1
        // leaves the old port in place.
        if (request.getMonitorDbPort() != null && request.getMonitorDbPort() > 0) {
            vpcEntity.setMonitorDbPort(request.getMonitorDbPort());
        }
        return convertToModel(vpcRepository.save(vpcEntity));
    }

    @Override
    public Page<Vpc> listVpcs(String keyword, Pageable pageable) {
        // Mapping the Page converts only its content, so the page number, size and total count
        // from the repository are kept.
        return vpcRepository.findAllByKeywordPageable(keyword, pageable)
                .map(this::convertToModel);
    }

    @Override
    public void deleteVpcById(Long id) {
        log.info("delete vpc by id:{}", id);
        // Looking the entity up first turns an unknown id into NotFoundException and gives the
        // entity that is both deleted and logged.
        VpcEntity vpcEntity = nullSafeGet(id);
        vpcRepository.delete(vpcEntity);
        log.info("delete vpc success , vpc info: {}", vpcEntity);
    }

    @Override
    public List<Vpc> findAll() {
        List<VpcEntity> vpcEntities = vpcRepository.findAll();
        return vpcEntities.stream().map(this::convertToModel).collect(Collectors.toList());
    }

    @Override
    public boolean checkLegalVpcMode(Long vpcId) {
        // The system VPC returns false without reading the mode flag. Any other id returns true,
        // but only when VPC mode is enabled; otherwise it fails with COMPUTE_VPC_MODE_NOT_ENABLED.
        if (OcpConstant.SYSTEM_VPC_ID.equals(vpcId)) {
            return false;
        }
        ExceptionUtils.require(propertyManager.isVpcModeEnabled(), ErrorCodes.COMPUTE_VPC_MODE_NOT_ENABLED, vpcId);
        return true;
    }

    @Override
    public boolean checkLegalVpcMode(String vpcName) {
        // The name variant checks the literal name "system-default" in place of the system VPC id,
        // and otherwise follows the same rule.
        if ("system-default".equals(vpcName)) {
            return false;
        }
        ExceptionUtils.require(
                propertyManager.isVpcModeEnabled(), ErrorCodes.COMPUTE_VPC_MODE_NOT_ENABLED, vpcName);
        return true;
    }

    private VpcEntity convertToEntity(CreateVpcRequest request) {
        VpcEntity entity = new VpcEntity();
        entity.setName(request.getName());
        entity.setOcpUrl(request.getOcpUrl());
        entity.setConfigServerUrl(request.getConfigServerUrl());
        entity.setMonitorDbAddress(request.getMonitorDbAddress());
        entity.setMonitorDbPort(request.getMonitorDbPort());
        // Only the description gets a default: a null becomes an empty string, while the other
        // fields are copied as given, nulls included.
        entity.setDescription(Optional.ofNullable(request.getDescription()).orElse(""));
        return entity;
    }

    /**
     * The model copies every stored field, including the create and update times, so callers can
     * read all of them without touching the entity.
     */
    private Vpc convertToModel(VpcEntity entity) {
        Vpc vpc = new Vpc();
        vpc.setId(entity.getId());
        vpc.setName(entity.getName());
        vpc.setOcpUrl(entity.getOcpUrl());
        vpc.setConfigServerUrl(entity.getConfigServerUrl());
        vpc.setMonitorDbAddress(entity.getMonitorDbAddress());
        vpc.setMonitorDbPort(entity.getMonitorDbPort());
        vpc.setCreateTime(entity.getCreateTime());
        vpc.setUpdateTime(entity.getUpdateTime());
        vpc.setDescription(entity.getDescription());
        return vpc;
    }

    /**
     * This does the same lookup as findVpcById without the positive-id check. It returns the
     * entity itself so that updateVpc and deleteVpcById can change or remove it.
     */
    private VpcEntity nullSafeGet(Long id) {
        return vpcRepository.findById(id).orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND,
                VpcEntity.class, id));
    }
}
