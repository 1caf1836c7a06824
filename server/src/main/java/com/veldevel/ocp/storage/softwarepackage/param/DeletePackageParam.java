package com.veldevel.ocp.storage.softwarepackage.param;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

@Data
public class DeletePackageParam {

    /**
     * Both null and a zero-length list fail validation with the not-empty message key.
     */
    @NotEmpty(message = "{error.common.field.value.not.empty}")
    private List<Long> packageIds;

}
