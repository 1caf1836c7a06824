/*
 * Scans the class path for the SQL scripts, reads each as UTF-8 and fingerprints its content with
 * SHA-256. The result is cached in the loader, so every later loadAll call returns the same
 * AllDataConfig object.
 */
package com.veldevel.ocp.bootstrap.core.config;

import com.veldevel.ocp.bootstrap.db.DataSourceName;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * Loads the data definitions shipped with the program: the SQL files schema/metadb/*.sql for the meta database
 * (under DataSourceName.SPRING) and schema/monitordb/*.sql for the monitor database, each set in file name
 * order, the same files and order Spring's own SQL initialization uses.
 */
public class ConfigLoader {

    /**
     * The classpath* prefix searches every jar and directory on the class path, so matching
     * scripts from several modules are merged into one set.
     */
    static final String META_SCRIPTS = "classpath*:schema/metadb/*.sql";
    static final String MONITOR_SCRIPTS = "classpath*:schema/monitordb/*.sql";

    /**
     * Null until the first successful loadAll; guarded by that method's lock, so concurrent
     * callers load the scripts once.
     */
    private AllDataConfig loaded;

    public synchronized AllDataConfig loadAll() {
        if (loaded == null) {
            AllDataConfig all = new AllDataConfig();
            // SPRING is put first, and AllDataConfig is a LinkedHashMap, so iteration keeps this
            // order.
            all.put(DataSourceName.SPRING.dataSourceName(), load(DataSourceName.SPRING, META_SCRIPTS));
            all.put(DataSourceName.MONITOR.dataSourceName(), load(DataSourceName.MONITOR, MONITOR_SCRIPTS));
            loaded = all;
        }
        return loaded;
    }

    private DataConfig load(DataSourceName dataSourceName, String location) {
        DataConfig config = new DataConfig(dataSourceName.dataSourceName());
        try {
            Resource[] resources = new PathMatchingResourcePatternResolver(ConfigLoader.class.getClassLoader())
                .getResources(location);
            // Sorting by file name fixes the apply order whatever order the resolver finds them
            // in; the comparison is by string, so "10.sql" sorts before "2.sql".
            Arrays.sort(resources, Comparator.comparing(Resource::getFilename));
            for (Resource resource : resources) {
                String content;
                try (InputStream in = resource.getInputStream()) {
                    content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                // The checksum is taken over the decoded text, so any edit to a script gives it a
                // new checksum.
                config.getDefinitions().add(new DataConfig.Definition(DataConfig.Definition.TYPE_SQL_SCRIPT,
                    resource.getFilename(), content, sha256(content)));
            }
        } catch (IOException e) {
            // The exception is thrown before loaded is set, so after a read failure the next
            // loadAll tries again.
            throw new IllegalStateException("load data definitions from " + location + " failed", e);
        }
        return config;
    }

    private static String sha256(String content) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Lower-case hex of the 32-byte digest, 64 characters long.
            return HexFormat.of().formatHex(digest.digest(content.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
