/*
 * Contract for listing, creating and dropping the databases of one tenant, with each call keyed by
 * tenant id.
 */
package com.veldevel.ocp.obops.database;

import com.veldevel.ocp.obops.database.model.Database;
import com.veldevel.ocp.obops.database.param.CreateDatabaseParam;

import java.util.List;

public interface DatabaseService {

    List<Database> listDatabases(Long tenantId);

    Database createDatabase(Long tenantId, CreateDatabaseParam param);

    void deleteDatabase(Long tenantId, String dbName);
}
