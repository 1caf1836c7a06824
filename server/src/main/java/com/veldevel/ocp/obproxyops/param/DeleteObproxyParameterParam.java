/*
 * Adds no fields of its own, and equals and hashCode ignore every inherited field.
 */
package com.veldevel.ocp.obproxyops.param;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@Schema(description = "obproxy删除参数传参")
@EqualsAndHashCode(callSuper = false)
public class DeleteObproxyParameterParam extends LevelObproxyParameterParam {

}
