/*
 * Declares six stat queries across clusters, one for each kind: cluster info, SQL without new SQL,
 * new SQL only, transactions, sessions and outlines. Four of them take an end time, and the
 * transaction and session queries take no arguments.
 */
package com.veldevel.ocp.perf.oas;

import com.veldevel.ocp.perf.oas.model.OasClusterStatClusterInfoStat;
import com.veldevel.ocp.perf.oas.model.OasClusterStatNewSqlStat;
import com.veldevel.ocp.perf.oas.model.OasClusterStatOutlineStat;
import com.veldevel.ocp.perf.oas.model.OasClusterStatSessionStat;
import com.veldevel.ocp.perf.oas.model.OasClusterStatSqlStat;
import com.veldevel.ocp.perf.oas.model.OasClusterStatTransactionStat;

import java.time.OffsetDateTime;
import java.util.List;

public interface OasStatServiceAsync {

    List<OasClusterStatClusterInfoStat> getAllClusterStatClusterInfo(OffsetDateTime endTime);

    List<OasClusterStatSqlStat> getAllClusterStatSqlWithOutNew(OffsetDateTime endTime);

    List<OasClusterStatNewSqlStat> getAllClusterStatSqlNewOnly(OffsetDateTime endTime);

    /**
     * Has no time bound, unlike the SQL and outline queries.
     */
    List<OasClusterStatTransactionStat> getAllClusterStatTransaction();

    List<OasClusterStatSessionStat> getAllClusterStatSession();

    List<OasClusterStatOutlineStat> getAllClusterStatOutLine(OffsetDateTime endTime);

}
