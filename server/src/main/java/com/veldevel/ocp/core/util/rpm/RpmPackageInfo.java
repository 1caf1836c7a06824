/*
 * Holds the parts of a package file name and can put them back together; getFileName leaves type
 * out and adds ".lse" after the OS only when lseMark is LSE.
 */
package com.veldevel.ocp.core.util.rpm;

import com.veldevel.ocp.core.constant.compute.LseMark;
import com.veldevel.ocp.core.constant.file.FileType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What a package file name tells: name-version-build.os.arch.rpm, e.g.
 * obproxy-4.1.2.0-20231120171116.el7.x86_64.rpm.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RpmPackageInfo {

    private String name;
    private String version;
    private String buildNumber;
    private LseMark lseMark;
    private String operatingSystem;
    private String architecture;
    private FileType type;

    /** The rpm file name these fields make. */
    public String getFileName() {
        String lse = lseMark == LseMark.LSE ? ".lse" : "";
        return name + "-" + version + "-" + buildNumber + "." + operatingSystem + lse + "." + architecture + ".rpm";
    }
}
