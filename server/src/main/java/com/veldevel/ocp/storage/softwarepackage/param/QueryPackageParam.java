package com.veldevel.ocp.storage.softwarepackage.param;

import com.veldevel.ocp.core.constant.compute.LseMark;
import com.veldevel.ocp.core.constant.file.FileType;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Optional package search criteria: a keyword, and lists of file types, versions, operating
 * systems, architectures and LseMark values.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PUBLIC)
public class QueryPackageParam {

    private String keyword;
    private List<FileType> fileTypeList;
    private List<String> versionList;
    private List<String> operatingSystemList;
    private List<String> architectureList;

    private List<LseMark> lseMarkList;

    /**
     * Being a primitive, this is false unless set, whether built by the builder or the no-argument
     * constructor.
     */
    private boolean withInstallationData;

}
