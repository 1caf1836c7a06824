/*
 * Listens for software package uploads. For an uploaded .rpm, it collects the payload paths that
 * active handlers request and streams the package through rpm2cpio into a temporary directory,
 * keeping only those regular files. It then passes one shared path-to-file map to every active
 * handler. The temporary directory is deleted after the handlers return, or after extraction
 * fails.
 */
package com.veldevel.ocp.service.event;

import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.storage.softwarepackage.event.SoftwarePackageUploadedEvent;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry;
import org.apache.commons.compress.archivers.cpio.CpioArchiveInputStream;
import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * When an rpm is uploaded, hands the files that interested handlers ask for, extracted from the
 * rpm's payload, to those handlers (in their @Order). The payload is read with the system's
 * rpm2cpio. A handler that fails does not stop the others.
 */
@Slf4j
@Component
public class RpmExtractListener {

    /**
     * Empty by default, so with no handler beans every upload returns before anything is
     * extracted.
     */
    @Autowired(required = false)
    private List<RpmContentHandler> handlers = List.of();

    @Autowired
    private PropertyManager propertyManager;

    public interface RpmContentHandler {

        boolean isActive(String rpmName);

        /**
         * Paths as they appear in the rpm payload, e.g. "./home/x/file.json".
         */
        List<String> getExtractFiles(String rpmName);

        /**
         * Map from each requested path to its extracted file; paths the rpm lacks are absent.
         */
        void handleExtractedFiles(String rpmName, Map<String, File> extractedFileMap) throws IOException;
    }

    @EventListener
    public void onPackageUploaded(SoftwarePackageUploadedEvent event) {
        if (!(event.getSource() instanceof SoftwarePackageMeta)) {
            return;
        }
        SoftwarePackageMeta meta = (SoftwarePackageMeta) event.getSource();
        // The stored file name is preferred over the package name, and the chosen name must end in
        // .rpm; for example, foo.tar.gz is ignored.
        String rpmName = meta.getFileName() != null ? meta.getFileName() : meta.getName();
        if (rpmName == null || !rpmName.endsWith(".rpm")) {
            return;
        }
        // isActive is asked once per upload; only handlers answering true are asked for paths and
        // later given the files.
        List<RpmContentHandler> active = handlers.stream().filter(h -> h.isActive(rpmName)).toList();
        if (active.isEmpty()) {
            return;
        }
        // The insertion-ordered set merges requests, so a path wanted by two handlers is extracted
        // once and both see the same file.
        Set<String> wanted = new LinkedHashSet<>();
        active.forEach(h -> wanted.addAll(h.getExtractFiles(rpmName)));
        // The package is read from the local file directory, inside the system package bucket
        // folder, under the rpm's name.
        Path rpmFile = Paths.get(propertyManager.getFileLocalDir(), propertyManager.getSysPackageBucket(), rpmName);
        Path workDir = null;
        try {
            // Created inside the try so the finally block can delete it on any outcome; the null
            // check covers a failure to create it.
            workDir = Files.createTempDirectory("rpm-extract-");
            Map<String, File> extracted = extract(rpmFile, wanted, workDir);
            for (RpmContentHandler handler : active) {
                try {
                    handler.handleExtractedFiles(rpmName, extracted);
                } catch (Exception e) {
                    log.warn("Rpm content handler {} failed on {}", handler.getClass().getSimpleName(), rpmName, e);
                }
            }
        } catch (IOException e) {
            // An IOException from creating the directory or from extraction means no handler is
            // called for this upload.
            log.warn("Extract files {} from rpm {} failed", wanted, rpmFile, e);
        } finally {
            if (workDir != null) {
                FileUtils.deleteQuietly(workDir.toFile());
            }
        }
    }

    static Map<String, File> extract(Path rpmFile, Set<String> wanted, Path workDir) throws IOException {
        Map<String, File> result = new HashMap<>();
        // rpm2cpio's stderr is discarded so an unread error pipe cannot stall the child; its
        // stdout is the cpio archive read below.
        Process process = new ProcessBuilder("rpm2cpio", rpmFile.toString())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (InputStream in = process.getInputStream(); CpioArchiveInputStream cpio = new CpioArchiveInputStream(in)) {
            CpioArchiveEntry entry;
            int index = 0;
            while ((entry = cpio.getNextEntry()) != null) {
                String name = entry.getName();
                // Names are normalized to the ./ form the handlers request, so an archive entry
                // usr/a.json matches a requested ./usr/a.json.
                String key = name.startsWith("./") ? name : "./" + name;
                if (entry.isRegularFile() && wanted.contains(key)) {
                    // A running index prefixes each output name, for example 0-a.json and then
                    // 1-a.json, so equal base names from different directories don't overwrite
                    // each other.
                    File target = workDir.resolve(index++ + "-" + Paths.get(key).getFileName()).toFile();
                    try (OutputStream out = Files.newOutputStream(target.toPath())) {
                        // Copies only the current entry's bytes, because the cpio stream stops
                        // each read at the entry boundary.
                        cpio.transferTo(out);
                    }
                    result.put(key, target);
                }
            }
            // Drains the rest of rpm2cpio's output so it can finish writing and exit before
            // waitFor is called.
            in.transferTo(OutputStream.nullOutputStream());
        } finally {
            try {
                // Waits for rpm2cpio to exit even after a read error; an interrupt is restored as
                // the thread's flag instead of being thrown.
                process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return result;
    }
}
