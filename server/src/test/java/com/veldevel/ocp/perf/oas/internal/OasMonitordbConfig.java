/*
 * Creates the test databases on a local MariaDB and wires MyBatis to them. Each data source bean
 * runs its schema scripts before it is returned, so the JdbcTemplates and the SqlSessionFactory
 * built from it only ever see a populated database. The factory loads the mapper XML found on the
 * classpath and is the one that @MapperScan binds the DAO interfaces to. TABLES lists the
 * monitordb tables that the tests empty before they write their own rows.
 */
package com.veldevel.ocp.perf.oas.internal;

import javax.sql.DataSource;

import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.context.annotation.Bean;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * The monitordb and metadb of the MariaDB the tests run against, with the SQL-stat schemas and the MyBatis
 * mappers of the perf.oas and perf.parallel DAOs (their XML, as the program loads it). Tests @Import it; it
 * carries no @Configuration so that the program's component scan leaves it out.
 */
@MapperScan(basePackages = {"com.veldevel.ocp.perf.oas.monitordb.dao", "com.veldevel.ocp.perf.parallel.sql.monitordb.dao"},
        sqlSessionFactoryRef = "monitorSqlSessionFactory")
public class OasMonitordbConfig {

    // The tests DELETE from each of these tables before writing rows. The database outlives a test
    // run, so a monitordb table that is written but not listed here keeps rows from earlier tests.
    static final String[] TABLES = {"ob_hist_sql_audit_sample", "ob_hist_sql_audit_sample_v2",
            "ob_hist_sql_audit_sample_statistics", "ob_hist_sql_audit_sample_statistics_v2", "ob_hist_high_risk_sql_text",
            "ob_hist_high_risk_sql_text_v2", "ob_hist_high_risk_sql_audit", "ob_hist_high_risk_sql_audit_v2",
            "ob_hist_sql_audit_stat", "ob_hist_sql_audit_stat_0", "ocp_perf_sql_diagnosis", "ob_hist_sqltext",
            "ocp_metric_data"};

    @Bean
    DataSource monitorDataSource() {
        // DriverManagerDataSource has no pool and opens a fresh connection on each request.
        DriverManagerDataSource ds = new DriverManagerDataSource("jdbc:mariadb://127.0.0.1:3306/monitordb", "ocp", "ocp");
        // The scripts run in the listed order while the bean is created. A failing statement makes
        // execute throw, and the test context then fails to start.
        new ResourceDatabasePopulator(new ClassPathResource("schema/monitordb/020-sql.sql"),
                new ClassPathResource("schema/monitordb/030-oas.sql"),
                new ClassPathResource("schema/monitordb/050-metric.sql")).execute(ds);
        return ds;
    }

    @Bean
    DataSource metaDataSource() {
        DriverManagerDataSource ds = new DriverManagerDataSource("jdbc:mariadb://127.0.0.1:3306/metadb", "ocp", "ocp");
        new ResourceDatabasePopulator(new ClassPathResource("schema/metadb/300-oas.sql")).execute(ds);
        return ds;
    }

    @Bean
    JdbcTemplate monitorJdbcTemplate(@Qualifier("monitorDataSource") DataSource monitorDataSource) {
        return new JdbcTemplate(monitorDataSource);
    }

    @Bean
    JdbcTemplate metaJdbcTemplate(@Qualifier("metaDataSource") DataSource metaDataSource) {
        return new JdbcTemplate(metaDataSource);
    }

    // The bean name must stay equal to sqlSessionFactoryRef in @MapperScan, or the DAO interfaces
    // are left without a factory.
    @Bean
    SqlSessionFactory monitorSqlSessionFactory(@Qualifier("monitorDataSource") DataSource monitorDataSource)
            throws Exception {
        SqlSessionFactoryBean factory = new SqlSessionFactoryBean();
        factory.setDataSource(monitorDataSource);
        PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        // classpath*: searches every classpath root, not only the first root that has a mapper
        // directory.
        Resource[] oas = resolver.getResources("classpath*:mapper/Oas*.xml");
        Resource[] parallel = resolver.getResources("classpath*:mapper/SqlAuditSampleForParallelSql*.xml");
        // The two arrays are joined with the Oas mappers first. For example, 3 Oas files and 1
        // parallel file give an array of 4, with the parallel file at index 3.
        Resource[] all = new Resource[oas.length + parallel.length];
        System.arraycopy(oas, 0, all, 0, oas.length);
        System.arraycopy(parallel, 0, all, oas.length, parallel.length);
        factory.setMapperLocations(all);
        org.apache.ibatis.session.Configuration configuration = new org.apache.ibatis.session.Configuration();
        // Lets result columns such as sql_id fill properties such as sqlId without explicit result
        // maps.
        configuration.setMapUnderscoreToCamelCase(true);
        factory.setConfiguration(configuration);
        // Builds the factory from the settings above on first access.
        return factory.getObject();
    }
}
