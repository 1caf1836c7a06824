package com.veldevel.ocp.core.task.schedule;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Template;

/**
 * Builds a flow from the arguments of a schedule; found by its name.
 */
public interface DynamicTemplateFactory {

    String getName();

    /**
     * May add entries to the arguments, which then become the flow's context.
     */
    Template getTemplate(Context arguments);
}
