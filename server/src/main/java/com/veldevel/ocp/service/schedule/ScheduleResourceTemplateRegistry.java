/*
 * Templates become usable for schedules in two steps: callers register a name under a resource
 * type, optionally with a validator, and a factory with that name must exist among the scanned
 * classes. submit and schedule both validate first, then resolve the factory, then turn the
 * parameters into a task Argument holding the resource and template parameters as JSON. The
 * factory map is scanned once, on first lookup, and shared afterwards.
 */
package com.veldevel.ocp.service.schedule;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.task.common.Argument;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.schedule.DynamicTemplateFactory;
import com.veldevel.ocp.core.task.schedule.ScheduleTemplateFactory;
import com.veldevel.ocp.service.schedule.model.ScheduleResourceType;
import com.veldevel.ocp.service.schedule.model.ScheduleTaskParam;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.scheduling.Trigger;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

/**
 * Templates that schedules on a resource type may run, by name, with their validators. The
 * {@link DynamicTemplateFactory} named so is found among the program's classes (they are not beans)
 * and builds the flow from the schedule's arguments.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class ScheduleResourceTemplateRegistry {

    private static final String BASE_PACKAGE = "com.veldevel.ocp";

    private final TaskInstanceManager taskInstanceManager;
    /**
     * A name may be listed under several types, or twice under one; lookups only ask whether any
     * list holds it.
     */
    private final Map<ScheduleResourceType, List<String>> templates = new ConcurrentHashMap<>();
    /**
     * One validator per template name; registering again replaces the earlier one.
     */
    private final Map<String, Consumer<ScheduleTaskParam>> validators = new ConcurrentHashMap<>();
    /**
     * Null until the first lookup; volatile so that a thread which sees it set also sees the fully
     * built map.
     */
    private volatile Map<String, DynamicTemplateFactory> factories;

    public void register(ScheduleResourceType type, String templateName) {
        templates.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(templateName);
    }

    public void registerValidator(String templateName, Consumer<ScheduleTaskParam> validator) {
        validators.put(templateName, validator);
    }

    /**
     * Runs the template's validator, which throws when the parameters are not acceptable.
     */
    private void validate(ScheduleTaskParam param) {
        Consumer<ScheduleTaskParam> validator = validators.get(param.getTemplateName());
        // Templates without a validator pass unchecked.
        if (validator != null) {
            validator.accept(param);
        }
    }

    /**
     * Validates the parameters, builds the named template from them and submits it.
     */
    public TaskInstance submit(ScheduleTaskParam param) {
        // Validation runs before the factory lookup, so invalid parameters fail before an unknown
        // template name would.
        validate(param);
        Argument argument = toArgument(param);
        Template template = getFactory(param.getTemplateName()).getTemplate(argument);
        return taskInstanceManager.submitManualTask(template, argument);
    }

    /**
     * Submits the schedule whenever the trigger fires, unless its last run is still going.
     */
    public ScheduledFuture<?> schedule(ScheduleTaskParam param, Trigger trigger) {
        validate(param);
        DynamicTemplateFactory factory = getFactory(param.getTemplateName());
        // Each getTemplate call rebuilds the argument from param, so changes made to the param
        // object after scheduling show up in later runs.
        return taskInstanceManager.schedule(new ScheduleTemplateFactory() {
            // Set by getTemplate and read by getArgument, so getTemplate must be called first;
            // before that, getArgument returns null.
            private Argument argument;

            @Override
            public Template getTemplate() {
                argument = toArgument(param);
                return factory.getTemplate(argument);
            }

            @Override
            public Argument getArgument() {
                return argument;
            }

            @Override
            public boolean isSingleton() {
                return true;
            }

            @Override
            public boolean ready() {
                return true;
            }
        }, trigger);
    }

    private Argument toArgument(ScheduleTaskParam param) {
        Argument argument = new Argument();
        // Null parts are left out of the argument rather than stored as JSON null.
        if (param.getScheduleResourceParam() != null) {
            argument.put(ContextKey.SCHEDULE_RESOURCE_PARAM, JsonUtils.toJsonString(param.getScheduleResourceParam()));
        }
        if (param.getTemplateParam() != null) {
            argument.put(ContextKey.SCHEDULE_TEMPLATE_PARAM, JsonUtils.toJsonString(param.getTemplateParam()));
        }
        return argument;
    }

    private DynamicTemplateFactory getFactory(String templateName) {
        // A name must be both registered and found by the scan; either alone throws
        // IllegalArgumentException. Because registration is checked first, an unregistered name
        // never starts the scan.
        boolean registered = templates.values().stream().anyMatch(names -> names.contains(templateName));
        DynamicTemplateFactory factory = registered ? factories().get(templateName) : null;
        if (factory == null) {
            throw new IllegalArgumentException("Unknown schedule template: " + templateName);
        }
        return factory;
    }

    private Map<String, DynamicTemplateFactory> factories() {
        if (factories == null) {
            synchronized (this) {
                if (factories == null) {
                    Map<String, DynamicTemplateFactory> found = new ConcurrentHashMap<>();
                    ClassPathScanningCandidateComponentProvider scanner =
                            new ClassPathScanningCandidateComponentProvider(false);
                    scanner.addIncludeFilter(new AssignableTypeFilter(DynamicTemplateFactory.class));
                    // Each class under the base package that is assignable to
                    // DynamicTemplateFactory is created through its no-argument constructor,
                    // outside Spring, so it gets no injected fields. A class that cannot be
                    // created is logged and skipped.
                    for (BeanDefinition definition : scanner.findCandidateComponents(BASE_PACKAGE)) {
                        try {
                            DynamicTemplateFactory factory = (DynamicTemplateFactory) ClassUtils
                                    .forName(definition.getBeanClassName(), getClass().getClassLoader())
                                    .getDeclaredConstructor().newInstance();
                            // Keyed by the factory's own getName; when two factories share a name,
                            // the one the scan reaches last wins.
                            found.put(factory.getName(), factory);
                        } catch (ReflectiveOperationException | LinkageError e) {
                            log.warn("Cannot create template factory {}", definition.getBeanClassName(), e);
                        }
                    }
                    // Published only after the loop, so other threads never see a partly filled
                    // map.
                    factories = found;
                }
            }
        }
        return factories;
    }
}
