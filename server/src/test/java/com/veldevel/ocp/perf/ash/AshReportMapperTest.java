/*
 * Tests the ASH report mapper against a live metadb. A single static session factory is built once
 * in setUp, after the schema script runs, and the test then uses it. The test inserts three
 * reports for a fresh cluster id and updates status, size and task instance on the first. It then
 * reads that report back and checks a one-row page of the filtered list together with the total
 * match count.
 */
package com.veldevel.ocp.perf.ash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.veldevel.ocp.core.constant.performance.ReportStatus;
import com.veldevel.ocp.perf.ash.entity.metadb.AshReportDescriptionEntity;
import com.veldevel.ocp.perf.ash.metadb.dao.AshReportMapper;
import com.veldevel.ocp.perf.ash.param.AshReportQueryParam;

import java.util.List;

import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.domain.Sort;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * The ASH report summary store on the metadb (MariaDB): add, updates, get and the paged list.
 */
class AshReportMapperTest {

    /**
     * Built once in setUp and shared by the test, which opens its own session from it.
     */
    private static SqlSessionFactory factory;

    @BeforeAll
    static void setUp() {
        DriverManagerDataSource ds = new DriverManagerDataSource("jdbc:mariadb://127.0.0.1:3306/metadb", "ocp", "ocp");
        // Runs the schema script so the report tables exist before any mapper call.
        new ResourceDatabasePopulator(new ClassPathResource("schema/metadb/280-awr.sql")).execute(ds);
        Configuration conf = new Configuration(new Environment("test", new JdbcTransactionFactory(), ds));
        // Lets result columns whose names use underscores fill the entity's camelCase properties.
        conf.setMapUnderscoreToCamelCase(true);
        conf.addMapper(AshReportMapper.class);
        factory = new SqlSessionFactoryBuilder().build(conf);
    }

    @Test
    void addUpdateGetAndList() {
        // A nanoTime cluster id keeps this run's rows apart from rows earlier runs left in the
        // shared database, so the list and count below see only these three reports.
        long clusterId = System.nanoTime();
        // Auto-commit session: each mapper call is committed on its own.
        try (SqlSession session = factory.openSession(true)) {
            AshReportMapper mapper = session.getMapper(AshReportMapper.class);
            AshReportDescriptionEntity first = report(clusterId, "r1", 1_000L);
            mapper.addReport(first);
            mapper.addReport(report(clusterId, "r2", 2_000L));
            mapper.addReport(report(clusterId, "r3", 3_000L));
            // addReport is expected to write the generated key back into the entity, since the
            // updates and the get below are keyed by it.
            assertNotNull(first.getId());

            mapper.updateReportStatus(first.getId(), ReportStatus.SUCCESSFUL);
            mapper.updateReportSize(first.getId(), 4096L);
            mapper.updateTaskInstanceId(first.getId(), 77L);
            AshReportDescriptionEntity got = mapper.getReport(first.getId());
            assertEquals(ReportStatus.SUCCESSFUL, got.getStatus());
            assertEquals(4096L, got.getReportSize());
            assertEquals(77L, got.getTaskInstanceId());
            // Fields that none of the three updates touch still come back as inserted.
            assertEquals(1_000L, got.getBeginReportTime());
            assertEquals("tenant", got.getTenantName());

            // Of the three reports, with begin times 1000, 2000 and 3000, the test expects two to
            // match this filter and r3, inserted last, to come first under descending id.
            List<AshReportDescriptionEntity> page = mapper.listAshReport(AshReportQueryParam.builder()
                    .clusterId(clusterId).tenantId(5L).minStartIntervalTime(1_000L)
                    .order(Sort.Order.desc("id")).offset(0L).pageSize(1).build());
            assertEquals(1, page.size());
            assertEquals("r3", page.get(0).getName());
            // Read right after the list on the same session, it gives the number of matching rows,
            // 2, not the page size of 1.
            assertEquals(2L, mapper.foundRows());
        }
    }

    /**
     * All reports share tenant 5, the tenant name and creator, and end 3,600,000,000 after their
     * begin time; they start as CREATING so the later status update is a visible change.
     */
    private static AshReportDescriptionEntity report(long clusterId, String name, long begin) {
        return AshReportDescriptionEntity.builder().clusterId(clusterId).obClusterId(1L).clusterName("c1")
                .tenantId(5L).obTenantId(1002L).tenantName("tenant").name(name).beginReportTime(begin)
                .endReportTime(begin + 3_600_000_000L).status(ReportStatus.CREATING).creator("admin").build();
    }
}
