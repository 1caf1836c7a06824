package com.veldevel.ocp.analyze.service.log;

import com.veldevel.ocp.analyze.service.common.TagEntry;

import java.time.Instant;
import java.util.List;

import lombok.Data;

/**
 * One log line found by a LogQuerier, carrying the fields LogQuery.Condition filters on.
 */
@Data
public class Log {

    private Instant timestamp;
    private String app;
    private String file;
    private String level;
    private List<TagEntry> tags;
    private String content;
}
