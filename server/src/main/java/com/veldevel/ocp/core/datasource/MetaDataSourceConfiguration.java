/*
 * Wires the meta database beans so that each one reaches the same Hikari pool: the entity manager
 * factory, the MyBatis session factory and the JdbcTemplate all take it by the "dataSource"
 * qualifier, and the transaction manager takes the entity manager factory. Every bean here is
 * @Primary, so any unqualified injection of these types resolves to the meta database even though
 * the monitor configuration declares beans of the same types. The two filter constants and
 * buildSqlSessionFactory are shared with MonitorDataSourceConfiguration, which scans the
 * complementary packages.
 */
package com.veldevel.ocp.core.datasource;

import com.zaxxer.hikari.HikariDataSource;

import jakarta.persistence.EntityManagerFactory;

import javax.sql.DataSource;

import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.annotation.MapperScan;
import org.mybatis.spring.boot.autoconfigure.MybatisProperties;
import org.mybatis.spring.boot.autoconfigure.SpringBootVFS;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.orm.jpa.EntityManagerFactoryBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Primary;
import org.springframework.core.io.Resource;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.data.repository.Repository;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;

/**
 * The meta database, the primary data source of every part: spring.datasource.* (OcpApplication.main sets them
 * from the bootstrap's JDBC_URL/JDBC_USERNAME/JDBC_PASSWORD), JPA over the entities of all packages with the
 * repositories outside "monitordb" packages, MyBatis mappers of "dao" packages outside "monitordb" packages, and
 * {@code metaJdbcTemplate} (also the plain {@code jdbcTemplate}). The monitor database is wired in
 * MonitorDataSourceConfiguration.
 */
@Configuration(proxyBeanMethods = false)
@EnableJpaRepositories(basePackages = "com.veldevel.ocp",
    excludeFilters = @ComponentScan.Filter(type = FilterType.REGEX, pattern = MetaDataSourceConfiguration.MONITOR_PACKAGES),
    entityManagerFactoryRef = "entityManagerFactory", transactionManagerRef = "transactionManager")
@MapperScan(basePackages = "com.veldevel.ocp.**.dao", sqlSessionFactoryRef = "sqlSessionFactory",
    excludeFilters = {
        @ComponentScan.Filter(type = FilterType.REGEX, pattern = MetaDataSourceConfiguration.MONITOR_PACKAGES),
        @ComponentScan.Filter(type = FilterType.REGEX, pattern = MetaDataSourceConfiguration.NOT_MAPPERS),
        @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, classes = Repository.class)})
public class MetaDataSourceConfiguration {

    /** Classes of these packages belong to the monitor database. */
    static final String MONITOR_PACKAGES = ".*\\.monitordb\\..*";

    /** Interfaces of "dao" packages that are services implemented by classes, not MyBatis mappers. */
    static final String NOT_MAPPERS = ".*Manager";

    // @Primary lets an unqualified DataSource injection pick this pool over monitorDataSource; the
    // @ConfigurationProperties binding applies spring.datasource.hikari.* pool settings onto the
    // built object.
    @Primary
    @Bean
    @ConfigurationProperties("spring.datasource.hikari")
    public HikariDataSource dataSource(DataSourceProperties properties) {
        // The builder takes url, username, password and driver from spring.datasource.*, and
        // type() makes the result a HikariDataSource so the hikari.* binding above has a target.
        return properties.initializeDataSourceBuilder().type(HikariDataSource.class).build();
    }

    @Primary
    @Bean
    public LocalContainerEntityManagerFactoryBean entityManagerFactory(EntityManagerFactoryBuilder builder,
        @Qualifier("dataSource") DataSource dataSource) {
        // The persistence unit name "metadb" keeps this unit apart from the "monitordb" unit built
        // over the same builder.
        return builder.dataSource(dataSource).packages("com.veldevel.ocp").persistenceUnit("metadb").build();
    }

    @Primary
    @Bean
    public JpaTransactionManager transactionManager(
        @Qualifier("entityManagerFactory") EntityManagerFactory entityManagerFactory) {
        // As the primary transaction manager, this is the one that @Transactional uses when it
        // names no manager.
        return new JpaTransactionManager(entityManagerFactory);
    }

    @Primary
    @Bean
    public SqlSessionFactory sqlSessionFactory(@Qualifier("dataSource") DataSource dataSource,
        MybatisProperties properties) throws Exception {
        // The shared builder gives this factory the same mybatis.* settings as the monitor
        // factory.
        return buildSqlSessionFactory(dataSource, properties);
    }

    // Both names resolve to this one template, so code asking for either "metaJdbcTemplate" or
    // "jdbcTemplate" gets the meta database.
    @Primary
    @Bean(name = {"metaJdbcTemplate", "jdbcTemplate"})
    public JdbcTemplate metaJdbcTemplate(@Qualifier("dataSource") DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }

    /**
     * A session factory with the mybatis.* settings; it loads every XML mapper of mybatis.mapper-locations.
     */
    static SqlSessionFactory buildSqlSessionFactory(DataSource dataSource, MybatisProperties properties)
        throws Exception {
        // Each call builds its own MyBatis Configuration and applies the mybatis.configuration
        // settings onto it, so the meta and monitor factories do not share one Configuration
        // object.
        SqlSessionFactoryBean factory = new SqlSessionFactoryBean();
        factory.setDataSource(dataSource);
        // SpringBootVFS lets MyBatis find mapper resources inside a Spring Boot executable jar.
        factory.setVfs(SpringBootVFS.class);
        org.apache.ibatis.session.Configuration configuration = new org.apache.ibatis.session.Configuration();
        // Null when no mybatis.configuration.* keys are set; the new Configuration then keeps
        // MyBatis defaults.
        if (properties.getConfiguration() != null) {
            properties.getConfiguration().applyTo(configuration);
        }
        factory.setConfiguration(configuration);
        // An empty array, when mybatis.mapper-locations is unset or matches nothing, leaves the
        // factory without XML mapper files.
        Resource[] mapperLocations = properties.resolveMapperLocations();
        if (mapperLocations.length > 0) {
            factory.setMapperLocations(mapperLocations);
        }
        // getObject builds the factory on the spot, since the bean is returned as a
        // SqlSessionFactory and not registered as a FactoryBean.
        return factory.getObject();
    }
}
