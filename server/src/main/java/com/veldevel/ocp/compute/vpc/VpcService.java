/*
 * Declares VPC operations: create, update, delete, list all or a page filtered by name pattern,
 * look up by id or name, and check whether a VPC's mode is legal.
 */
package com.veldevel.ocp.compute.vpc;

import com.veldevel.ocp.compute.vpc.model.CreateVpcRequest;
import com.veldevel.ocp.compute.vpc.model.UpdateVpcRequest;
import com.veldevel.ocp.compute.vpc.model.Vpc;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface VpcService {

    Vpc createVpc(CreateVpcRequest request);

    Vpc findVpcById(Long vpcId);

    /**
     * Unlike getVpcByName, this returns a Vpc directly instead of an Optional.
     */
    Vpc nullSafeGetVpcByName(String name);

    Optional<Vpc> getVpcByName(String name);

    Optional<Vpc> getVpcById(Long vpcId);

    Vpc updateVpc(Long vpcId, UpdateVpcRequest request);

    Page<Vpc> listVpcs(String namePattern, Pageable pageable);

    void deleteVpcById(Long vpcId);

    List<Vpc> findAll();

    /**
     * Overloaded so the mode check can be asked by id or by name.
     */
    boolean checkLegalVpcMode(Long vpcId);

    boolean checkLegalVpcMode(String vpcName);

}
