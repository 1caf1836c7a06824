/*
 * Integration tests that run the software package service inside a full Spring Boot context
 * against metadb and the local file store. They assert on returned metadata, error codes, table
 * row counts, files on disk and the upload events recorded during the test. Each test begins with
 * empty package, object, host and host-service tables and with both bucket directories removed.
 * Properties a test changes are written to config_properties and set back to null afterwards.
 * Helpers build multipart uploads or temp files, insert a host, compute hex digests and unwrap an
 * OcpException's error code.
 */
package com.veldevel.ocp.storage.softwarepackage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.common.util.hash.ChecksumAlgorithm;
import com.veldevel.ocp.common.util.hash.ResolvedChecksum;
import com.veldevel.ocp.core.OcpApplication;
import com.veldevel.ocp.core.constant.file.FileType;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.util.rpm.RpmParser;
import com.veldevel.ocp.storage.softwarepackage.event.SoftwarePackageUploadedEvent;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;
import com.veldevel.ocp.storage.softwarepackage.param.CreatePackageRequest;
import com.veldevel.ocp.storage.softwarepackage.param.DeletePackageParam;
import com.veldevel.ocp.storage.softwarepackage.param.QueryPackageParam;
import com.veldevel.ocp.storage.softwarepackage.param.SoftwarePackageFilterMeta;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.event.ApplicationEvents;
import org.springframework.test.context.event.RecordApplicationEvents;

/**
 * Software packages kept in the local object storage (files under ocp.file.local.dir) with their rows in
 * metadb. Signature checks run the system's {@code rpm -K}; the build is the enterprise edition so they apply.
 */
@SpringBootTest(classes = OcpApplication.class, properties = "ocp.edition=ENTERPRISE")
@RecordApplicationEvents
class SoftwarePackageServiceTest {

    private static final String OB_RPM = "oceanbase-4.3.0.0-100000.el7.x86_64.rpm";
    private static final String OB_TARBALL = "oceanbase-4.3.0.0-100000.el7.x86_64.tar.gz";
    private static final String OB_OLD_RPM = "oceanbase-4.2.0.0-100001.el7.aarch64.rpm";
    /**
     * Every property a test may change; resetProperties sets each one to null after every test, so
     * a test's settings do not leak into the next.
     */
    private static final List<String> CHANGED_PROPERTIES = Arrays.asList("ocp.software-package.max-count",
            "ocp.software-package.max-total-size-gib", "ocp.supported.architecture",
            "ocp.software-package.signature.check.enabled", "ocp.software-package.signature.keywords",
            "ocp.software-package.signature.invalid-keywords");

    @Autowired
    private SoftwarePackageServiceImpl service;
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private PropertyService propertyService;
    /**
     * Holds only the events published during the current test method, so counts in each test start
     * from zero.
     */
    @Autowired
    private ApplicationEvents events;

    /**
     * JUnit gives each test a fresh directory; file() writes packages here for the overload of
     * storePackage that takes a File.
     */
    @TempDir
    Path tempDir;

    /**
     * Root of the local object storage; each bucket is a subdirectory of it, such as sys_package
     * for uploads.
     */
    private Path storageDir;

    @BeforeEach
    void setUp() throws Exception {
        // Clears every table the tests write, so row counts and MAX(id) in insertHost only see
        // rows made by the current test.
        jdbcTemplate.update("DELETE FROM compute_software_package_meta");
        jdbcTemplate.update("DELETE FROM storage_object_meta");
        jdbcTemplate.update("DELETE FROM compute_host_service");
        jdbcTemplate.update("DELETE FROM compute_host");
        storageDir = Paths.get(propertyService.getProperty("ocp.file.local.dir"));
        // Removes leftover bucket files so the Files.exists checks cannot be satisfied by an
        // earlier test; ext_bucket is created by the external-object test.
        FileUtils.deleteDirectory(storageDir.resolve("sys_package").toFile());
        FileUtils.deleteDirectory(storageDir.resolve("ext_bucket").toFile());
    }

    @AfterEach
    void resetProperties() {
        CHANGED_PROPERTIES.forEach(key -> setProperty(key, null));
    }

