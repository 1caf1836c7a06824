/*
 * Streams a stored object's file back as an octet-stream attachment. Bucket and name from the path
 * go to LocalObjectStorageService.getObjectFile, which keeps the name inside the bucket directory
 * and requires a regular file. The file is then wrapped in a FileSystemResource that Spring writes
 * as the body. The meta row is never read on this path.
 */
package com.veldevel.ocp.storage.object.controller;

import com.veldevel.ocp.storage.object.LocalObjectStorageService;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Serves the download path of stored objects ({@link LocalObjectStorageService#getDownloadUrl}), which hosts are
 * told to fetch packages from.
 */
@RestController
@RequestMapping("/api/v2/objects")
public class ObjectStorageController {

    /**
     * The concrete class is injected because getObjectFile is not part of ObjectStorageService.
     */
    @Autowired
    private LocalObjectStorageService objectStorageService;

    @GetMapping("/{bucket}/{name}/download")
    public ResponseEntity<Resource> download(@PathVariable("bucket") String bucket, @PathVariable("name") String name) {
        // A name that leaves the bucket directory, or a missing file, throws here before any
        // response is built.
        Path file = objectStorageService.getObjectFile(bucket, name);
        // The attachment's filename is the path segment as Spring decoded it; for example, "%20"
        // comes back as a space.
        return ResponseEntity.ok().contentType(MediaType.APPLICATION_OCTET_STREAM)
                .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment().filename(name).build().toString())
                .body(new FileSystemResource(file));
    }
}
