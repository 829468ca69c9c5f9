/*
 * Keeps a database table in step with the files in one data folder by polling it. Each scan lists
 * the folder's regular files, keeps those whose names match the configured pattern, and uploads
 * only the ones whose content changed since the last scan. fileStates records, for each file name,
 * the modification time, size and SHA-256 hex from the last successful sync. It is the only memory
 * between scans, so after a restart every matching file is uploaded once again. When deletion is
 * enabled, tracked names absent from a scan are deleted from the table.
 */
package se.dorraren.mysqlchallangebridge;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;
import java.util.stream.Stream;

final class FileSyncService {
    private final Settings settings;
    private final MysqlClient mysqlClient;
    private final Logger logger;
    /**
     * Keyed by bare file name. An entry is written only after the database accepted the content,
     * or after the hash was found unchanged. A failed upload therefore leaves the old entry in
     * place, and the file is retried on the next scan.
     */
    private final Map<String, FileState> fileStates = new HashMap<>();
    /**
     * Set for the whole of a scan and cleared in the finally block. A call that arrives mid-scan,
     * such as a timer tick during a slow scan, returns at once instead of waiting. This keeps
     * scans from overlapping, and fileStates is only touched from inside a scan.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private boolean missingLogged;

    FileSyncService(Settings settings, MysqlClient mysqlClient, Logger logger) {
        this.settings = settings;
        this.mysqlClient = mysqlClient;
        this.logger = logger;
    }

    void scanAndSync() {
        if (!running.compareAndSet(false, true)) {
            return;
        }
        try {
            Path folder = settings.getDataFolderPath();
            if (!Files.exists(folder)) {
                handleMissingFolder(folder);
                return;
            }
            if (!Files.isDirectory(folder)) {
                logger.warning("Data folder is not a directory: " + folder);
                return;
            }

            // Reset once the folder is found, so if it later disappears the missing-folder warning
            // is logged again, once.
            missingLogged = false;
            Set<String> seenFiles = new HashSet<>();
            // Files.list does not recurse into subfolders and holds an open directory handle until
            // the stream is closed, hence the try-with-resources.
            try (Stream<Path> stream = Files.list(folder)) {
                stream.filter(Files::isRegularFile)
                    .forEach(path -> processFile(path, seenFiles));
            }

            // Runs only after the whole listing has finished, so seenFiles is complete before
            // anything is judged missing.
            if (settings.isDeleteMissing()) {
                removeMissing(seenFiles);
            }
        } catch (IOException e) {
            logger.warning("Failed to scan data folder: " + e.getMessage());
        } finally {
            running.set(false);
        }
    }

    private void processFile(Path path, Set<String> seenFiles) {
        String fileName = path.getFileName().toString();
        if (!settings.getFilePattern().matcher(fileName).matches()) {
            return;
        }
        // Added before the read, so a file that fails to read on this scan still counts as present
        // and is not deleted from the table.
        seenFiles.add(fileName);

        try {
            BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
            long lastModified = attributes.lastModifiedTime().toMillis();
            long size = attributes.size();

            FileState previous = fileStates.get(fileName);
            // Cheap check first: when the modification time and size are both equal, the file is
            // not read at all.
            if (previous != null && previous.lastModified == lastModified && previous.size == size) {
                return;
            }

            byte[] bytes = Files.readAllBytes(path);
            String hash = sha256Hex(bytes);

            // Covers a file touched without a content change, for example its mtime moving from
            // 1000 to 2000 with an equal hash. Only the stored state is refreshed, and nothing is
            // sent to the database.
            if (previous != null && hash.equals(previous.hash)) {
                fileStates.put(fileName, new FileState(lastModified, size, hash));
                return;
            }

            // The bytes are decoded as UTF-8 for the text column, while the hash is taken over the
            // raw bytes before decoding.
            String data = new String(bytes, StandardCharsets.UTF_8);
            mysqlClient.upsertFile(fileName, lastModified, hash, data);
            fileStates.put(fileName, new FileState(lastModified, size, hash));
            if (settings.isLogChanges()) {
                logger.info("Synced file: " + fileName);
            }
        } catch (IOException e) {
            logger.warning("Failed to read file " + fileName + ": " + e.getMessage());
        } catch (SQLException e) {
            logger.warning("Failed to sync file " + fileName + " to MySQL: " + e.getMessage());
        }
    }

    private void removeMissing(Set<String> seenFiles) {
        // Only names tracked in fileStates during this process are candidates; rows for files
        // never seen since start are left alone. A failed delete keeps the entry, so the delete is
        // tried again on the next scan.
        Set<String> toRemove = new HashSet<>(fileStates.keySet());
        toRemove.removeAll(seenFiles);
        for (String fileName : toRemove) {
            try {
                mysqlClient.deleteFile(fileName);
                fileStates.remove(fileName);
                if (settings.isLogChanges()) {
                    logger.info("Deleted missing file from DB: " + fileName);
                }
            } catch (SQLException e) {
                logger.warning("Failed to delete file " + fileName + " from MySQL: " + e.getMessage());
            }
        }
    }

    private void handleMissingFolder(Path folder) {
        if (settings.isCreateFolderIfMissing()) {
            try {
                Files.createDirectories(folder);
            } catch (IOException e) {
                logger.warning("Failed to create data folder: " + e.getMessage());
            }
        }
        // Only the first scan of a missing spell warns. When the folder is created here, this scan
        // still ends, and the next scan lists it.
        if (!missingLogged) {
            logger.warning("Data folder does not exist yet: " + folder);
            missingLogged = true;
        }
    }

    /**
     * Returns the lowercase hex of the SHA-256 digest, two characters per byte, so always 64
     * characters, which matches the CHAR(64) column. For a Byte, %02x prints the unsigned value:
     * -1 gives "ff" and 10 gives "0a".
     */
    private static String sha256Hex(byte[] data) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
        byte[] hash = digest.digest(data);
        StringBuilder builder = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    /**
     * Immutable snapshot of one file as last synced; it is replaced, never updated in place.
     */
    private static final class FileState {
        private final long lastModified;
        private final long size;
        private final String hash;

        private FileState(long lastModified, long size, String hash) {
            this.lastModified = lastModified;
            this.size = size;
            this.hash = hash;
        }
    }
}