    @Test
    void uploadChecksQuotasNamesAndDuplicates() throws Exception {
        SoftwarePackageMeta meta = service.storePackage(upload(OB_RPM, "rpm-body"));
        assertEquals("oceanbase", meta.getName());
        assertEquals("4.3.0.0", meta.getVersion());
        assertEquals("100000", meta.getBuildNumber());
        assertEquals("el7", meta.getOperatingSystem());
        assertEquals("x86_64", meta.getArchitecture());
        assertEquals(FileType.OB_SERVER_INSTALL_PACKAGE, meta.getType());
        // 8 is the UTF-8 byte length of "rpm-body", so the size comes from the uploaded content.
        assertEquals(8L, meta.getSize());
        assertEquals(sha256("rpm-body"), meta.getSha256());
        assertEquals("http://127.0.0.1:8080/api/v2/objects/sys_package/" + OB_RPM + "/download",
                meta.getDownloadUrl());
        assertTrue(meta.getHasSignature() && meta.getSignatureValid());
        assertTrue(Files.isRegularFile(storageDir.resolve("sys_package").resolve(OB_RPM)));
        // Exactly one event was published, and its source equals the returned metadata.
        assertEquals(List.of(meta), events.stream(SoftwarePackageUploadedEvent.class)
                .map(SoftwarePackageUploadedEvent::getSource).collect(Collectors.toList()));

        // The name already exists, so the upload is refused even though the content differs.
        assertCode(ErrorCodes.FILE_SOFTWARE_EXISTS, () -> service.storePackage(upload(OB_RPM, "again")));
        assertCode(ErrorCodes.FILE_INVALID_EXTENSION, () -> service.storePackage(upload("pkg.zip", "x")));
        // The extension is accepted, but the name lacks the version-build-OS-architecture parts,
        // so parsing fails.
        assertCode(ErrorCodes.FILE_PACKAGE_NAME_INVALID, () -> service.storePackage(upload("oceanbase.rpm", "x")));

        // an unsupported architecture is refused after the file is stored, and the stored object is removed
        String ppc = "oceanbase-4.3.0.0-1.el7.ppc64le.rpm";
        assertCode(ErrorCodes.FILE_ARCHITECTURE_NOT_SUPPORT, () -> service.storePackage(upload(ppc, "old")));
        assertFalse(Files.exists(storageDir.resolve("sys_package").resolve(ppc)));
        // Once ppc64le is supported the same name goes through, and its digest is of "new", which
        // shows the refused "old" file was not kept.
        setProperty("ocp.supported.architecture", "x86_64,ppc64le");
        assertEquals(sha256("new"), service.storePackage(upload(ppc, "new")).getSha256());

        // Two packages are stored at this point (OB_RPM and the ppc64le rpm), so a limit of 2
        // refuses a third.
        setProperty("ocp.software-package.max-count", "2");
        assertCode(ErrorCodes.FILE_SOFTWARE_PACKAGE_COUNT_EXCEED_LIMIT,
                () -> service.storePackage(upload(OB_TARBALL, "x")));
        // The count limit is cleared first so only the size limit can refuse the next upload.
        setProperty("ocp.software-package.max-count", null);
        // A limit of 0 GiB refuses even a one-byte tarball, while -1 is reported as an invalid
        // limit rather than as exceeded.
        setProperty("ocp.software-package.max-total-size-gib", "0");
        assertCode(ErrorCodes.FILE_SOFTWARE_PACKAGE_TOTAL_SIZE_EXCEED_LIMIT,
                () -> service.storePackage(upload(OB_TARBALL, "x")));
        setProperty("ocp.software-package.max-total-size-gib", "-1");
        assertCode(ErrorCodes.FILE_SOFTWARE_PACKAGE_TOTAL_SIZE_LIMIT_INVALID,
                () -> service.storePackage(upload(OB_TARBALL, "x")));
        // None of the refused uploads left a row behind.
        assertEquals(2, count("compute_software_package_meta"));
    }

    @Test
    void uploadChecksSignaturesOfNewServerPackages() throws Exception {
        setProperty("ocp.software-package.signature.check.enabled", "true");
        // rpm -K prints the file's path; the keywords make that output "signed" and then "invalid"
        setProperty("ocp.software-package.signature.keywords", "oceanbase-4.3");
        setProperty("ocp.software-package.signature.invalid-keywords", "NOT OK");
        SoftwarePackageMeta signed = service.storePackage(upload(OB_RPM, "rpm-body"));
        assertTrue(signed.getHasSignature() && signed.getSignatureValid());

        // This invalid keyword occurs in the next file's name, so that upload's check output is
        // judged invalid.
        setProperty("ocp.software-package.signature.invalid-keywords", "el7.x86_64.rpm");
        assertCode(ErrorCodes.FILE_PACKAGE_SIGNATURE_INVALID,
                () -> service.storePackage(upload("oceanbase-4.3.0.0-2.el7.x86_64.rpm", "bad")));
        // The refused upload left no package row, no object row and no file.
        assertEquals(1, count("compute_software_package_meta"));
        assertEquals(1, count("storage_object_meta"));
        assertFalse(Files.exists(storageDir.resolve("sys_package/oceanbase-4.3.0.0-2.el7.x86_64.rpm")));
        // older server packages and other software are not checked
        assertTrue(service.storePackage(upload("oceanbase-4.2.0.0-3.el7.x86_64.rpm", "old")).getSignatureValid());
        // Only the two accepted uploads published events; the refused one published none.
        assertEquals(2, events.stream(SoftwarePackageUploadedEvent.class).count());
    }

