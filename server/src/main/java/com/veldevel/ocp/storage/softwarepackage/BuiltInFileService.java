/*
 * Declares operations on built-in files: re-uploading them, loading a directory's files by suffix
 * into the database, building host or VPC download URLs, and fetching stored metadata by name.
 */
package com.veldevel.ocp.storage.softwarepackage;

import com.veldevel.ocp.storage.object.model.ObjectStorageMeta;

import java.io.File;

public interface BuiltInFileService {

    void reUploadBuiltInFiles();

    void loadDirectoryFilesIntoDb(File directory, String[] suffixes);

    String getBuiltInFileDownloadUrlInHost(Long hostId, String fileName);

    String getBuiltInFileDownloadUrlInVpc(Long hostId, String relativePath);

    String getBuiltInFileDownloadUrl(String fileName, String fileUrl);

    ObjectStorageMeta getFileByName(String name);
}
