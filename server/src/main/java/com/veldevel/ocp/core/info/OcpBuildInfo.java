package com.veldevel.ocp.core.info;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import lombok.Getter;

/**
 * What this build of the platform is: its edition ({@code ocp.edition}, default COMMUNITY) and version.
 */
@Getter
@Component
public class OcpBuildInfo {

    private final OcpEdition edition;
    private final String version;

    public OcpBuildInfo(@Value("${ocp.edition:COMMUNITY}") String edition,
            @Value("${ocp.version:4.3.0}") String version) {
        this.edition = OcpEdition.valueOf(edition.trim().toUpperCase(Locale.ROOT));
        this.version = version;
    }
}
