/*
 * Lists named operations, each bound to a lowercase snake_case string given to its constructor.
 */
package com.veldevel.ocp.executor.internal.constant.enums;

public enum PosMethod {

    UNAME("uname"),
    TIME_INFO("time_info"),
    EXISTS_FILE("exists_file"),
    FIND_PACKAGE("find_package"),
    UNINSTALL_PACKAGE("uninstall_package"),
    EXISTS_COMMAND("exists_command"),
    GET_PROCESS_INFO_BY_NAME("get_process_info_by_name"),
    GET_OS_TYPE("get_os_type"),
    CHECK_PORT_CONNECT("check_port_connect"),
    INSTALL_PACKAGE_TO_CUSTOMIZED_PATH("install_package_to_customized_path"),
    INSTALL_PACKAGE("install_package");

    private final String methodName;

    PosMethod(String methodName) {
        this.methodName = methodName;
    }

    @Override
    public String toString() {
        return methodName;
    }
}