    @Test
    void builtInPackagesAndQueries() throws Exception {
        for (String name : List.of(OB_RPM, OB_TARBALL, OB_OLD_RPM)) {
            service.storePackage(file(name, name));
        }
        assertEquals(3, events.stream(SoftwarePackageUploadedEvent.class).count());

        QueryPackageParam all = new QueryPackageParam();
        List<String> byNameDesc = service.listPackages(all, PageRequest.of(0, 10, Sort.by(Sort.Direction.DESC,
                "fileName"))).map(SoftwarePackageMeta::getFileName).getContent();
        // Descending by file name: "tar.gz" sorts after "rpm" at the first differing character,
        // and "4.2" sorts before "4.3", so the old aarch64 rpm comes last.
        assertEquals(List.of(OB_TARBALL, OB_RPM, OB_OLD_RPM), byNameDesc);
        QueryPackageParam filtered = QueryPackageParam.builder().architectureList(List.of("aarch64"))
                .keyword("4.2.0").build();
        assertEquals(List.of(OB_OLD_RPM), service.listPackages(filtered, PageRequest.of(0, 10))
                .map(SoftwarePackageMeta::getFileName).getContent());
        assertTrue(service.listPackages(QueryPackageParam.builder().keyword("nothing").build(), PageRequest.of(0, 10))
                .isEmpty());

        SoftwarePackageFilterMeta filterMetas = service.getFilterMetas();
        assertEquals(Set.of("4.3.0.0", "4.2.0.0"), filterMetas.getVersions());
        assertEquals(Set.of("x86_64", "aarch64"), filterMetas.getArchitectures());
        assertEquals(Set.of("el7"), filterMetas.getOperatingSystems());

        assertEquals(3, service.listPackageMetas(FileType.OB_SERVER_INSTALL_PACKAGE).size());
        // A null type returns packages of all types, here the same three.
        assertEquals(3, service.listPackageMetas(null).size());
        // The overload with an architecture narrows to the single aarch64 package.
        assertEquals(1, service.listPackageMetas(FileType.OB_SERVER_INSTALL_PACKAGE, "aarch64").size());
        assertTrue(service.listPackageMetas(FileType.OBPROXY_INSTALL_PACKAGE).isEmpty());

        SoftwarePackageMeta rpm = service.nullSafeGetPackageByName(OB_RPM);
        assertEquals(OB_RPM, service.getPackageById(rpm.getId()).getFileName());
        // Both the id and the name lookups throw FILE_META_NOT_FOUND for a missing package, while
        // getPackageByFileName returns an empty Optional instead.
        assertCode(ErrorCodes.FILE_META_NOT_FOUND, () -> service.getPackageById(-1));
        assertCode(ErrorCodes.FILE_META_NOT_FOUND, () -> service.nullSafeGetPackageByName("none.rpm"));
        assertEquals(rpm.getId(), service.getPackageByFileName(OB_RPM).get().getId());
        assertTrue(service.getPackageByFileName("none.rpm").isEmpty());
        assertTrue(service.isPackageExist(OB_RPM));

        // same version and build: the tarball wins
        assertEquals(OB_TARBALL, service.getPackageAndPriority("oceanbase", "4.3.0.0", "100000", "x86_64").get()
                .getFileName());
        assertTrue(service.getPackage("oceanbase", "4.3.0.0", "100000", "x86_64").isPresent());
        assertEquals(2, service.listPackage(FileType.OB_SERVER_INSTALL_PACKAGE, "oceanbase", "4.3.0.0", "100000")
                .size());
        assertEquals(2, service.listByNameAndVersionAndArchitecture("oceanbase", "4.3.0.0", "x86_64").size());
        // A parsed package with the same name, version, OS and architecture but build 100009 finds
        // the stored build 100001; with build 200001 nothing is found.
        assertEquals(OB_OLD_RPM, service.findPackageForStandaloneToDistributedTransition(
                RpmParser.parseOptional("oceanbase-4.2.0.0-100009.el7.aarch64.rpm").get()).get().getFileName());
        assertTrue(service.findPackageForStandaloneToDistributedTransition(
                RpmParser.parseOptional("oceanbase-4.2.0.0-200001.el7.aarch64.rpm").get()).isEmpty());

        SoftwarePackageMeta latest = service.validateAndGetLatestPackage("oceanbase");
        assertEquals(OB_TARBALL, latest.getFileName());
        assertCode(ErrorCodes.FILE_PACKAGE_NOT_EXIST, () -> service.validateAndGetLatestPackage("obproxy"));
    }

