/*
 * Prepares and removes the database that a binlog cluster uses as its metadb, using the tenant,
 * user and database names stored on the cluster entity. Creating runs three steps in a fixed
 * order: confirm the user exists, create the database, then grant the user privileges on it.
 * Not-found and already-exists errors are turned into binlog-specific errors. Deleting drops only
 * the database.
 */
package com.veldevel.ocp.binlog.internal;

import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterEntity;
import com.veldevel.ocp.core.model.binlog.BinlogClusterMetadbInfo;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.database.DatabaseService;
import com.veldevel.ocp.obops.database.DbUserService;
import com.veldevel.ocp.obops.database.param.CreateDatabaseParam;
import com.veldevel.ocp.obops.database.param.DbPrivilegeParam;
import com.veldevel.ocp.obsdk.enums.DbPrivType;

import java.util.Arrays;
import java.util.Collections;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class BinlogClusterMetadbManager {

    @Autowired
    private BinlogDaoManager binlogDaoManager;

    @Autowired
    private DbUserService dbUserService;

    @Autowired
    private DatabaseService databaseService;

    /**
     * The user check runs first, so no database is created for a missing user. Nothing here drops
     * the database if the grant step throws, so a retry would then stop at the already-exists
     * error.
     */
    public void createMetadb(Long binlogClusterId) {
        BinlogClusterEntity entity = binlogDaoManager.nullSafeGetCluster(binlogClusterId);
        BinlogClusterMetadbInfo metadbInfo = entity.getMetadbInfo();
        Long tenantId = metadbInfo.getTenantId();
        String username = metadbInfo.getUsername();
        String database = metadbInfo.getDatabase();
        String tenantName = metadbInfo.getTenantName();

        // check username exists
        try {
            // The returned user is ignored. The call matters only for the exception it throws. Any
            // OcpException with another error code is rethrown unchanged.
            dbUserService.getUser(tenantId, username);
        } catch (OcpException e) {
            if (e.getErrorCode() == ErrorCodes.OB_USER_NAME_NOT_FOUND) {
                throw ExceptionUtils.newException(ErrorCodes.BINLOG_METADB_USER_NOT_EXISTS, tenantName, username);
            }
            throw e;
        }
        // create database
        CreateDatabaseParam createDatabaseParam = CreateDatabaseParam.builder()
                .dbName(database)
                .collation("utf8mb4_general_ci")
                .readonly(false).build();
        try {
            databaseService.createDatabase(tenantId, createDatabaseParam);
        } catch (OcpException e) {
            // An existing database is reported as an error rather than reused. createMetadb
            // therefore succeeds only when the database name is free.
            if (e.getErrorCode() == ErrorCodes.OB_DATABASE_NAME_EXISTS) {
                throw ExceptionUtils.newException(ErrorCodes.BINLOG_METADB_DATABASE_ALREADY_EXISTS, tenantName,
                        database);
            }
            throw e;
        }
        // grant database privileges
        DbPrivilegeParam dbPrivilegeParam = DbPrivilegeParam.builder()
                .dbName(database)
                .privileges(Arrays.asList(
                        DbPrivType.CREATE, DbPrivType.DROP,
                        DbPrivType.SELECT, DbPrivType.INSERT, DbPrivType.UPDATE, DbPrivType.DELETE,
                        DbPrivType.ALTER))
                .build();
        dbUserService.grantDbPrivilege(tenantId, username, Collections.singletonList(dbPrivilegeParam));

        log.info("create binlog metadb success, tenantId={}, username={}, database={}", tenantId, username, database);
    }

    /**
     * Only the database is dropped. The user and its grants are left in place, and errors from
     * deleteDatabase propagate without being translated.
     */
    public void deleteMetadb(Long binlogClusterId) {
        BinlogClusterEntity entity = binlogDaoManager.nullSafeGetCluster(binlogClusterId);
        BinlogClusterMetadbInfo metadbInfo = entity.getMetadbInfo();
        Long tenantId = metadbInfo.getTenantId();
        String database = metadbInfo.getDatabase();

        // drop database
        databaseService.deleteDatabase(tenantId, database);

        log.info("delete binlog metadb success, tenantId={}, database={}", tenantId, database);
    }
}
