/*
 * Wires the monitor database beans in a fixed order: monitorDataSource first waits for the meta
 * schema and reads its connection settings from the meta database, the schema initializer then
 * runs the monitordb scripts over it, and the entity manager factory, transaction manager, session
 * factory and JdbcTemplate each take it by the "monitorDataSource" qualifier. None of these beans
 * is @Primary, so callers must ask for them by name or qualifier; unqualified injections get the
 * meta beans. The package filters and the session factory builder come from
 * MetaDataSourceConfiguration, so both configurations split the same scan between them.
 */
package com.veldevel.ocp.core.datasource;

import com.alibaba.druid.filter.config.ConfigTools;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.property.PropertyService;
import com.zaxxer.hikari.HikariDataSource;

import jakarta.persistence.EntityManagerFactory;

import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.annotation.MapperScan;
import org.mybatis.spring.boot.autoconfigure.MybatisProperties;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.sql.init.SqlDataSourceScriptDatabaseInitializer;
import org.springframework.boot.jdbc.init.DataSourceScriptDatabaseInitializer;
import org.springframework.boot.orm.jpa.EntityManagerFactoryBuilder;
import org.springframework.boot.sql.init.DatabaseInitializationMode;
import org.springframework.boot.sql.init.DatabaseInitializationSettings;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.core.env.Environment;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.data.repository.Repository;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;

/**
 * The monitor database: {@code monitorDataSource} built from the ocp.monitordb.* config properties of the meta
 * database (as the bootstrap's DataSourceManager builds it: a "jdbc:oceanbase://" URL, the password decrypted
 * with the public key when one is set), its schema from schema/monitordb/*.sql (run like spring.sql.init runs
 * the meta schema, under the same spring.sql.init.mode), JPA over the entities of the perf and core.monitordb
 * packages with the repositories of "monitordb" packages, the MyBatis mappers of "monitordb" packages, and
 * {@code monitorJdbcTemplate}.
 */
@Configuration(proxyBeanMethods = false)
@EnableJpaRepositories(basePackages = "com.veldevel.ocp",
    includeFilters = @ComponentScan.Filter(type = FilterType.REGEX, pattern = MetaDataSourceConfiguration.MONITOR_PACKAGES),
    entityManagerFactoryRef = "monitorEntityManagerFactory", transactionManagerRef = "monitorTransactionManager")
@MapperScan(basePackages = "com.veldevel.ocp.**.monitordb", sqlSessionFactoryRef = "monitorSqlSessionFactory",
    excludeFilters = {
        @ComponentScan.Filter(type = FilterType.REGEX, pattern = MetaDataSourceConfiguration.NOT_MAPPERS),
        @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, classes = Repository.class)})
public class MonitorDataSourceConfiguration {

    static final String URL_OPTIONS = "?useUnicode=true&characterEncoding=UTF8&encloseParamInParentheses=false"
        + "&connectTimeout=10000&socketTimeout=28800000&rewriteBatchedStatements=true"
        + "&useServerPrepStmts=false&compatibleMysqlVersion=8";

