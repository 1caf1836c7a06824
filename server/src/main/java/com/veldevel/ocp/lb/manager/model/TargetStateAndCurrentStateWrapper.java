/*
 * Mutable holder pairing a state set's target with its real lifecycle, plus a parent link and an
 * error code and message describing the outcome.
 */
package com.veldevel.ocp.lb.manager.model;

import com.veldevel.ocp.lb.manager.spi.LBLifecycle;
import com.veldevel.ocp.lb.manager.spi.LBLifecycleState;
import com.veldevel.ocp.lb.manager.spi.StateSet;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class TargetStateAndCurrentStateWrapper {

    /**
     * 状态集id
     */
    public Long id;


    /**
     * 第三方服务状态集id
     */
    public Long externalId;


    /**
     * 所属应用名称
     */
    public String appName;

    /**
     * 服务类型
     */
    public String serviceType;

    /**
     * 状态集目标态
     */
    public StateSet targetStateSet;
    /**
     * 真实状态
     */
    public LBLifecycle currentStateSet;

    public LBLifecycleState lifecycleState;

    public LBObjectType objectType;

    public TargetStateAndCurrentStateWrapper parent;
    /**
     * 错误码，无参构造时默认为200
     */
    public int errorCode = 200;
    /**
     * 错误信息
     */
    public String errorMessage;

}