    @Test
    void externalObjectsAndDeletesRefusedWhileInstalled() throws Exception {
        Path ext = storageDir.resolve("ext_bucket");
        Files.createDirectories(ext);
        String proxyRpm = "obproxy-4.2.3.0-20240101.el7.x86_64.rpm";
        // The file is written straight into the bucket directory, and createPackage reads it from
        // there to type it and compute its digest.
        Files.writeString(ext.resolve(proxyRpm), "proxy");
        CreatePackageRequest request = new CreatePackageRequest();
        request.setBucketName("ext_bucket");
        request.setFileName(proxyRpm);
        SoftwarePackageMeta proxy = service.createPackage(request);
        assertEquals(FileType.OBPROXY_INSTALL_PACKAGE, proxy.getType());
        assertEquals(sha256("proxy"), proxy.getSha256());
        assertTrue(proxy.getDownloadUrl().endsWith("/api/v2/objects/ext_bucket/" + proxyRpm + "/download"));
        // Registering an existing object publishes the same upload event as an upload does.
        assertEquals(1, events.stream(SoftwarePackageUploadedEvent.class).count());
        request.setFileName("obproxy-9.9.9.9-1.el7.x86_64.rpm");
        // No such file exists in the bucket, so registration fails.
        assertCode(ErrorCodes.FILE_META_NOT_FOUND, () -> service.createPackage(request));

        SoftwarePackageMeta ob = service.storePackage(upload(OB_RPM, "ob"));
        // The host service row ties cluster c1 on this host to the uploaded server package, which
        // marks that package as in use.
        long hostId = insertHost("INSTALLING");
        jdbcTemplate.update("INSERT INTO compute_host_service (host_id, type, name, version, software_package_id) "
                + "VALUES (?, 'OB_CLUSTER', 'c1', '4.3.0.0', ?)", hostId, ob.getId());

        SoftwarePackageMeta listed = service.listPackages(QueryPackageParam.builder().withInstallationData(true)
                .fileTypeList(List.of(FileType.OB_SERVER_INSTALL_PACKAGE)).build(), PageRequest.of(0, 10))
                .getContent().get(0);
        // Installation data carries the host's inner IP from insertHost, and the in-use package is
        // not deletable.
        assertEquals("127.0.0.2", listed.getInstallationDataList().get(0).getInnerIpAddress());
        assertFalse(listed.getDeletable());

        assertCode(ErrorCodes.FILE_PACKAGE_USING, () -> service.deletePackageById(ob.getId()));
        DeletePackageParam both = new DeletePackageParam();
        both.setPackageIds(List.of(ob.getId(), proxy.getId()));
        // The batch holds one used and one unused package; it is refused as a whole and neither
        // row is removed.
        assertCode(ErrorCodes.FILE_PACKAGE_USING, () -> service.batchDeletePackages(both));
        assertEquals(2, count("compute_software_package_meta"));

        jdbcTemplate.update("DELETE FROM compute_host_service");
        service.deletePackageById(ob.getId());
        assertFalse(Files.exists(storageDir.resolve("sys_package").resolve(OB_RPM)));
        // Deleting an id that is already gone does not throw, and the batch then removes the
        // remaining proxy package despite the missing id.
        service.deletePackageById(ob.getId());
        service.batchDeletePackages(both);
        assertEquals(0, count("compute_software_package_meta"));
        assertEquals(0, count("storage_object_meta"));
        // Deleting the registered package also removes its file from the external bucket.
        assertFalse(Files.exists(ext.resolve(proxyRpm)));
    }

