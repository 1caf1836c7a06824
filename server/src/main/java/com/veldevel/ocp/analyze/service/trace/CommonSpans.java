/*
 * String constants for span kinds. Span.kind maps OB_CLIENT and OB_JDBC to the client app, and
 * ENTRY_SPANS lists five of these kinds.
 */
package com.veldevel.ocp.analyze.service.trace;

import java.util.Arrays;
import java.util.List;

public class CommonSpans {

    public static final String OB_CLIENT = "obclient";
    public static final String OB_JDBC = "oceanbase_jdbc";
    public static final String OB_PROXY = "ob_proxy";
    public static final String QUERY_PROCESS = "com_query_process";
    public static final String PS_PREPARE = "ps_prepare";
    public static final String PS_EXECUTE = "ps_execute";
    public static final String PL_ENTRY = "pl_entry";
    public static final String SQL_COMPILE = "sql_compile";
    public static final String MISSING = "missing";

    /**
     * This is a fixed-size list from Arrays.asList: add and remove throw, but set can still
     * replace an element.
     */
    public static final List<String> ENTRY_SPANS =
        Arrays.asList(OB_CLIENT, OB_JDBC, OB_PROXY, QUERY_PROCESS, PS_EXECUTE);

}
