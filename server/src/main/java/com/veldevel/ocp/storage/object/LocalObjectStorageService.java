/*
 * Keeps objects as files under a per-bucket directory, with one meta row each holding size, SHA-1
 * and SHA-256. Every write goes through store, which streams the input into a temporary file
 * beside the target while hashing it, moves that file over the target and then inserts or updates
 * the row. Every file path is built by objectPath, which rejects names that would leave the bucket
 * directory. Reads either trust the row alone (getObjectMetaNonException), register a file that
 * has no row (getObjectMeta), or check only the file (getObjectFile). Deletes remove the row first
 * and then the file.
 */
package com.veldevel.ocp.storage.object;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.storage.BucketType;
import com.veldevel.ocp.core.metadb.repo.storage.ObjectStorageMetaEntity;
import com.veldevel.ocp.core.metadb.repo.storage.StorageObjectMetaRepository;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.storage.object.model.ObjectStorageMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Object storage in the local directory {@code ocp.file.local.dir}: an object is the file
 * {@code <dir>/<bucket>/<name>} plus its row in storage_object_meta. It is the only storage kind, so it
 * is also the "objectStorageServiceProxy" bean callers use.
 */
@Slf4j
@Service("objectStorageServiceProxy")
public class LocalObjectStorageService implements ObjectStorageService {

    /**
     * Treated as a two-part extension, because FilenameUtils.getExtension alone would return only
     * "gz".
     */
    private static final String TARBALL_EXTENSION = "tar.gz";

    @Autowired
    private StorageObjectMetaRepository storageObjectMetaRepository;
    @Autowired
    private PropertyManager propertyManager;
    @Autowired
    private AuthenticationFacade authenticationFacade;

    @Override
    public ObjectStorageMeta putRpm(String bucketName, String name, MultipartFile file) {
        try (InputStream in = file.getInputStream()) {
            return store(bucketName, name, in, authenticationFacade.currentUserId());
        } catch (IOException e) {
            // IOException from reading the upload or from store is rethrown unchecked, because the
            // interface methods declare no checked exceptions.
            throw new UncheckedIOException("store object " + bucketName + "/" + name + " failed", e);
        }
    }

