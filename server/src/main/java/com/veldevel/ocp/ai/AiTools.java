/*
 * Member-less interface; implementers gain no methods from it, only the type.
 */
package com.veldevel.ocp.ai;

public interface AiTools {
}
