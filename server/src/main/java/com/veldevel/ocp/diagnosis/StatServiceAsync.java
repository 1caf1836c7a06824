/*
 * Declares one query per kind of cluster statistic (cluster info, SQL excluding new SQL, new SQL
 * only, transactions, sessions and outlines), each returning a list of stat rows. Four of them
 * take an end time.
 */
package com.veldevel.ocp.diagnosis;

import com.veldevel.ocp.diagnosis.model.ClusterStatClusterInfoStat;
import com.veldevel.ocp.diagnosis.model.ClusterStatNewSqlStat;
import com.veldevel.ocp.diagnosis.model.ClusterStatOutlineStat;
import com.veldevel.ocp.diagnosis.model.ClusterStatSessionStat;
import com.veldevel.ocp.diagnosis.model.ClusterStatSqlStat;
import com.veldevel.ocp.diagnosis.model.ClusterStatTransactionStat;

import java.time.OffsetDateTime;
import java.util.List;

public interface StatServiceAsync {
    List<ClusterStatClusterInfoStat> getAllClusterStatClusterInfo(OffsetDateTime endTime);

    List<ClusterStatSqlStat> getAllClusterStatSqlWithOutNew(OffsetDateTime endTime);

    List<ClusterStatNewSqlStat> getAllClusterStatSqlNewOnly(OffsetDateTime endTime);

    /**
     * Unlike the end-time queries, this and the session query take no time argument, so any time
     * scoping is left to the implementation.
     */
    List<ClusterStatTransactionStat> getAllClusterStatTransaction();

    List<ClusterStatSessionStat> getAllClusterStatSession();

    List<ClusterStatOutlineStat> getAllClusterStatOutLine(OffsetDateTime endTime);
}
