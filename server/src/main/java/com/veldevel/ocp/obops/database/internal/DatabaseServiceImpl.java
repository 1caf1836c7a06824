/*
 * Implements DatabaseService by asking ObAccessorFactory for the tenant's accessor on every call.
 * It maps between the accessor's database records and the Database model. Creation lists the
 * existing databases first and stops before any create call when the name is taken.
 */
package com.veldevel.ocp.obops.database.internal;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.database.DatabaseService;
import com.veldevel.ocp.obops.database.model.Database;
import com.veldevel.ocp.obops.database.param.CreateDatabaseParam;
import com.veldevel.ocp.obsdk.accessor.DatabaseAccessor;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DatabaseServiceImpl implements DatabaseService {

    /**
     * Each method calls createObAccessor itself rather than keeping an accessor in a field.
     */
    @Autowired
    private ObAccessorFactory obAccessorFactory;

    @Override
    public List<Database> listDatabases(Long tenantId) {
        // Only name, charset and collation are copied: readonly is false for every listed database
        // and createTime stays unset.
        return obAccessorFactory.createObAccessor(tenantId).database().listDatabases().stream()
                .map(d -> Database.builder()
                        .dbName(d.getName())
                        .charset(d.getCharset())
                        .collation(d.getCollation())
                        .readonly(false)
                        .build())
                .collect(Collectors.toList());
    }

    @Override
    public Database createDatabase(Long tenantId, CreateDatabaseParam param) {
        DatabaseAccessor accessor = obAccessorFactory.createObAccessor(tenantId).database();
        // The match uses exact, case-sensitive String.equals, so "Sales" and "sales" count as
        // different names.
        boolean exists = accessor.listDatabases().stream().anyMatch(d -> d.getName().equals(param.getDbName()));
        // The check passes only when no listed database has the name; otherwise it reports
        // OB_DATABASE_NAME_EXISTS with the name.
        ExceptionUtils.illegalArgs(!exists, ErrorCodes.OB_DATABASE_NAME_EXISTS, param.getDbName());
        // Boolean.TRUE.equals turns a null readonly into false for the accessor.
        accessor.createDatabase(param.getDbName(), param.getCharset(), param.getCollation(),
                Boolean.TRUE.equals(param.getReadonly()));
        // The result is built from the request, not re-read from the tenant, so readonly here is
        // the raw request value and may be null.
        return Database.builder()
                .dbName(param.getDbName())
                .charset(param.getCharset())
                .collation(param.getCollation())
                .readonly(param.getReadonly())
                .build();
    }

    @Override
    public void deleteDatabase(Long tenantId, String dbName) {
        obAccessorFactory.createObAccessor(tenantId).database().dropDatabase(dbName);
    }
}
