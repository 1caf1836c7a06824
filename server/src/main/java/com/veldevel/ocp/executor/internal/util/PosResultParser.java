/*
 * Turns raw command output into model objects: a JSON host description into HostInfo, and
 * multi-line process listings into NetworkProgramInfo entries, one per line that parses.
 */
package com.veldevel.ocp.executor.internal.util;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.executor.model.compute.HostInfo;
import com.veldevel.ocp.executor.model.compute.NetworkProgramInfo;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class PosResultParser {

    public static HostInfo parseUnameResult(String commandResult) {
        // Blank output yields an empty HostInfo instead of a parse failure.
        if (StringUtils.isBlank(commandResult)) {
            return new HostInfo();
        }

        return JsonUtils.fromJson(commandResult, HostInfo.class);
    }

    public static List<NetworkProgramInfo> parseNetworkProgramInfo(String result) {

        String[] lines = result.split("\n");
        // Each line goes through parseLine, and lines it rejects are dropped, so the list holds
        // only lines that parsed.
        return Arrays.stream(lines)
            .map(PosResultParser::parseLine)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .collect(Collectors.toList());
    }

    private static Optional<NetworkProgramInfo> parseLine(String line) {
        if (StringUtils.isEmpty(line) || StringUtils.isBlank(line)) {
            return Optional.empty();
        }

        try {
            String[] arr = line.split("\\s+");
            String proto = arr[0];
            String pidAndProgramName = arr[arr.length - 1];
            String[] parts = pidAndProgramName.split("/");
            Integer pid = Integer.valueOf(parts[0]);
            String programName = parts[1];
            NetworkProgramInfo networkProgramInfo = NetworkProgramInfo.builder()
                .protocol(proto).pid(pid).programName(programName).build();
            return Optional.of(networkProgramInfo);
        } catch (Exception e) {
            return Optional.empty();
        }

    }

}