    /**
     * Reads the settings with a PropertyManager of its own, after the metadb schema ran: the PropertyManager bean
     * waits for every schema run, this one's included.
     */
    @Bean(name = "monitorDataSource")
    public HikariDataSource monitorDataSource(@Qualifier("dataSource") DataSource metaDataSource,
        ObjectProvider<SqlDataSourceScriptDatabaseInitializer> metaSchema, Environment environment) throws Exception {
        // Asking the provider creates the meta schema initializer, which runs its scripts, before
        // any setting is read; the returned bean is unused, and when no such bean exists nothing
        // runs and the read goes ahead.
        metaSchema.getIfAvailable();
        // Built straight over the meta DataSource; using the PropertyManager bean here would make
        // this data source wait on its own schema run, which needs this data source.
        PropertyManager.MonitorDbProperties properties =
            new PropertyManager(new PropertyService(metaDataSource, environment)).getMonitorDbProperties();
        String host = properties.getHost();
        String address = host.contains(":") ? String.format("[%s]:%s", host, properties.getPort())
            : String.format("%s:%s", host, properties.getPort());
        HikariDataSource dataSource = new HikariDataSource();
        dataSource.setPoolName("monitordb");
        dataSource.setDriverClassName("com.veldevel.jdbc.Driver");
        dataSource.setJdbcUrl("jdbc:oceanbase://" + address + "/" + properties.getDatabase() + URL_OPTIONS);
        dataSource.setUsername(properties.getUsername());
        String password = properties.getPassword();
        // The stored password is decrypted only when a public key is set and the password is not
        // empty; otherwise it is used as read, and a decrypt failure throws out of the method and
        // stops bean creation.
        if (StringUtils.isNotBlank(properties.getPublicKey()) && StringUtils.isNotEmpty(password)) {
            password = ConfigTools.decrypt(properties.getPublicKey(), password);
        }
        dataSource.setPassword(password);
        // The no-argument HikariDataSource starts its pool on the first getConnection, so no
        // connection is tried while the bean is created.
        return dataSource;
    }

    // The initializer runs the scripts when it is initialized, after monitorDataSource exists.
    @Bean
    public DataSourceScriptDatabaseInitializer monitorDataSourceScriptDatabaseInitializer(
        @Qualifier("monitorDataSource") DataSource monitorDataSource,
        @Value("${spring.sql.init.mode:embedded}") DatabaseInitializationMode mode) {
        DatabaseInitializationSettings settings = new DatabaseInitializationSettings();
        // "optional:" keeps startup going when no script matches, and "classpath*:" gathers
        // scripts from every jar on the classpath.
        settings.setSchemaLocations(List.of("optional:classpath*:schema/monitordb/*.sql"));
        // The mode defaults to embedded when spring.sql.init.mode is unset, in which case the
        // scripts run only against an embedded database; "always" is needed to run them against a
        // real server.
        settings.setMode(mode);
        settings.setEncoding(StandardCharsets.UTF_8);
        return new DataSourceScriptDatabaseInitializer(monitorDataSource, settings);
    }

    @Bean
    public LocalContainerEntityManagerFactoryBean monitorEntityManagerFactory(EntityManagerFactoryBuilder builder,
        @Qualifier("monitorDataSource") DataSource monitorDataSource) {
        // Only the perf and core.monitordb entity packages join the "monitordb" unit, while the
        // meta unit scans all of com.veldevel.ocp.
        return builder.dataSource(monitorDataSource).packages("com.veldevel.ocp.perf", "com.veldevel.ocp.core.monitordb")
            .persistenceUnit("monitordb").build();
    }

    // Not primary, so a @Transactional meant for the monitor database must name
    // "monitorTransactionManager"; otherwise it runs under the meta manager.
    @Bean
    public JpaTransactionManager monitorTransactionManager(
        @Qualifier("monitorEntityManagerFactory") EntityManagerFactory monitorEntityManagerFactory) {
        return new JpaTransactionManager(monitorEntityManagerFactory);
    }

    @Bean
    public SqlSessionFactory monitorSqlSessionFactory(@Qualifier("monitorDataSource") DataSource monitorDataSource,
        MybatisProperties properties) throws Exception {
        // Through the shared builder this factory also loads every XML mapper of
        // mybatis.mapper-locations, the same files the meta factory loads.
        return MetaDataSourceConfiguration.buildSqlSessionFactory(monitorDataSource, properties);
    }

    // Reached only by the "monitorJdbcTemplate" name or qualifier; a plain JdbcTemplate injection
    // gets the meta template.
    @Bean
    public JdbcTemplate monitorJdbcTemplate(@Qualifier("monitorDataSource") DataSource monitorDataSource) {
        return new JdbcTemplate(monitorDataSource);
    }
}
