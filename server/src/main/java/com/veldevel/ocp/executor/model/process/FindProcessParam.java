package com.veldevel.ocp.executor.model.process;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Names the processes an agent call acts on: by exact process name, by a keyword of the command
 * line, or by pid. Exactly one of the three is set.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FindProcessParam {

    private String name;
    private String keyword;
    private Long pid;

    public static FindProcessParam byName(String name) {
        return new FindProcessParam(name, null, null);
    }

    public static FindProcessParam byKeyword(String keyword) {
        return new FindProcessParam(null, keyword, null);
    }

    public static FindProcessParam byPid(Long pid) {
        return new FindProcessParam(null, null, pid);
    }
}
