package com.veldevel.ocp.core.task.schedule;

import com.veldevel.ocp.core.task.common.Argument;
import com.veldevel.ocp.core.task.runtime.Template;

/**
 * A flow run on a schedule (see TaskInstanceManager.schedule): each time it is due and
 * {@link #ready()}, the template is submitted with {@link #getArgument()} as its context. A
 * singleton is not started while an instance of the same template is still running.
 */
public interface ScheduleTemplateFactory {

    Template getTemplate();

    Argument getArgument();

    boolean isSingleton();

    boolean ready();
}
