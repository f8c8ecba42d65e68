/*
 * Tests the disk cache through its public calls: the settings screen's clear button, HttpJson's
 * cached metadata reads, the enable switch in the config, and size-based pruning. Each test gets
 * its cache from cache(), which loads the Game class, turns caching on with a 256 MB limit and
 * gives the cache a Runnable::run executor, so any work it hands to that executor runs on the test
 * thread. restoreSettings reloads the saved config after each test so flag and limit changes made
 * here do not carry over.
 */
package com.raldanix.twitchchat.cache;

import static org.junit.jupiter.api.Assertions.*;

import com.raldanix.twitchchat.config.ConfigManager;
import com.raldanix.twitchchat.gui.TwitchChatConfigScreen;
import com.raldanix.twitchchat.net.HttpJson;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.function.BooleanSupplier;

import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_4185;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DiskCacheTest {
    private static final String URL = "https://cdn.7tv.app/cache-test/";

    @AfterEach
    void restoreSettings() {
        ConfigManager.load();
    }

    @Test
    void cacheScreenShowsTheSizeThenClears() throws Exception {
        DiskCache cache = cache();
        cache.clear().join();
        cache.writeImage(URL + "screen", new byte[3 << 20]);
        class_310 client = class_310.method_1551();
        client.method_1507(new TwitchChatConfigScreen(null));
        // button() searches whichever screen is open, so each press must have opened the next
        // screen before the next label is looked up.
        for (String label : List.of("All Settings", "Performance & Cache", "Disk Cache Settings")) button(label).method_25306();
        class_4185 clear = button("Clear cache");
        // The size label fills in later, so until() keeps ticking the client until the text
        // matches.
        until(() -> clear.method_25369().getString().equals("Clear cache (3.0 MB)"));
        clear.method_25306();
        until(() -> clear.method_25369().getString().equals("Cache cleared (0 KB)"));
        assertTrue(cache.readImage(URL + "screen").isEmpty());
        // Closes the screen so later tests do not start with it open.
        client.method_1507(null);
    }

    @Test
    void httpJsonServesFreshMetadataAndFallsBackToStale() {
        DiskCache cache = cache();
        HttpJson http = new HttpJson(ForkJoinPool.commonPool(), cache);
        String live = "https://7tv.io/v3/emote-sets/global?cache-test", missing = URL + "missing";
        byte[] cached = "{\"from\":\"cache\"}".getBytes(StandardCharsets.UTF_8);
        cache.writeMetadata(live, cached);
        cache.writeMetadata(missing, cached);
        // With a one-hour maximum age the cached body counts as fresh and is returned as it is.
        assertTrue(http.getCached(live, Map.of(), Duration.ofHours(1)).join().has("from"));
        // A zero maximum age makes the entry stale, and since the missing address yields no data,
        // the stale cached body is served instead.
        assertTrue(http.getCached(missing, Map.of(), Duration.ZERO).join().has("from"));
        // For the live address the fetch succeeds, so the fetched body, which has no "from" key,
        // replaces the cached one.
        assertFalse(http.getCached(live, Map.of(), Duration.ZERO).join().has("from"));
        // The fetched body was also written back over the cache entry.
        assertFalse(new String(cache.readMetadata(live, Duration.ZERO).orElseThrow().bytes(), StandardCharsets.UTF_8).contains("from"));
    }

    @Test
    void disabledCacheReadsAndWritesNothing() {
        DiskCache cache = cache();
        cache.writeImage(URL + "kept", new byte[10]);
        cache.writeMetadata(URL + "kept", new byte[10]);
        ConfigManager.get().diskCacheEnabled = false;
        cache.writeImage(URL + "skipped", new byte[10]);
        cache.writeMetadata(URL + "skipped", new byte[10]);
        // Reads come back empty while the cache is disabled even though the files still exist;
        // sizeBytes still counts the two 10-byte entries, which gives at least 20.
        assertTrue(cache.readImage(URL + "kept").isEmpty());
        assertTrue(cache.readMetadata(URL + "kept", Duration.ofDays(1)).isEmpty());
        assertTrue(cache.sizeBytes().join() >= 20);
        ConfigManager.get().diskCacheEnabled = true;
        assertTrue(cache.readImage(URL + "kept").isPresent());
        // Writes made while the cache was disabled were dropped, not deferred.
        assertTrue(cache.readImage(URL + "skipped").isEmpty());
        assertTrue(cache.readMetadata(URL + "skipped", Duration.ofDays(1)).isEmpty());
    }

    @Test
    void pruneKeepsTheNewestFilesUnderTheLimit() throws Exception {
        DiskCache cache = cache();
        for (String name : List.of("oldest", "newer", "newest")) {
            cache.writeImage(URL + name, new byte[400_000]);
            // file times must differ
            Thread.sleep(50);
        }
        // Three 400,000-byte files total 1,200,000 bytes, which is over the 1 MB limit of
        // 1,048,576. Dropping only the oldest leaves 800,000 bytes, which fits.
        ConfigManager.get().diskCacheLimitMb = 1;
        // The checks follow at once, relying on the Runnable::run executor from cache() to have
        // finished the prune.
        cache.requestPrune();
        assertTrue(cache.readImage(URL + "oldest").isEmpty());
        assertTrue(cache.readImage(URL + "newer").isPresent() && cache.readImage(URL + "newest").isPresent());
        assertTrue(cache.sizeBytes().join() <= 1 << 20);
    }

    private static DiskCache cache() {
        try {
            // Class.forName runs Game's static initialisation before the config is touched; a
            // missing class becomes an IllegalStateException.
            Class.forName("com.raldanix.twitchchat.Game");
        } catch (ClassNotFoundException exception) {
            throw new IllegalStateException(exception);
        }
        ConfigManager.get().diskCacheEnabled = true;
        ConfigManager.get().diskCacheLimitMb = 256;
        return new DiskCache(Runnable::run);
    }

    /**
     * Returns the first button whose label starts with the given text, so "Clear cache" also finds
     * "Clear cache (3.0 MB)". It fails with an AssertionError when none matches.
     */
    private static class_4185 button(String label) {
        for (class_339 widget : class_310.method_1551().field_1755.method_25396()) {
            if (widget instanceof class_4185 button && button.method_25369().getString().startsWith(label)) return button;
        }
        throw new AssertionError("No button " + label);
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 20 seconds and ticks the client through method_1574 on each
        // round, so that asynchronous results reach the screen. The test fails with "timed out"
        // once the deadline passes.
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            class_310.method_1551().method_1574();
        }
    }
}
