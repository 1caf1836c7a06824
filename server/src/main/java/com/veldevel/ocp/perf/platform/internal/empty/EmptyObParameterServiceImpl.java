/*
 * Answers parameter queries as if no parameter metadata or values exist, and has no Spring
 * annotation of its own. Its return values are not uniform. Three metadata list methods give an
 * empty list, while the four-filter listParameterInfo, listClusterParameters and
 * listTenantParameters give null. Every by-name lookup gives Optional.empty(), every setter drops
 * its input, and the hidden and read-only checks answer false. Save methods persist nothing, so
 * callers cannot read back what they saved.
 */
package com.veldevel.ocp.perf.platform.internal.empty;

import com.veldevel.ocp.core.constant.ob.cluster.ObEdition;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObParameterMetaEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObParameterMetaVersionAssociationEntity;
import com.veldevel.ocp.obops.parameter.ObParameterService;
import com.veldevel.ocp.obops.parameter.model.ObParameterInfo;
import com.veldevel.ocp.obops.parameter.model.ObParameterValue;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.obsdk.operator.parameter.model.ObParameterScope;
import com.veldevel.ocp.obsdk.operator.parameter.model.SetObParameter;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

public class EmptyObParameterServiceImpl implements ObParameterService {

    @Override
    public List<ObParameterInfo> listParameterInfo(@Nullable String obVersion) {
        // Empty list whether obVersion is null or set, so a listing loop simply runs zero times.
        return Collections.emptyList();
    }

    @Override
    public List<ObParameterInfo> listClusterParameterInfo(String obVersion) {
        return Collections.emptyList();
    }

    @Override
    public List<ObParameterInfo> listTenantParameterInfo(String obVersion) {
        return Collections.emptyList();
    }

    @Override
    public List<ObParameterInfo> listParameterInfo(@jakarta.annotation.Nullable String obName,
                                                   @jakarta.annotation.Nullable String obVersion,
                                                   @jakarta.annotation.Nullable ObEdition obEdition,
                                                   @jakarta.annotation.Nullable List<ObParameterScope> scopeTypes) {
        // Unlike the one-argument overload, which gives an empty list, this returns null for every
        // combination of name, version, edition and scope, including all four null.
        return null;
    }

    @Override
    public Optional<ObParameterInfo> getClusterParameterInfoByName(String name, @jakarta.annotation.Nullable String obVersion) {
        // No metadata exists for any name, so whatever default the caller supplies through the
        // Optional is what it ends up using.
        return Optional.empty();
    }

    @Override
    public Optional<ObParameterInfo> getTenantParameterInfoByName(String name, @jakarta.annotation.Nullable String obVersion) {
        return Optional.empty();
    }

    @Override
    public Optional<ObParameterInfo> getParameterInfo(String name, String version) {
        return Optional.empty();
    }

    @Override
    public Optional<ObParameterInfo> getParameterInfo(String name, ObParameterScope scope, String version) {
        return Optional.empty();
    }

    /**
     * All three getParameterInfo overloads return empty, whatever scope, edition or version is
     * asked for.
     */
    @Override
    public Optional<ObParameterInfo> getParameterInfo(String name, ObParameterScope scope, ObEdition edition, String version) {
        return Optional.empty();
    }

    @Override
    public List<ObParameterValue> listClusterParameters(Long clusterId) {
        // Null for any cluster id, while single-value lookups such as getClusterParameter give
        // Optional.empty().
        return null;
    }

    @Override
    public Optional<ObParameterValue> getClusterParameter(Long clusterId, String name) {
        return Optional.empty();
    }

    /**
     * The operator argument is not touched, so no query runs through it.
     */
    @Override
    public Optional<ObParameterValue> getClusterParameter(ParameterOperator parameterOperator, String name) {
        return Optional.empty();
    }

    @Override
    public Optional<ObParameterValue> getHiddenClusterParameter(Long clusterId, String name) {
        return Optional.empty();
    }

    @Override
    public Optional<ObParameterValue> getHiddenClusterParameter(ParameterOperator parameterOperator,
                                                                String name) {
        return Optional.empty();
    }

    @Override
    public List<ObParameterValue> listTenantParameters(Long tenantId) {
        // Null for any tenant id, matching listClusterParameters rather than the empty-list
        // metadata methods.
        return null;
    }

    @Override
    public Optional<ObParameterValue> getTenantParameter(Long tenantId, String name) {
        return Optional.empty();
    }

    @Override
    public Optional<ObParameterValue> getHiddenTenantParameter(Long tenantId, String name) {
        return Optional.empty();
    }

    /**
     * No parameter is written, so a later getClusterParameter for the same name still returns
     * empty.
     */
    @Override
    public void setClusterParameters(Long clusterId,
                                     Map<String, String> psProperties) {

    }

    @Override
    public void setClusterParameters(Long clusterId, List<SetObParameter> parameters) {

    }

    /**
     * Neither the cluster nor any tenant is changed by this copy request.
     */
    @Override
    public void setTenantParametersFromCluster(Long clusterId, List<SetObParameter> parameters) {

    }

    @Override
    public void setTenantParameters(Long tenantId, Map<String, String> psProperties) {

    }

    @Override
    public void setTenantParameters(Long tenantId, List<SetObParameter> parameters) {

    }

    /**
     * False for every name, including null, since the argument is never read.
     */
    @Override
    public boolean isHiddenParameter(String name) {
        return false;
    }

    /**
     * False for any version and name pair, so a read-only guard built on this check never blocks a
     * write.
     */
    @Override
    public boolean isReadonlyParameter(String obVersion, String name) {
        return false;
    }

    @Override
    public List<ObParameterMetaEntity> saveObParameterMeta(List<ObParameterMetaEntity> obParameterMetaEntityList) {
        // Returns the shared immutable empty list, not the input, so its size differs from what
        // was passed and adding to it throws UnsupportedOperationException.
        return Collections.emptyList();
    }

    @Override
    public ObParameterMetaVersionAssociationEntity saveObParameterMetaVersionAssociation(String version, List<Long> parameterMetaIds) {
        // Null association; the parameterMetaIds are not linked to the version.
        return null;
    }

}
