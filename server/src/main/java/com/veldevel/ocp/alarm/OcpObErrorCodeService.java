/*
 * Lists every Ob error code, or maps one code to its name.
 */
package com.veldevel.ocp.alarm;

import com.veldevel.ocp.alarm.model.OcpObErrorCode;

import java.util.List;

public interface OcpObErrorCodeService {

    List<OcpObErrorCode> listAllObErrorCode();

    String getObErrorNameByCode(String code);
}
