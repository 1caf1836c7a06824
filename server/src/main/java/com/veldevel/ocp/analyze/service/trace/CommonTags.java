/*
 * Holds twelve public string constants that can be passed as the key to withTag on LogQuery or
 * SpanQuery conditions; the class has no other members.
 */
package com.veldevel.ocp.analyze.service.trace;

public class CommonTags {

    public static final String OB_LOG_TRACE = "obLogTrace";
    public static final String SQL_ID = "sql_id";
    public static final String PLAN_HASH = "plan_hash";
    public static final String TRANS_ID = "trans_id";
    public static final String SESSION_ID = "sess_id";
    public static final String DATABASE_ID = "database_id";
    public static final String CLUSTER_ID = "obClusterId";
    public static final String CLUSTER_NAME = "obClusterName";
    public static final String TENANT = "tenant";
    public static final String IP = "ip";
    public static final String ERR_CODE = "err_code";
    public static final String CLIENT_INFO = "client_info";

}
