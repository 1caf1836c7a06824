package com.veldevel.ocp.core.util;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Static access to the Spring context, for code that is not a bean (subtasks, enums, static helpers). Being a
 * (no-op) bean factory post-processor, it is created before all ordinary beans, so the context is there for
 * their initialization too.
 */
@Component
public class BeanUtils implements ApplicationContextAware, BeanFactoryPostProcessor {

    private static volatile ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        setContext(applicationContext);
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        // nothing to change: this only makes the context available early
    }

    public static void setContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static ApplicationContext getApplicationContext() {
        return context;
    }

    public static <T> T getBean(Class<T> clazz) {
        return requireContext().getBean(clazz);
    }

    public static <T> T getBean(String name, Class<T> clazz) {
        return requireContext().getBean(name, clazz);
    }

    private static ApplicationContext requireContext() {
        ApplicationContext c = context;
        if (c == null) {
            throw new IllegalStateException("the Spring context is not ready yet");
        }
        return c;
    }
}
