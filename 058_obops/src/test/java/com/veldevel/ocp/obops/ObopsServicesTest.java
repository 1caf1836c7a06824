package com.veldevel.ocp.obops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.when;

import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.ObJdbcSecret;
import com.veldevel.ocp.obops.cluster.ClusterService;
import com.veldevel.ocp.obops.cluster.internal.ClusterDaoManagerImpl;
import com.veldevel.ocp.obops.cluster.internal.ClusterServiceImpl;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;
import com.veldevel.ocp.obops.cluster.param.ListClusterParam;
import com.veldevel.ocp.obops.tenant.TenantCompactionService;
import com.veldevel.ocp.obops.resource.internal.ClusterResourceStatServiceImpl;
import com.veldevel.ocp.obops.tenant.TenantService;
import com.veldevel.ocp.obops.tenant.internal.TenantCompactionServiceImpl;
import com.veldevel.ocp.obops.tenant.internal.TenantDaoManagerImpl;
import com.veldevel.ocp.obops.tenant.internal.TenantServiceImpl;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.obsdk.accessor.compaction.model.ObTenantCompaction;
import com.veldevel.ocp.obsdk.accessor.compaction.model.ObTenantCompactionStatus;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.ob.obsdk.factory.ObConnectPropertiesBuilder;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import jakarta.persistence.EntityManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Cluster and tenant services over the metadb rows, with the cluster side on the stand-in (its sys tenant is
 * this machine's MariaDB, reached as the cluster's credential says). The context holds the metadb JPA wiring
 * and these services only.
 */
@SpringJUnitConfig(ObopsServicesTest.Config.class)
class ObopsServicesTest {

    @Configuration
    @EnableTransactionManagement
    @Import({ClusterServiceImpl.class, ClusterDaoManagerImpl.class, ClusterResourceStatServiceImpl.class,
        TenantServiceImpl.class, TenantDaoManagerImpl.class, TenantCompactionServiceImpl.class,
        SystemObOperatorFactory.class, UserObOperatorFactory.class, ObConnectPropertiesBuilder.class})
    static class Config {

        @Bean
        DataSource dataSource() {
            return new DriverManagerDataSource("jdbc:mariadb://127.0.0.1:3306/metadb", "ocp", "ocp");
        }

        @Bean
        LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource) {
            LocalContainerEntityManagerFactoryBean bean = new LocalContainerEntityManagerFactoryBean();
            bean.setDataSource(dataSource);
            bean.setPackagesToScan("com.veldevel.ocp.core.metadb.repo.ob.entity",
                    "com.veldevel.ocp.core.metadb.repo.obproxy.entity",
                    "com.veldevel.ocp.core.metadb.repo.compute.host.entity");
            bean.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
            bean.getJpaPropertyMap().put("hibernate.physical_naming_strategy",
                    "org.hibernate.boot.model.naming.CamelCaseToUnderscoresNamingStrategy");
            return bean;
        }

        @Bean
        JpaTransactionManager transactionManager(EntityManagerFactory entityManagerFactory) {
            return new JpaTransactionManager(entityManagerFactory);
        }

