/*
 * Keeps fetched metadata and image bytes in two folders under the game directory, each file named
 * by the SHA-256 hex of its URL, so every URL maps to one fixed name that is safe on the
 * filesystem. Reads and writes do nothing while diskCacheEnabled is off. Metadata reads also
 * report whether the file is younger than the caller's maximum age. Each successful write asks for
 * a prune, which deletes the oldest files across both folders until their total fits
 * diskCacheLimitMb.
 */
package com.raldanix.twitchchat.cache;

import com.raldanix.twitchchat.config.ConfigManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Provider metadata and image bytes on disk, one file per URL. Reads that fail find nothing and
 * writes that fail are dropped; pruning, clearing and sizing run on the I/O executor.
 */
@Environment(EnvType.CLIENT)
public final class DiskCache {
    private final Path metadata;
    private final Path images;
    private final Executor executor;
    /**
     * True from the moment a prune is queued until that task starts, so a burst of writes queues
     * at most one waiting prune.
     */
    private final AtomicBoolean prunePending = new AtomicBoolean();

    public DiskCache(Executor ioExecutor) {
        Path root = FabricLoader.getInstance().getGameDir().resolve("twitch-chat-bridge-cache");
        this.metadata = root.resolve("metadata");
        this.images = root.resolve("images");
        this.executor = ioExecutor;
    }

    /**
     * Age comes from the file's modification time, so each rewrite restarts it. A stale entry is
     * still returned, marked not fresh: written 10 minutes ago and read with maxAge 5 minutes, it
     * gives fresh false.
     */
    public Optional<MetadataEntry> readMetadata(String url, Duration maxAge) {
        if (!ConfigManager.get().diskCacheEnabled) return Optional.empty();
        Path file = file(metadata, url);
        try {
            long age = System.currentTimeMillis() - Files.getLastModifiedTime(file).toMillis();
            return Optional.of(new MetadataEntry(Files.readAllBytes(file), age < maxAge.toMillis()));
        } catch (IOException ignored) {
            return Optional.empty();
        }
    }

    public void writeMetadata(String url, byte[] bytes) {
        write(metadata, url, bytes);
    }

    /**
     * Images carry no age, so a stored image is returned however old it is.
     */
    public Optional<byte[]> readImage(String url) {
        if (!ConfigManager.get().diskCacheEnabled) return Optional.empty();
        try {
            return Optional.of(Files.readAllBytes(file(images, url)));
        } catch (IOException ignored) {
            return Optional.empty();
        }
    }

    public void writeImage(String url, byte[] bytes) {
        write(images, url, bytes);
    }

    /**
     * Runs even while the cache is disabled. A missing file is not an error.
     */
    public void removeImage(String url) {
        try {
            Files.deleteIfExists(file(images, url));
        } catch (IOException ignored) {
        }
    }

    public void requestPrune() {
        if (!prunePending.compareAndSet(false, true)) return;
        executor.execute(() -> {
            // Reset before pruning rather than after, so a write that lands during this prune
            // queues another pass instead of being lost.
            prunePending.set(false);
            try {
                // entries() can throw UncheckedIOException. Swallowing it keeps the error off the
                // executor, and the flag is already reset for the next request.
                prune();
            } catch (RuntimeException ignored) {
            }
        });
    }

    /**
     * Unlike reads and writes, clear and sizeBytes ignore diskCacheEnabled. A listing or delete
     * error fails the returned future with UncheckedIOException, and files deleted before it stay
     * deleted.
     */
    public CompletableFuture<Void> clear() {
        return CompletableFuture.runAsync(() -> {
            for (Entry entry : entries()) {
                try {
                    Files.deleteIfExists(entry.file());
                } catch (IOException exception) {
                    throw new UncheckedIOException(exception);
                }
            }
        }, executor);
    }

    public CompletableFuture<Long> sizeBytes() {
        return CompletableFuture.supplyAsync(() -> entries().stream().mapToLong(Entry::size).sum(), executor);
    }

    private void write(Path folder, String url, byte[] bytes) {
        if (!ConfigManager.get().diskCacheEnabled) return;
        try {
            Files.createDirectories(folder);
            // Written aside first so that a reader never sees half a file
            Path temporary = Files.createTempFile(folder, "write", ".tmp");
            try {
                Files.write(temporary, bytes);
                // REPLACE_EXISTING overwrites an older entry for the same URL. If the filesystem
                // cannot move atomically, the IOException drops the write.
                Files.move(temporary, file(folder, url), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } finally {
                // After a successful move the temporary file no longer exists, so this only
                // removes what a failed write left behind.
                Files.deleteIfExists(temporary);
            }
        } catch (IOException ignored) {
            return;
        }
        // Reached only after the file was moved into place.
        requestPrune();
    }

    private void prune() {
        // Multiplied as long: 100 MB becomes 104,857,600 bytes.
        long limit = ConfigManager.get().diskCacheLimitMb * 1024L * 1024L;
        List<Entry> entries = entries();
        long total = entries.stream().mapToLong(Entry::size).sum();
        entries.sort(Comparator.comparingLong(Entry::modified));
        for (Entry entry : entries) {
            // Checked before each deletion, so a cache already within the limit loses nothing.
            // Example with limit 10 and files of 3, 5 and 6 bytes, oldest first: total 14, delete
            // 3 to reach 11, delete 5 to reach 6, stop. A file that fails to delete keeps its size
            // in the total.
            if (total <= limit) return;
            try {
                Files.deleteIfExists(entry.file());
                total -= entry.size();
            } catch (IOException ignored) {
            }
        }
    }

    private List<Entry> entries() {
        List<Entry> entries = new ArrayList<>();
        for (Path folder : List.of(metadata, images)) {
            if (!Files.isDirectory(folder)) continue;
            // Lists only the top level of each folder, and .tmp files of writes in progress are
            // counted too.
            try (Stream<Path> files = Files.list(folder)) {
                for (Path file : files.toList()) {
                    try {
                        BasicFileAttributes attributes = Files.readAttributes(file, BasicFileAttributes.class);
                        entries.add(new Entry(file, attributes.size(), attributes.lastModifiedTime().toMillis()));
                    } catch (IOException ignored) {
                        // Removed in the meantime
                    }
                }
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return entries;
    }

    private static Path file(Path folder, String url) {
        try {
            // The 64-character hex name keeps slashes, query strings and length of the URL out of
            // the path.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
            return folder.resolve(HexFormat.of().formatHex(hash));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    @Environment(EnvType.CLIENT)
    public record MetadataEntry(byte[] bytes, boolean fresh) {
    }

    @Environment(EnvType.CLIENT)
    private record Entry(Path file, long size, long modified) {
    }
}
