/*
 * Holds the fixed names given to host preparation, host deletion and agent restart or reinstall
 * tasks, each as a public string constant.
 */
package com.veldevel.ocp.compute.host.model;

/**
 * Operation task name for host.
 */
public class HostOperationTaskName {

    public final static String PREPARE_HOST = "Prepare host";
    public final static String DELETE_HOST = "Delete host";
    public final static String BATCH_DELETE_HOST = "Batch delete host";
    public final static String RESTART_AGENT = "Restart OCP agent";
    public final static String BATCH_RESTART_AGENT = "Batch restart OCP agent";
    public final static String REINSTALL_AGENT = "Reinstall OCP agent";

}