        @Bean
        JdbcTemplate jdbcTemplate(DataSource dataSource) {
            return new JdbcTemplate(dataSource);
        }
    }

    private static final String PREFIX = "obops_test_";

    private static final long OB_TENANT_ID = 990_101L;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private TenantCompactionService tenantCompactionService;

    @Autowired
    private UserObOperatorFactory userObOperatorFactory;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @MockitoBean
    private CredentialService credentialService;

    @MockitoBean
    private PropertyManager propertyManager;

    private final List<Long> clusterIds = new ArrayList<>();

    private Long tenantId;

    @BeforeEach
    void setUp() {
        cleanUp();
        when(credentialService.getCredential(any())).thenReturn(Credential.builder()
                .obJdbcSecret(ObJdbcSecret.builder().username("ocp").password("ocp").build()).build());
        for (int i = 0; i < 3; i++) {
            jdbcTemplate.update("INSERT INTO ob_cluster (name, ob_cluster_id, type, status, ob_version, credential_id) "
                    + "VALUES (?, ?, 'PRIMARY', 'RUNNING', '4.2.1.0', 1)", PREFIX + i, 990_100L + i);
            clusterIds.add(jdbcTemplate.queryForObject("SELECT id FROM ob_cluster WHERE name = ?", Long.class,
                    PREFIX + i));
        }
        Long clusterId = clusterIds.get(0);
        jdbcTemplate.update("INSERT INTO ob_server (cluster_id, ip, port, sql_port, with_rootserver) "
                + "VALUES (?, '127.0.0.1', 2882, 3306, 1)", clusterId);
        jdbcTemplate.update("INSERT INTO ob_tenant (cluster_id, ob_tenant_id, name, mode, status) "
                + "VALUES (?, ?, ?, 'MYSQL', 'NORMAL')", clusterId, OB_TENANT_ID, PREFIX + "t1");
        tenantId = jdbcTemplate.queryForObject("SELECT id FROM ob_tenant WHERE name = ?", Long.class, PREFIX + "t1");
        jdbcTemplate.update("INSERT INTO oceanbase.DBA_OB_TENANTS (TENANT_ID, TENANT_NAME) VALUES (?, ?)",
                OB_TENANT_ID, PREFIX + "t1");
    }

    @AfterEach
    void cleanUp() {
        jdbcTemplate.update("DELETE FROM ob_tenant WHERE name LIKE ?", PREFIX + "%");
        jdbcTemplate.update("DELETE s FROM ob_server s JOIN ob_cluster c ON c.id = s.cluster_id WHERE c.name LIKE ?",
                PREFIX + "%");
        jdbcTemplate.update("DELETE FROM ob_cluster WHERE name LIKE ?", PREFIX + "%");
        jdbcTemplate.update("DELETE FROM oceanbase.DBA_OB_TENANTS WHERE TENANT_ID = ?", OB_TENANT_ID);
        jdbcTemplate.update("DELETE FROM oceanbase.CDB_OB_MAJOR_COMPACTION WHERE TENANT_ID = ?", OB_TENANT_ID);
        clusterIds.clear();
    }

    @Test
    void reportCenterClusterViewIsPagedAndEmptyPastTheEnd() {
        ListClusterParam param = ListClusterParam.builder().clusterIdList(clusterIds).build();

        Page<ClusterInfo> first = clusterService.listClustersViewForReportCenter(param, PageRequest.of(0, 2));
        Page<ClusterInfo> second = clusterService.listClustersViewForReportCenter(param, PageRequest.of(1, 2));
        Page<ClusterInfo> third = clusterService.listClustersViewForReportCenter(param, PageRequest.of(2, 2));

        assertEquals(3, first.getTotalElements());
        assertEquals(List.of(clusterIds.get(0), clusterIds.get(1)),
                first.getContent().stream().map(ClusterInfo::getId).toList());
        assertEquals(List.of(clusterIds.get(2)), second.getContent().stream().map(ClusterInfo::getId).toList());
        assertTrue(third.getContent().isEmpty());
        assertEquals(1, first.getContent().get(0).getServerCount());
        assertEquals(1, first.getContent().get(0).getTenantCount());
    }

    @Test
    void tenantLookupCarriesItsClusterAndUnknownIdIsNotFound() {
        Tenant tenant = tenantService.getTenant(tenantId);

        assertEquals(PREFIX + "t1", tenant.getName());
        assertEquals(PREFIX + "0", tenant.getClusterName());
        assertEquals(990_100L, tenant.getObClusterId());
        OcpException e = assertThrows(OcpException.class, () -> tenantService.getTenant(-1L));
        assertEquals(ErrorCodes.OB_TENANT_ID_NOT_FOUND, e.getErrorCode());
    }

    @Test
    void tenantCompactionIsTriggeredOnTheCluster() {
        tenantCompactionService.triggerTenantCompaction(tenantId);

        ObTenantCompaction compaction = userObOperatorFactory.createCompactionOperator(clusterIds.get(0))
                .getObTenantCompaction(OB_TENANT_ID).orElseThrow();
        assertEquals(ObTenantCompactionStatus.IDLE, compaction.getStatus());
        assertEquals(compaction.getFrozenScn(), compaction.getBroadcastScn());
    }
}
