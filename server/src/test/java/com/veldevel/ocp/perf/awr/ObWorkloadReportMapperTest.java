/*
 * Tests the workload report mapper against a live metadb. A single static session factory is built
 * once in setUp, after the schema script runs, and the test then uses it. The test inserts two
 * reports for a fresh cluster id and updates status, size and task instance on the first. It then
 * reads that report back and checks a sorted one-row page, the total match count, and an unsorted,
 * unpaged list.
 */
package com.veldevel.ocp.perf.awr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.veldevel.ocp.core.constant.performance.ReportStatus;
import com.veldevel.ocp.perf.awr.entity.WorkloadReportDescriptionEntity;
import com.veldevel.ocp.perf.awr.enums.ReportScope;
import com.veldevel.ocp.perf.awr.metadb.dao.ObWorkloadReportMapper;
import com.veldevel.ocp.perf.awr.param.WorkloadReportQueryParam;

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
 * The workload (AWR) report summary store on the metadb: add, updates, get and the paged list.
 */
class ObWorkloadReportMapperTest {

    /**
     * Built once in setUp and shared by the test, which opens its own session from it.
     */
    private static SqlSessionFactory factory;

    @BeforeAll
    static void setUp() {
        DriverManagerDataSource ds = new DriverManagerDataSource("jdbc:mariadb://127.0.0.1:3306/metadb", "ocp", "ocp");
        // Runs the schema script so the report table exists before the mapper is used.
        new ResourceDatabasePopulator(new ClassPathResource("schema/metadb/280-awr.sql")).execute(ds);
        Configuration conf = new Configuration(new Environment("test", new JdbcTransactionFactory(), ds));
        // Lets result columns whose names use underscores fill the entity's camelCase properties.
        conf.setMapUnderscoreToCamelCase(true);
        conf.addMapper(ObWorkloadReportMapper.class);
        factory = new SqlSessionFactoryBuilder().build(conf);
    }

    @Test
    void addUpdateGetAndList() {
        // A nanoTime cluster id keeps this run's rows apart from rows earlier runs left in the
        // shared database, so both lists see only w1 and w2.
        long clusterId = System.nanoTime();
        // Auto-commit session: each mapper call is committed on its own.
        try (SqlSession session = factory.openSession(true)) {
            ObWorkloadReportMapper mapper = session.getMapper(ObWorkloadReportMapper.class);
            WorkloadReportDescriptionEntity first = report(clusterId, "w1", 1_000L);
            mapper.addReport(first);
            mapper.addReport(report(clusterId, "w2", 2_000L));
            // addReport is expected to fill in the generated id, since every later call is keyed
            // by it.
            assertNotNull(first.getId());

            mapper.updateReportStatus(first.getId(), ReportStatus.FAILED);
            mapper.updateReportSize(first.getId(), 10L);
            mapper.updateTaskInstanceId(first.getId(), 9L);
            WorkloadReportDescriptionEntity got = mapper.getReport(first.getId());
            assertEquals(ReportStatus.FAILED, got.getStatus());
            assertEquals(10L, got.getReportSize());
            assertEquals(9L, got.getTaskInstanceId());
            // Scope and end snapshot id are untouched by the three updates and come back as
            // inserted.
            assertEquals(ReportScope.CLUSTER, got.getScope());
            assertEquals(3L, got.getEndSnapshotId());

            // A floor of 0 admits both reports. Under descending id with a page size of 1, the
            // test expects w2, the later insert, alone on the page.
            List<WorkloadReportDescriptionEntity> page = mapper.listWorkloadReport(WorkloadReportQueryParam.builder()
                    .clusterId(clusterId).minStartIntervalTime(0L).order(Sort.Order.desc("id"))
                    .offset(0L).pageSize(1).build());
            assertEquals("w2", page.get(0).getName());
            // Read right after the list on the same session, it gives the 2 matching rows, not the
            // page size of 1.
            assertEquals(2L, mapper.foundRows());

            // An unsorted page has no order: rows come by ascending id.
            List<WorkloadReportDescriptionEntity> all = mapper.listWorkloadReport(WorkloadReportQueryParam.builder()
                    .clusterId(clusterId).minStartIntervalTime(1_000L).build());
            // With the floor at 1,000, only w2, which begins at 2,000, is expected; w1, which
            // begins at exactly 1,000, is expected to drop out.
            assertEquals(1, all.size());
            assertEquals("w2", all.get(0).getName());
        }
    }

    /**
     * Both reports span snapshots 1 to 3 with cluster scope and end 3,600,000,000 after they
     * begin. They start as CREATING so that the later status update is a visible change.
     */
    private static WorkloadReportDescriptionEntity report(long clusterId, String name, long begin) {
        return WorkloadReportDescriptionEntity.builder().clusterId(clusterId).obClusterId(1L).clusterName("c1")
                .name(name).beginIntervalTime(begin).endIntervalTime(begin + 3_600_000_000L).beginSnapshotId(1L)
                .endSnapshotId(3L).status(ReportStatus.CREATING).creator("admin").scope(ReportScope.CLUSTER).build();
    }
}
