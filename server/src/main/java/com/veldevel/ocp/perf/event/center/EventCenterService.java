package com.veldevel.ocp.perf.event.center;

import com.veldevel.ocp.perf.event.center.model.AnomalyEventDTO;
import com.veldevel.ocp.perf.event.center.param.QueryAnomalyEventParam;

import java.util.List;

/**
 * Both methods take the same parameter object; the attribution variant narrows the cluster-level
 * query further.
 */
public interface EventCenterService {
    /**
     * 通过当前cluster+时间范围，查询当前的anomalyEvents
     *
     * @param param 参数
     * @return 异常事件List
     */
    List<AnomalyEventDTO> listClusterAnomalyEvent(QueryAnomalyEventParam param);

    /**
     * 通过当前cluster+attribution+时间范围，查询当前的anomalyEvents
     *
     * @param param 参数
     * @return 异常事件List
     */
    List<AnomalyEventDTO> listAnomalyEvent(QueryAnomalyEventParam param);
}