    @Override
    public ObjectStorageMeta putObject(Long creatorId, String bucketName, File file) {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            // The object name is the file's last path element, so files with the same name from
            // different directories overwrite each other.
            return store(bucketName, file.getName(), in, creatorId);
        } catch (IOException e) {
            throw new UncheckedIOException("store object " + bucketName + "/" + file.getName() + " failed", e);
        }
    }

    /**
     * The meta of an object of a bucket. A file put into the bucket's directory from outside gets its
     * meta row here; neither row nor file throws FILE_META_NOT_FOUND.
     */
    public ObjectStorageMeta getObjectMeta(String bucketName, String name) {
        // An existing row wins even if its file has gone; this path never checks the file system.
        Optional<ObjectStorageMetaEntity> entity = storageObjectMetaRepository.findByBucketNameAndName(bucketName,
                name);
        if (entity.isPresent()) {
            return toMeta(entity.get());
        }
        Path path = objectPath(bucketName, name);
        // A directory or a missing path fails here. objectPath may already have thrown
        // FILE_PACKAGE_NAME_INVALID before this check.
        ExceptionUtils.illegalArgs(Files.isRegularFile(path), ErrorCodes.FILE_META_NOT_FOUND, bucketName, name);
        try {
            // The registered row gets the current user as creator and only SHA-256 is computed;
            // SHA-1 stays empty until backfillSha1IfAbsent fills it.
            ObjectStorageMetaEntity created = newEntity(bucketName, name, authenticationFacade.currentUserId());
            created.setTotalSize(Files.size(path));
            created.setSha256(digest(path, "SHA-256"));
            log.info("Register external object, bucket={}, name={}", bucketName, name);
            // saveAndFlush sends the insert immediately rather than at commit.
            return toMeta(storageObjectMetaRepository.saveAndFlush(created));
        } catch (IOException e) {
            throw new UncheckedIOException("read object " + path + " failed", e);
        }
    }

    /** The object's file; NotFoundException (FILE_META_NOT_FOUND) when the bucket holds no such object. */
    public Path getObjectFile(String bucketName, String name) {
        Path path = objectPath(bucketName, name);
        // Only the file is checked, with no row lookup, so a file without a row can still be
        // served.
        if (!Files.isRegularFile(path)) {
            throw new NotFoundException(ErrorCodes.FILE_META_NOT_FOUND, bucketName, name);
        }
        return path;
    }

    @Override
    public Optional<ObjectStorageMeta> getObjectMetaNonException(String bucketName, String name) {
        // An empty bucket or name returns empty without a query. Unlike getObjectMeta, a file that
        // has no row is not registered here.
        if (StringUtils.isEmpty(bucketName) || StringUtils.isEmpty(name)) {
            return Optional.empty();
        }
        return storageObjectMetaRepository.findByBucketNameAndName(bucketName, name).map(this::toMeta);
    }

    @Override
    public String getDownloadUrl(String bucketName, String name) {
        // URLEncoder does form encoding, which turns a space into "+", and a literal "+" in a path
        // would not decode back to a space. For example, "my file.rpm" becomes "my%20file.rpm",
        // and a "/" inside a name becomes "%2F" so it stays one path segment.
        return "/api/v2/objects/" + encode(bucketName) + "/" + encode(name) + "/download";
    }

    @Override
    public void deleteObject(String bucketName, String name) {
        // With a row, both the row and the file go. Without a row, only a file of that name is
        // removed if present, so an unknown name is a no-op.
        storageObjectMetaRepository.findByBucketNameAndName(bucketName, name).ifPresentOrElse(this::delete,
                () -> deleteFile(objectPath(bucketName, name)));
    }

    @Override
    public void deleteById(Long id) {
        // A null id or an id with no row does nothing.
        if (id != null) {
            storageObjectMetaRepository.findById(id).ifPresent(this::delete);
        }
    }

    @Override
    public void batchDeleteByIds(List<Long> ids) {
        // Ids that have no row are skipped without error.
        storageObjectMetaRepository.findAllById(ids).forEach(this::delete);
    }

    /**
     * Computes and stores the SHA-256 of the object's file when the meta has none; the meta passed in
     * gets the value.
     */
    public void backfillSha256IfAbsent(ObjectStorageMeta meta) {
        // A null, empty or whitespace-only value counts as absent. The computed digest is also
        // saved to the row when the row exists.
        if (StringUtils.isBlank(meta.getSha256())) {
            meta.setSha256(backfill(meta, "SHA-256"));
        }
    }

    public void backfillSha1IfAbsent(ObjectStorageMeta meta) {
        if (StringUtils.isBlank(meta.getSha1())) {
            meta.setSha1(backfill(meta, "SHA-1"));
        }
    }

    private String backfill(ObjectStorageMeta meta, String algorithm) {
        // The whole file is read. A missing file surfaces as UncheckedIOException, because
        // NoSuchFileException is an IOException.
        Path path = objectPath(meta.getBucket(), meta.getName());
        String value;
        try {
            value = digest(path, algorithm);
        } catch (IOException e) {
            throw new UncheckedIOException("read object " + path + " failed", e);
        }
        // When no row has this id, nothing is saved, but the digest is still returned and set on
        // the meta passed in.
        storageObjectMetaRepository.findById(meta.getId()).ifPresent(entity -> {
            // Any algorithm other than "SHA-1" goes to the sha256 column; the two callers pass
            // only "SHA-1" and "SHA-256".
            if ("SHA-1".equals(algorithm)) {
                entity.setSha1(value);
            } else {
                entity.setSha256(value);
            }
            storageObjectMetaRepository.save(entity);
        });
        log.info("Backfilled {} of object {}/{}", algorithm, meta.getBucket(), meta.getName());
        return value;
    }

    /**
     * Writes the content to a temporary file beside the target, hashing it on the way, then moves it
     * into place and saves the meta row (the existing row of that name, if any, is updated).
     */
    private ObjectStorageMeta store(String bucketName, String name, InputStream in, Long creatorId)
            throws IOException {
        // The name is validated before any directory or temporary file is created.
        Path target = objectPath(bucketName, name);
        Files.createDirectories(target.getParent());
        // Creating the temporary file in the target's own directory keeps the move on one file
        // system, and the target is replaced only after the content is fully written.
        Path tmp = Files.createTempFile(target.getParent(), ".upload-", ".tmp");
        try {
            MessageDigest sha1 = messageDigest("SHA-1");
            MessageDigest sha256 = messageDigest("SHA-256");
            long size;
            // The nested DigestInputStreams update both digests on every byte read, so one pass
            // yields the size and both hashes.
            try (InputStream digesting = new DigestInputStream(new DigestInputStream(in, sha1), sha256);
                    OutputStream out = Files.newOutputStream(tmp)) {
                // transferTo returns the number of bytes copied, which becomes the stored size.
                size = digesting.transferTo(out);
            }
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            // An existing row is reused, keeping its id and creator; creatorId applies only when a
            // new row is created.
            ObjectStorageMetaEntity entity = storageObjectMetaRepository.findByBucketNameAndName(bucketName, name)
                    .orElseGet(() -> newEntity(bucketName, name, creatorId));
            entity.setTotalSize(size);
            entity.setSha1(HexFormat.of().formatHex(sha1.digest()));
            entity.setSha256(HexFormat.of().formatHex(sha256.digest()));
            return toMeta(storageObjectMetaRepository.saveAndFlush(entity));
        } finally {
            // After a successful move the temporary file no longer exists and this does nothing.
            // On any earlier failure it removes the partial upload before the exception
            // propagates.
            Files.deleteIfExists(tmp);
        }
    }

    private ObjectStorageMetaEntity newEntity(String bucketName, String name, Long creatorId) {
        ObjectStorageMetaEntity entity = new ObjectStorageMetaEntity();
        entity.setBucketName(bucketName);
        // Every row this class creates is typed LOCAL.
        entity.setBucketType(BucketType.LOCAL.getValue());
        entity.setName(name);
        entity.setExtension(extensionOf(name));
        entity.setCreatorId(creatorId);
        return entity;
    }

    /** Deletes the row, then the file; a file that cannot be removed fails the caller's transaction. */
    private void delete(ObjectStorageMetaEntity entity) {
        storageObjectMetaRepository.delete(entity);
        // A file that is already gone is not an error, because deleteFile uses deleteIfExists.
        deleteFile(objectPath(entity.getBucketName(), entity.getName()));
        log.info("Deleted object, bucket={}, name={}, id={}", entity.getBucketName(), entity.getName(),
                entity.getId());
    }

    private static void deleteFile(Path path) {
        try {
            // Fails for reasons other than absence, such as a non-empty directory at that path.
            Files.deleteIfExists(path);
        } catch (IOException e) {
            throw new UncheckedIOException("delete object " + path + " failed", e);
        }
    }

    /** The object's file; the name must stay inside the bucket's directory. */
    private Path objectPath(String bucketName, String name) {
        // Both paths are normalized so the parent comparison is exact. With a bucket directory of
        // /data/pkg, the name "../x.rpm" resolves to /data/x.rpm, whose parent /data is not
        // /data/pkg, so it is rejected; "sub/a.rpm", "." and "" are rejected too, because objects
        // must be direct children of the bucket directory.
        Path bucketDir = Paths.get(propertyManager.getFileLocalDir(), bucketName).normalize();
        Path path = bucketDir.resolve(name).normalize();
        ExceptionUtils.illegalArgs(path.getParent() != null && path.getParent().equals(bucketDir),
                ErrorCodes.FILE_PACKAGE_NAME_INVALID, name);
        return path;
    }

    private static String extensionOf(String name) {
        // For example, "a.tar.gz" gives "tar.gz", "a.rpm" gives "rpm", and "README" gives an empty
        // string.
        return name.endsWith("." + TARBALL_EXTENSION) ? TARBALL_EXTENSION : FilenameUtils.getExtension(name);
    }

    private static String digest(Path path, String algorithm) throws IOException {
        MessageDigest digest = messageDigest(algorithm);
        // The stream is drained into a null output stream, so the file is read once without being
        // held in memory. The hex result is lowercase, matching what store writes.
        try (InputStream in = new DigestInputStream(Files.newInputStream(path), digest)) {
            in.transferTo(OutputStream.nullOutputStream());
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    private static MessageDigest messageDigest(String algorithm) {
        try {
            // Every Java platform is required to provide SHA-1 and SHA-256, so the
            // IllegalStateException is not expected for the algorithms used here.
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private ObjectStorageMeta toMeta(ObjectStorageMetaEntity entity) {
        // sha1 can be null in the result for objects registered by getObjectMeta until they are
        // backfilled.
        return ObjectStorageMeta.builder()
                .id(entity.getId())
                .bucket(entity.getBucketName())
                .bucketType(entity.getBucketType())
                .name(entity.getName())
                .extension(entity.getExtension())
                .totalSize(entity.getTotalSize())
                .sha1(entity.getSha1())
                .sha256(entity.getSha256())
                .createTime(entity.getCreateTime())
                .build();
    }
}
