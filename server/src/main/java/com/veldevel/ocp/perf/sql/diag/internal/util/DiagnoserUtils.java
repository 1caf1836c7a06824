/*
 * Keeps only the diagnosers that can run for a tenant/server connection. A diagnoser qualifies
 * when its config is loaded and it is enabled for the connection's tenant. getEnabledDiagnosers
 * applies isDiagnoserAvailable to each argument.
 */
package com.veldevel.ocp.perf.sql.diag.internal.util;

import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServer;
import com.veldevel.ocp.perf.sql.diag.internal.diagnoser.AbstractDiagnoser;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DiagnoserUtils {

    public static boolean isDiagnoserAvailable(AbstractDiagnoser diagnoser, Pair<Tenant, ObServer> connection) {
        try {
            // Short-circuits, so isEnable is not called when config is not loaded.
            if (!diagnoser.configLoaded() || !diagnoser.isEnable(connection.getLeft())) {
                log.info("{} is disabled or lacking of config", diagnoser.getDiagType());
                return false;
            }
            return true;
        } catch (Exception e) {
            log.error("Failed to check diagnoser availability", e);
            return false;
        }
    }

    public static List<AbstractDiagnoser> getEnabledDiagnosers(Pair<Tenant, ObServer> connection,
            AbstractDiagnoser... diagnosers) {
        // The result keeps argument order; with no arguments it is empty.
        List<AbstractDiagnoser> allDiagnosers = Arrays.asList(diagnosers);
        return allDiagnosers.stream()
                .filter(diagnoser -> isDiagnoserAvailable(diagnoser, connection))
                .collect(Collectors.toList());
    }

}
