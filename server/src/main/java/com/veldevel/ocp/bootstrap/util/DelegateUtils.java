package com.veldevel.ocp.bootstrap.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Builds proxies that take some methods from an override object and the rest from a target.
 */
public class DelegateUtils {

    private DelegateUtils() {
    }

    /**
     * A proxy of the interface: a call goes to the override's public method of the same name and parameter
     * types when it has one, else to the target.
     */
    public static Object autoDelegate(Class<?> iface, Object target, Object override) {
        return Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] {iface}, (proxy, method, args) -> {
            Object receiver = target;
            Method toCall = method;
            try {
                toCall = override.getClass().getMethod(method.getName(), method.getParameterTypes());
                receiver = override;
            } catch (NoSuchMethodException e) {
                // not overridden
            }
            try {
                toCall.setAccessible(true);
                return toCall.invoke(receiver, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }
}
