/*
 * Contract for the metadata and values of cluster and tenant parameters. Metadata lookups return
 * ObParameterInfo filtered by version, and optionally by name, edition and scope. Value reads
 * return ObParameterValue lists, or an Optional for one name, with separate methods for hidden
 * parameters. Writes take either a name-to-value map or SetObParameter entries at cluster or
 * tenant level. The save methods store parameter metadata and link metadata ids to a version.
 */
package com.veldevel.ocp.obops.parameter;

import com.veldevel.ocp.core.constant.ob.cluster.ObEdition;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObParameterMetaEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObParameterMetaVersionAssociationEntity;
import com.veldevel.ocp.obops.parameter.model.ObParameterInfo;
import com.veldevel.ocp.obops.parameter.model.ObParameterValue;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.obsdk.operator.parameter.model.ObParameterScope;
import com.veldevel.ocp.obsdk.operator.parameter.model.SetObParameter;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.jetbrains.annotations.Nullable;

public interface ObParameterService {

    List<ObParameterInfo> listParameterInfo(@Nullable String obVersion);

    List<ObParameterInfo> listClusterParameterInfo(String obVersion);

    List<ObParameterInfo> listTenantParameterInfo(String obVersion);

    /**
     * Each of the four filters is marked nullable.
     */
    List<ObParameterInfo> listParameterInfo(@jakarta.annotation.Nullable String obName, @jakarta.annotation.Nullable String obVersion, @jakarta.annotation.Nullable ObEdition obEdition, @jakarta.annotation.Nullable List<ObParameterScope> scopeTypes);

    Optional<ObParameterInfo> getClusterParameterInfoByName(String name, @jakarta.annotation.Nullable String obVersion);

    Optional<ObParameterInfo> getTenantParameterInfoByName(String name, @jakarta.annotation.Nullable String obVersion);

    Optional<ObParameterInfo> getParameterInfo(String name, String version);

    Optional<ObParameterInfo> getParameterInfo(String name, ObParameterScope scope, String version);

    Optional<ObParameterInfo> getParameterInfo(String name, ObParameterScope scope, ObEdition edition, String version);

    List<ObParameterValue> listClusterParameters(Long clusterId);

    Optional<ObParameterValue> getClusterParameter(Long clusterId, String name);

    /**
     * This overload takes a ParameterOperator the caller already holds, in place of a cluster id;
     * the same pairing appears for hidden parameters below.
     */
    Optional<ObParameterValue> getClusterParameter(ParameterOperator parameterOperator, String name);

    Optional<ObParameterValue> getHiddenClusterParameter(Long clusterId, String name);

    Optional<ObParameterValue> getHiddenClusterParameter(ParameterOperator parameterOperator, String name);

    List<ObParameterValue> listTenantParameters(Long tenantId);

    Optional<ObParameterValue> getTenantParameter(Long tenantId, String name);

    Optional<ObParameterValue> getHiddenTenantParameter(Long tenantId, String name);

    void setClusterParameters(Long clusterId, Map<String, String> psProperties);

    void setClusterParameters(Long clusterId, List<SetObParameter> parameters);

    /**
     * Sets tenant-level parameters but is keyed by a cluster id rather than a tenant id.
     */
    void setTenantParametersFromCluster(Long clusterId, List<SetObParameter> parameters);

    void setTenantParameters(Long tenantId, Map<String, String> psProperties);

    void setTenantParameters(Long tenantId, List<SetObParameter> parameters);

    boolean isHiddenParameter(String name);

    boolean isReadonlyParameter(String obVersion, String name);

    List<ObParameterMetaEntity> saveObParameterMeta(List<ObParameterMetaEntity> obParameterMetaEntityList);

    /**
     * Links the given metadata ids to one version string and returns the association entity.
     */
    ObParameterMetaVersionAssociationEntity saveObParameterMetaVersionAssociation(String version, List<Long> parameterMetaIds);

}