    @Test
    void agentPackageAndHostDownloadUrl() throws Exception {
        String configured = "ocp-agent-ce-4.3.0-20240101000000.el7.x86_64.rpm";
        String newer = "ocp-agent-ce-4.3.0-20240301000000.el7.x86_64.tar.gz";
        service.storePackage(file(configured, "a"));
        service.storePackage(file(newer, "b"));

        // With false the older rpm is returned, with true the newer tarball.
        assertEquals(configured, service.findMatchingOcpAgentRpm("x86_64", false).getFileName());
        assertEquals(newer, service.findMatchingOcpAgentRpm("x86_64", true).getFileName());
        assertEquals(configured, service.getTryInstallRpmFromSystemUpgrade(1L, "x86_64").getFileName());
        assertCode(ErrorCodes.FILE_PACKAGE_NOT_EXIST, () -> service.findMatchingOcpAgentRpm("aarch64", false));
        // No agent package is stored for aarch64, so both lookups throw FILE_PACKAGE_NOT_EXIST.
        assertCode(ErrorCodes.FILE_PACKAGE_NOT_EXIST, () -> service.getTryInstallRpmFromSystemUpgrade(1L, "aarch64"));

        long hostId = insertHost("ONLINE");
        SoftwarePackageMeta agent = service.nullSafeGetPackageByName(configured);
        // For an ONLINE host the download URL is the same as the package's own storage URL.
        assertEquals("http://127.0.0.1:8080/api/v2/objects/sys_package/" + configured + "/download",
                service.getPackageDownloadUrl(hostId, agent));
    }

    @Test
    void checksumsAreBackfilledAndResolved() throws Exception {
        SoftwarePackageMeta meta = service.storePackage(upload(OB_RPM, "body"));
        // Nulls both digests in the object table; the reread package shows sha256 as null, so the
        // package's checksums come from that table.
        jdbcTemplate.update("UPDATE storage_object_meta SET sha1 = NULL, sha256 = NULL");
        SoftwarePackageMeta bare = service.getPackageById(meta.getId());
        assertNull(bare.getSha256());
        assertCode(ErrorCodes.FILE_PACKAGE_CHECKSUM_MISSING, () -> PackageChecksumResolver.resolve(bare));

        // After only sha1 is filled, resolve falls back to SHA1; once sha256 is also filled
        // resolve returns SHA256, while resolvePreferSha1 still returns SHA1.
        service.ensureSha1(bare);
        assertEquals(new ResolvedChecksum(ChecksumAlgorithm.SHA1, sha1("body")), PackageChecksumResolver.resolve(bare));
        service.ensureSha256(bare);
        assertEquals(new ResolvedChecksum(ChecksumAlgorithm.SHA256, sha256("body")),
                PackageChecksumResolver.resolve(bare));
        assertEquals(ChecksumAlgorithm.SHA1, PackageChecksumResolver.resolvePreferSha1(bare).getAlgorithm());
        // Rereading from the database shows both ensure calls persisted their digests, not just
        // set them on the object in memory.
        SoftwarePackageMeta reread = service.getPackageById(meta.getId());
        assertEquals(sha1("body"), reread.getSha1());
        assertEquals(sha256("body"), reread.getSha256());
        assertNotNull(PackageChecksumResolver.resolvePreferSha1(reread));
    }

    /**
     * Builds a multipart part named "file" with the given original file name; its size is the
     * UTF-8 byte count of the content.
     */
    private MockMultipartFile upload(String name, String content) {
        return new MockMultipartFile("file", name, "application/octet-stream",
                content.getBytes(StandardCharsets.UTF_8));
    }

    private File file(String name, String content) throws Exception {
        Path path = tempDir.resolve(name);
        Files.writeString(path, content);
        return path.toFile();
    }

    private long insertHost(String status) {
        jdbcTemplate.update("INSERT INTO compute_host (name, inner_ip_address, status, architecture) "
                + "VALUES ('h1', '127.0.0.2', ?, 'x86_64')", status);
        return jdbcTemplate.queryForObject("SELECT MAX(id) FROM compute_host", Long.class);
    }

    /**
     * Changes only an existing row, and a null value is stored as SQL NULL; the refresh makes the
     * service read the new value at once.
     */
    private void setProperty(String key, String value) {
        jdbcTemplate.update("UPDATE config_properties SET value = ? WHERE name = ?", value, key);
        propertyService.refresh();
    }

    /**
     * The table name is concatenated into the SQL, so it must be one of the fixed names the tests
     * pass.
     */
    private int count(String table) {
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM " + table, Integer.class);
    }

    private static void assertCode(ErrorCodes code, Executable executable) {
        // Fails unless an OcpException is thrown, then compares that exception's error code.
        assertEquals(code, assertThrows(OcpException.class, executable).getErrorCode());
    }

    private static String sha256(String content) throws Exception {
        return digest("SHA-256", content);
    }

    private static String sha1(String content) throws Exception {
        return digest("SHA-1", content);
    }

    /**
     * HexFormat.of() gives lowercase hex with no separators, matching the form of the stored
     * digests in the assertions.
     */
    private static String digest(String algorithm, String content) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm)
                .digest(content.getBytes(StandardCharsets.UTF_8)));
    }
}
