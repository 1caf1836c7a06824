package com.veldevel.ocp.binlog.internal;

import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterEntity;
import com.veldevel.ocp.core.model.binlog.BinlogClusterMetadbInfo;
import com.veldevel.ocp.obsdk.accessor.BinlogMetadbAccessor;
import com.veldevel.ocp.obsdk.accessor.ObAccessor;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BinlogMetadbAccessorFactory {

    @Autowired
    private BinlogDaoManager binlogDaoManager;

    @Autowired
    private ObAccessorFactory obAccessorFactory;

    /**
     * The method is used to create accessor used for accessing binlog metadb of specified binlog cluster.
     * @param binlogClusterId binlog cluster id
     * @return {@link BinlogMetadbAccessor} used to access binlog metadb of specified binlog cluster
     */
    public BinlogMetadbAccessor createBinlogMetadbAccessor(Long binlogClusterId) {
        // The cluster lookup comes first. The tenant, user and database for the accessor all come
        // from the metadb info stored on that cluster entity, not from the caller.
        BinlogClusterEntity entity = binlogDaoManager.nullSafeGetCluster(binlogClusterId);
        BinlogClusterMetadbInfo metadbInfo = entity.getMetadbInfo();
        Long tenantId = metadbInfo.getTenantId();
        String username = metadbInfo.getUsername();
        String database = metadbInfo.getDatabase();
        // The accessor is opened against the metadb database named in the cluster info, and only
        // its binlog metadb view is handed back.
        ObAccessor obAccessor = obAccessorFactory.createObAccessorWithDatabase(tenantId, username, database);
        return obAccessor.binlogMetadb();
    }

}
