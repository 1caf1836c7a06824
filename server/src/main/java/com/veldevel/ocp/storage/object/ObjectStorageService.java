package com.veldevel.ocp.storage.object;

import com.veldevel.ocp.storage.object.model.ObjectStorageMeta;

import java.io.File;
import java.util.List;
import java.util.Optional;

import org.springframework.web.multipart.MultipartFile;

/**
 * Object storage: files kept per bucket, each with a meta row. Callers use the bean
 * "objectStorageServiceProxy".
 */
public interface ObjectStorageService {

    /** Stores the uploaded file as {@code name} in the bucket, replacing an object of that name. */
    ObjectStorageMeta putRpm(String bucketName, String name, MultipartFile file);

    /** Stores a copy of the file under its own name in the bucket, on behalf of the given user. */
    ObjectStorageMeta putObject(Long creatorId, String bucketName, File file);

    Optional<ObjectStorageMeta> getObjectMetaNonException(String bucketName, String name);

    /** The object's download path on this server, without the server address. */
    String getDownloadUrl(String bucketName, String name);

    /** Removes the object and its meta row; an unknown object is a no-op. */
    void deleteObject(String bucketName, String name);

    void deleteById(Long id);

    void batchDeleteByIds(List<Long> ids);
}
