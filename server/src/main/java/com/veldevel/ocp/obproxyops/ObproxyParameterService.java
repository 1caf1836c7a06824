/*
 * Declares reading and changing OBProxy parameters at cluster and server level, recording change
 * history, and managing parameter templates with paging, file export and upload parsing. It also
 * covers loading parameter metadata from YAML and tying it to version ranges. Changes come in
 * pairs: one form returns a TaskInstance and a Sync form returns nothing, both for cluster
 * parameter changes and for server parameter refresh.
 */
package com.veldevel.ocp.obproxyops;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyParameterMetaEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyParameterMetaVersionAssociationEntity;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.obproxyops.model.ObproxyClusterParameter;
import com.veldevel.ocp.obproxyops.model.ObproxyClusterParameterChange;
import com.veldevel.ocp.obproxyops.model.ObproxyParameterTemplate;
import com.veldevel.ocp.obproxyops.model.ParameterInfo;
import com.veldevel.ocp.obproxyops.param.ChangeObproxyParameterParam;
import com.veldevel.ocp.obproxyops.param.DeleteObproxyParameterParam;
import com.veldevel.ocp.obproxyops.param.LevelObproxyParameterParam;
import com.veldevel.ocp.obproxyops.param.ObproxyParameterParam;
import com.veldevel.ocp.obproxyops.param.ObproxyParameterTemplateRequest;
import com.veldevel.ocp.obproxyops.param.QueryObproxyParameterTemplateRequest;
import com.veldevel.ocp.obproxyops.param.RefreshObproxyServerParameterParam;

import java.io.File;
import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.core.io.Resource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.multipart.MultipartFile;

public interface ObproxyParameterService {

    // All parameter meta information for specified OBProxy version
    List<ParameterInfo> listObproxyParameterInfo(String obproxyVersion, String nameOrVersion);

    // All parameter meta information for the OBProxy cluster
    List<ObproxyClusterParameter> listObproxyClusterParameters(Long clusterId, boolean fromCloud);

    // ObProxy cluster parameter meta information
    ObproxyClusterParameter getObproxyClusterParameter(Long clusterId, String parameterName);

    /**
     * Takes a cluster id and a list of ObproxyParameterParam and returns nothing, unlike the
     * change and delete calls below, which return a TaskInstance.
     */
    void saveObproxyParameters(Long clusterId, List<ObproxyParameterParam> obproxyParameterParams);

    /**
     * Takes the proxy cluster id, a parameter name, a user name and a start and end
     * OffsetDateTime, and returns ObproxyClusterParameterChange records.
     */
    List<ObproxyClusterParameterChange> listObproxyClusterParameterChanges(Long obproxyClusterId,
            String parameterName, String userName, OffsetDateTime startTime, OffsetDateTime endTime);

    TaskInstance changeObproxyClusterParameters(Long obproxyClusterId,
            List<ChangeObproxyParameterParam> parametersParams);

    TaskInstance deleteObproxyClusterParameters(Long obproxyClusterId,
            List<DeleteObproxyParameterParam> parametersParams);

    void changeObproxyClusterParametersSync(Long obproxyClusterId,
            List<ChangeObproxyParameterParam> parametersParams);

    TaskInstance refreshObproxyServerParameter(Long obproxyClusterId, RefreshObproxyServerParameterParam param);

    void refreshObproxyParameterSync(Long clusterId, List<Long> serverIds);

    void syncObproxyParameter(Long clusterId, Long sourceClusterId, Long targetClusterId);

    /**
     * Template listing is paged through Spring Data: the Pageable picks the page and its size, and
     * the returned Page carries the total count alongside the content.
     */
    Page<ObproxyParameterTemplate> listObproxyParameterTemplates(
            QueryObproxyParameterTemplateRequest queryObproxyParameterTemplateRequest, Pageable pageable);

    ObproxyParameterTemplate getObproxyParameterTemplate(Long obproxyParameterTemplateId);

    ObproxyParameterTemplate createObproxyParameterTemplate(
            ObproxyParameterTemplateRequest obproxyParameterTemplateRequest);

    ObproxyParameterTemplate updateObproxyParameterTemplate(Long obproxyParameterTemplateId,
            ObproxyParameterTemplateRequest obproxyParameterTemplateRequest);

    void deleteObproxyParameterTemplate(Long obproxyParameterTemplateId);

    /**
     * Export returns a Spring Resource, and parsing takes an uploaded MultipartFile;
     * parseObproxyParameterTemplateFile takes no template id and returns an
     * ObproxyParameterTemplate.
     */
    Resource exportObproxyParameterTemplate(Long obproxyParameterTemplateId);

    ObproxyParameterTemplate parseObproxyParameterTemplateFile(MultipartFile multipartFile);

    <T extends LevelObproxyParameterParam> List<Long> updateChangeMetaInfo(Long clusterId, List<T> parametersParams);

    /**
     * Returns ObproxyParameterMetaEntity records read from the given YAML file, and
     * saveObproxyParameterMetaVersionAssociation ties a version range string to a list of meta
     * ids.
     */
    List<ObproxyParameterMetaEntity> saveObproxyParameterMetaFromYamlFile(File yamlFile);

    ObproxyParameterMetaVersionAssociationEntity saveObproxyParameterMetaVersionAssociation(String versionRange,
            List<Long> metaIds);

}
