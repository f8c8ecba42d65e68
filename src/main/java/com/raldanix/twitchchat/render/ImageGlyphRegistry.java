/*
 * Turns chat image URLs into single private-use characters of a dedicated font. Each character is
 * backed by a glyph that shows a placeholder until baked frames from an uploaded texture replace
 * it. A request reserves a codepoint and checks the host. It then tries the disk cache on the
 * decode executor, falling back to an HTTP download held to a configurable number of concurrent
 * requests. Decoded frames are stacked into one vertical atlas and queued. Each tickUploads call
 * moves a bounded number of atlases into textures and schedules a delayed chat refresh when a
 * glyph's width differs from the placeholder's. close stops new work and unregisters every
 * texture.
 */
package com.raldanix.twitchchat.render;

import com.raldanix.twitchchat.cache.DiskCache;
import com.raldanix.twitchchat.config.ConfigManager;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_11603;
import net.minecraft.class_11719;
import net.minecraft.class_11768;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_379;
import net.minecraft.class_382;
import net.minecraft.class_408;
import net.minecraft.class_5819;
import net.minecraft.class_8538;

/**
 * Converts remote chat images into custom-font glyphs so Minecraft owns scrolling, wrapping, and
 * rendering. Downloads and decoding happen asynchronously; texture upload is deliberately capped.
 */
@Environment(EnvType.CLIENT)
public final class ImageGlyphRegistry implements class_11603, AutoCloseable {
    public static final class_2960 FONT_ID = class_2960.method_60655("twitch_chat_bridge",
            "remote_images");
    /**
     * Style target applied to every glyph string returned by image, pointing text rendering at
     * FONT_ID.
     */
    private static final class_11719.class_11721 FONT =
            new class_11719.class_11721(FONT_ID);
    /**
     * Codepoints come from the Unicode Private Use Area, 0xE000 to 0xF8FF, giving 6400 glyphs per
     * registry; the counter is never rewound, not even by close.
     */
    private static final int FIRST_CODEPOINT = 0xE000;
    private static final int LAST_CODEPOINT = 0xF8FF;
    /**
     * 10 MiB cap shared by cached and downloaded payloads; empty or larger payloads count as
     * failures.
     */
    private static final int MAX_BYTES = 10 * 1024 * 1024;
    /**
     * Two milliseconds of upload work per tick, though the first upload of a tick always runs even
     * if it alone takes longer.
     */
    private static final long MAX_UPLOAD_TIME_PER_TICK_NS = 2_000_000L;
    /**
     * Atlases store two pixels per display unit, so a glyph 9 units tall uses 18-pixel-tall
     * frames.
     */
    private static final int TEXTURE_SCALE = 2;
    /**
     * A host passes when it equals a suffix or ends with a dot plus the suffix, so a subdomain
     * matches but a longer name that merely ends in the same letters does not.
     */
    private static final Set<String> ALLOWED_HOST_SUFFIXES = Set.of(
            "jtvnw.net", "twitch.tv", "7tv.app", "betterttv.net", "frankerfacez.com",
            "giphy.com", "giphyusercontent.com", "tenor.com", "twitchcdn.net");

    private final AtomicInteger nextCodepoint = new AtomicInteger(FIRST_CODEPOINT);
    /**
     * Lets repeat requests for the same key, height and animation mode share one codepoint and one
     * download.
     */
    private final Map<String, Integer> codepointsByKey = new ConcurrentHashMap<>();
    /**
     * Per-codepoint state: loading, failed, or baked frames; lookups read it from render code
     * while async stages write it.
     */
    private final Map<Integer, AnimatedGlyph> glyphs = new ConcurrentHashMap<>();
    /**
     * Every texture id registered by this registry, so close can release them all.
     */
    private final List<class_2960> registeredTextures = new ArrayList<>();
    /**
     * Downloads waiting for a slot under maxImageDownloads; each entry starts its HTTP request
     * when run.
     */
    private final Queue<Runnable> queuedDownloads = new ConcurrentLinkedQueue<>();
    private final Queue<UploadTask> queuedUploads = new ConcurrentLinkedQueue<>();
    private final HttpClient http;
    private final Executor downloadExecutor;
    private final Executor decodeExecutor;
    private final DiskCache cache;
    /**
     * Null until initialize runs, so glyph lookups before then return null.
     */
    private volatile class_11768 placeholder;
    /**
     * Guarded by the monitor; only changed inside the synchronized drain and finish methods.
     */
    private int activeDownloads;
    /**
     * Debounce state for the chat refresh, touched only from tickUploads and the uploads it runs.
     */
    private boolean chatRescalePending;
    private int chatRescaleQuietTicks;
    private int chatRescaleMaxTicks;
    /**
     * Volatile so async download and decode stages see a close and stop queuing work.
     */
    private volatile boolean closed;

    public ImageGlyphRegistry(Executor downloadExecutor, Executor decodeExecutor, DiskCache cache) {
        this.downloadExecutor = downloadExecutor;
        this.decodeExecutor = decodeExecutor;
        this.cache = cache;
        // The client runs its async work on downloadExecutor, follows redirects except from HTTPS
        // to HTTP, and waits at most 12 seconds to connect.
        this.http = HttpClient.newBuilder()
                .executor(downloadExecutor)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(12))
                .build();
    }

    public void initialize() {
        // Repeated calls keep the existing placeholder texture.
        if (placeholder != null) return;
        class_310 client = class_310.method_1551();
        class_1011 pixels = new class_1011(16, 16, true);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                // Draws a one-pixel frame, a vertical bar in rows 4 to 10 and a dot in rows 12 and
                // 13 across columns 7 and 8, on a solid background.
                boolean border = x == 0 || y == 0 || x == 15 || y == 15;
                boolean icon = (x >= 7 && x <= 8 && y >= 4 && y <= 10)
                        || (x >= 7 && x <= 8 && y >= 12 && y <= 13);
                pixels.method_61941(x, y, border ? 0xFF9146FF
                        : icon ? 0xFFFFFFFF : 0xFF24102F);
            }
        }
        class_2960 id = class_2960.method_60655("twitch_chat_bridge", "remote/loading");
        class_1043 texture = new class_1043(() -> "Twitch image loading", pixels);
        client.method_1531().method_4616(id, texture);
        registeredTextures.add(id);
        // The 16-pixel texture is shown at 9 by 9 units, the width upload compares against to
        // decide whether chat needs a refresh.
        placeholder = baked(id, texture, 9, 9);
    }

    public class_2561 image(String key, String rawUrl, int maxHeight, boolean animated) {
        int codepoint = codepoint(key, rawUrl, maxHeight, animated);
        // Codepoints ran out, so the image falls back to literal text.
        if (codepoint < 0) return class_2561.method_43470("[image]");
        return class_2561.method_43470(new String(Character.toChars(codepoint)))
                .method_10862(class_2583.field_24360.method_27704(FONT));
    }

    private int codepoint(String key, String rawUrl, int maxHeight, boolean animated) {
        // Height and animation flag are part of the key, so "abc|9|true" and "abc|12|true" get
        // separate glyphs; the unclamped height is used here, so 20 and 30 differ even though both
        // clamp to 12.
        String uniqueKey = key + "|" + maxHeight + "|" + animated;
        Integer existing = codepointsByKey.get(uniqueKey);
        if (existing != null) return existing;
        int codepoint = nextCodepoint.getAndIncrement();
        if (codepoint > LAST_CODEPOINT) return -1;
        // Another thread may have stored this key since the lookup; its codepoint wins and the
        // number just taken is left unused.
        Integer raced = codepointsByKey.putIfAbsent(uniqueKey, codepoint);
        if (raced != null) return raced;
        // Marks the glyph as loading before work starts, so a later failure can overwrite it and
        // lookups show the placeholder meanwhile.
        glyphs.put(codepoint, AnimatedGlyph.loading());
        // Clamps the height to 6 through 12, so 20 becomes 12 and 3 becomes 6.
        download(codepoint, uniqueKey, rawUrl, Math.max(6, Math.min(maxHeight, 12)), animated);
        return codepoint;
    }

    private void download(int codepoint, String key, String rawUrl, int maxHeight, boolean animated) {
        URI uri;
        try {
            uri = URI.create(rawUrl.startsWith("//") ? "https:" + rawUrl : rawUrl);
            if (!allowed(uri)) throw new IllegalArgumentException("Image host is not allowed");
        } catch (Exception ignored) {
            // A malformed URL or a host outside the list fails without any network access.
            glyphs.put(codepoint, AnimatedGlyph.failure());
            return;
        }

        HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(20))
                .header("User-Agent", "TwitchChatBridge/1.0")
                .header("Accept", "image/gif,image/png,image/jpeg,image/*;q=0.8")
                .GET()
                .build();

        // Cache read and decode run on the decode executor, a miss falls through to a download,
        // and any exception in any stage marks the glyph failed.
        CompletableFuture.supplyAsync(() -> readCached(rawUrl, animated), decodeExecutor)
                .thenCompose(cached -> cached == null
                        ? downloadAndDecode(request, rawUrl, animated)
                        : CompletableFuture.completedFuture(cached))
                .thenApply(decoded -> prepare(codepoint, key, decoded, maxHeight))
                .thenAccept(this::queueUpload)
                .exceptionally(ignored -> {
                    glyphs.put(codepoint, AnimatedGlyph.failure());
                    return null;
                });
    }

    private GifDecoder.DecodedImage readCached(String rawUrl, boolean animated) {
        byte[] data = cache.readImage(rawUrl).orElse(null);
        // A cache miss returns null, which tells the caller to download.
        if (data == null) return null;
        try {
            if (data.length == 0 || data.length > MAX_BYTES) {
                throw new IllegalStateException("Cached image is invalid");
            }
            return GifDecoder.decode(data, animated, ConfigManager.get().gifFpsLimit);
        } catch (Exception ignored) {
            // An empty, oversized or undecodable cache entry is deleted and treated as a miss, so
            // the image is downloaded again.
            cache.removeImage(rawUrl);
            return null;
        }
    }

    private CompletableFuture<GifDecoder.DecodedImage> downloadAndDecode(HttpRequest request,
            String rawUrl, boolean animated) {
        // Bridges the queued request to the caller, since the HTTP send starts only once a
        // download slot frees up.
        CompletableFuture<GifDecoder.DecodedImage> result = new CompletableFuture<>();
        queuedDownloads.add(() -> http.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray())
                .thenApplyAsync(response -> {
                    // Only 2xx statuses pass; for example 304 gives 3 and fails, while 204 passes
                    // here but then fails on its empty body.
                    if (response.statusCode() / 100 != 2) {
                        throw new IllegalStateException("HTTP " + response.statusCode());
                    }
                    byte[] body = response.body();
                    if (body.length == 0 || body.length > MAX_BYTES) {
                        throw new IllegalStateException("Image is empty or too large");
                    }
                    try {
                        GifDecoder.DecodedImage decoded = GifDecoder.decode(
                                body, animated, ConfigManager.get().gifFpsLimit);
                        // Written to the cache only after decoding succeeds, so undecodable bytes
                        // are never stored.
                        cache.writeImage(rawUrl, body);
                        return decoded;
                    } catch (Exception exception) {
                        throw new IllegalStateException(exception);
                    }
                }, decodeExecutor)
                .whenComplete((decoded, error) -> {
                    if (error == null) {
                        result.complete(decoded);
                    } else {
                        result.completeExceptionally(error);
                    }
                    // Releases the slot on success and failure alike; without it a failed download
                    // would hold its slot forever.
                    downloadFinished();
                }));
        // Runs the new entry at once if a slot is free.
        drainDownloads();
        return result;
    }

    /**
     * Each queued runnable only starts an async send, so the lock is held briefly; Java monitors
     * are reentrant, so a send that completes inside run can call downloadFinished on this thread.
     */
    private synchronized void drainDownloads() {
        int limit = ConfigManager.get().maxImageDownloads;
        while (!closed && activeDownloads < limit) {
            Runnable next = queuedDownloads.poll();
            if (next == null) return;
            activeDownloads++;
            next.run();
        }
    }

    private synchronized void downloadFinished() {
        // Clamped at zero so the count never goes negative.
        activeDownloads = Math.max(0, activeDownloads - 1);
        drainDownloads();
    }

    private UploadTask prepare(int codepoint, String key, GifDecoder.DecodedImage decoded,
            int maxHeight) {
        BufferedImage firstFrame = decoded.frames().getFirst();
        // Width follows the first frame's aspect ratio at the target height: a 100 by 50 image at
        // height 9 gives round(900 / 50) = 18 units, then 36 by 18 texture pixels per frame.
        int displayWidth = Math.max(1, Math.round((float) (maxHeight * firstFrame.getWidth())
                / Math.max(1, firstFrame.getHeight())));
        // Caps very wide images, so 400 by 20 at height 9 would be 180 units but becomes 36.
        displayWidth = Math.min(displayWidth, 36);
        int logicalWidth = Math.max(1, displayWidth * TEXTURE_SCALE);
        int logicalHeight = Math.max(1, maxHeight * TEXTURE_SCALE);
        int frameCount = decoded.frames().size();
        class_1011 atlas = null;
        try {
            // Frames are stacked vertically; multiplyExact throws on overflow, and the catch below
            // passes that on as a failure.
            atlas = new class_1011(logicalWidth,
                    Math.multiplyExact(logicalHeight, frameCount), true);
            for (int index = 0; index < frameCount; index++) {
                BufferedImage frame = decoded.frames().get(index);
                BufferedImage scaled = frame;
                // Frames of another size are redrawn with bilinear filtering, which stretches them
                // when the width cap changed the aspect ratio.
                if (frame.getWidth() != logicalWidth || frame.getHeight() != logicalHeight) {
                    scaled = new BufferedImage(logicalWidth, logicalHeight,
                            BufferedImage.TYPE_INT_ARGB);
                    Graphics2D graphics = scaled.createGraphics();
                    graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                            RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    graphics.drawImage(frame, 0, 0, logicalWidth, logicalHeight, null);
                    graphics.dispose();
                }
                int[] pixels = scaled.getRGB(0, 0, logicalWidth, logicalHeight, null, 0, logicalWidth);
                // With 18-pixel frames, frame 2 fills atlas rows 36 to 53.
                int yOffset = index * logicalHeight;
                for (int y = 0; y < logicalHeight; y++) {
                    for (int x = 0; x < logicalWidth; x++) {
                        atlas.method_61941(x, yOffset + y, pixels[y * logicalWidth + x]);
                    }
                }
            }
            return new UploadTask(codepoint, key, atlas, displayWidth,
                    frameCount, decoded.delaysMs(), maxHeight);
        } catch (RuntimeException exception) {
            // Closes the partly filled atlas so a failed frame does not leave its pixel memory
            // allocated.
            if (atlas != null) atlas.close();
            throw exception;
        }
    }

    private void queueUpload(UploadTask upload) {
        // A close during async work releases the atlas instead of queuing it.
        if (closed) {
            upload.close();
        } else {
            queuedUploads.add(upload);
        }
    }

    public void tickUploads() {
        if (closed) return;
        if (!queuedUploads.isEmpty()) {
            int limit = ConfigManager.get().maxTextureUploadsPerTick;
            int uploaded = 0;
            long deadline = System.nanoTime() + MAX_UPLOAD_TIME_PER_TICK_NS;
            // With a limit of 4, the loop stops after the fourth upload or earlier once the
            // deadline passes, but always after at least one.
            while (uploaded < limit && (uploaded == 0 || System.nanoTime() < deadline)) {
                UploadTask task = queuedUploads.poll();
                if (task == null) break;
                try {
                    task.upload();
                    uploaded++;
                } catch (Exception ignored) {
                    // A failed upload is not counted toward the limit; the task is closed and the
                    // glyph marked failed.
                    task.close();
                    glyphs.put(task.codepoint, AnimatedGlyph.failure());
                }
            }
        }
        // Runs even with an empty queue so a pending refresh still counts down.
        tickChatRescale();
    }

    private class_11768 baked(class_2960 id, class_1043 texture, int width, int height) {
        return baked(class_8538.method_51643(id), texture, width, height, 0f, 1f);
    }

    private class_11768 baked(class_8538 renderTypes, class_1043 texture,
            int width, int height, float v0, float v1) {
        // Advance is one unit wider than the image, leaving a gap before the next character.
        class_379 metrics = class_379.method_73329(width + 1f);
        // Puts the glyph's bottom at 8, so height 9 spans from -1 to 8 and taller images extend
        // upward.
        float top = 8f - height;
        return new class_382(metrics, renderTypes, texture.method_71659(),
                0f, 1f, v0, v1, 0f, width, top, 8f);
    }

    private void requestChatRescale() {
        // Only the first request in a burst sets the eight-tick ceiling.
        if (!chatRescalePending) {
            chatRescalePending = true;
            chatRescaleMaxTicks = 8;
        }
        // Each request restarts the two-tick quiet period.
        chatRescaleQuietTicks = 2;
    }

    /**
     * Waits briefly after width changes so several images do not rebuild vanilla's chat cache one
     * animated texture at a time.
     */
    private void tickChatRescale() {
        // If a request arrives during an upload in one call, the counters drop to 1 and 7 then,
        // and the refresh fires on the next call; with a request every tick, the ceiling forces it
        // after eight calls.
        if (!chatRescalePending) return;
        chatRescaleQuietTicks--;
        chatRescaleMaxTicks--;
        if (chatRescaleQuietTicks > 0 && chatRescaleMaxTicks > 0) {
            return;
        }
        chatRescalePending = false;
        class_310.method_1551().field_1705.method_1743().method_1817();
    }

    private boolean allowed(URI uri) {
        // Only HTTPS URLs with a host pass; the host is lowercased with the root locale so
        // matching ignores case.
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) return false;
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        return ALLOWED_HOST_SUFFIXES.stream().anyMatch(suffix -> host.equals(suffix) || host.endsWith("." + suffix));
    }

    @Override public class_11768 method_72736(int codepoint) {
        AnimatedGlyph animated = glyphs.get(codepoint);
        // Unknown, loading and failed glyphs all show the placeholder.
        if (animated == null || animated.failed || animated.frames.isEmpty()) return placeholder;
        return animated.current();
    }

    /**
     * Any lookup through this method gets the placeholder.
     */
    @Override public class_11768 method_72737(class_5819 random, int width) {
        return placeholder;
    }

    @Override public void close() {
        // Set first so in-flight stages see it and drop their results instead of queuing them.
        closed = true;
        queuedDownloads.clear();
        UploadTask upload;
        while ((upload = queuedUploads.poll()) != null) upload.close();
        class_310 client = class_310.method_1551();
        for (class_2960 id : registeredTextures) client.method_1531().method_4615(id);
        registeredTextures.clear();
        glyphs.clear();
        codepointsByKey.clear();
    }

    @Environment(EnvType.CLIENT)
    private record AnimatedGlyph(List<class_11768> frames,
            int[] delays,
            long startedAt,
            boolean failed) {
        static AnimatedGlyph loading() {
            return new AnimatedGlyph(List.of(), new int[0], 0L, false);
        }
        static AnimatedGlyph failure() {
            return new AnimatedGlyph(List.of(), new int[0], 0L, true);
        }
        class_11768 current() {
            // A single frame or a single delay means a still image.
            if (frames.size() == 1 || delays.length <= 1) return frames.getFirst();
            // Optionally freezes animation on the first frame unless the current screen is a
            // class_408.
            if (ConfigManager.get().pauseAnimationsWhenChatClosed
                    && !(class_310.method_1551().field_1755 instanceof class_408)) {
                return frames.getFirst();
            }
            // Each delay is raised to the frame time of the FPS limit but never below 16 ms: 30
            // FPS gives 33 ms, 100 FPS still gives 16.
            int minimumDelay = Math.max(16, 1000 / Math.max(1, ConfigManager.get().gifFpsLimit));
            long total = 0;
            for (int delay : delays) total += Math.max(minimumDelay, delay);
            if (total <= 0) return frames.getFirst();
            // Delays 10, 100 and 50 at 30 FPS become 33, 100 and 50, totalling 183; a position of
            // 120 passes 33, stops before 133, and shows frame 1.
            long position = Math.floorMod(System.currentTimeMillis() - startedAt, total);
            long elapsed = 0;
            for (int index = 0; index < frames.size(); index++) {
                // Frames beyond the delay array reuse its last delay.
                elapsed += Math.max(minimumDelay, delays[Math.min(index, delays.length - 1)]);
                if (position < elapsed) return frames.get(index);
            }
            return frames.getLast();
        }
    }

    @Environment(EnvType.CLIENT)
    private final class UploadTask implements AutoCloseable {
        private final int codepoint;
        private final String texturePath;
        private class_1011 atlas;
        private final int displayWidth;
        private final int frameCount;
        private final int[] delays;
        private final int displayHeight;

        private UploadTask(int codepoint, String key, class_1011 atlas, int displayWidth,
                int frameCount, int[] delays, int displayHeight) {
            this.codepoint = codepoint;
            // The key's hash in hex, then the codepoint in hex, for example ".../e000"; the
            // codepoint part keeps each path unique.
            this.texturePath = Integer.toUnsignedString(key.hashCode(), 16)
                    + "/" + Integer.toHexString(codepoint);
            this.atlas = atlas; this.displayWidth = displayWidth;
            this.frameCount = frameCount; this.delays = delays;
            this.displayHeight = displayHeight;
        }

        private void upload() {
            // Takes ownership and clears the field, so a later close cannot free pixels that now
            // belong to the texture.
            class_1011 pixels = atlas; atlas = null;
            class_1043 texture = null;
            try {
                class_2960 id = class_2960.method_60655("twitch_chat_bridge",
                        "remote/" + texturePath);
                texture = new class_1043(() -> "Twitch chat remote image", pixels);
                class_310.method_1551().method_1531().method_4616(id, texture);
                registeredTextures.add(id);
                // All frames share the atlas, so only one render type is allocated here.
                class_8538 renderTypes = class_8538.method_51643(id);
                List<class_11768> bakedFrames = new ArrayList<>(frameCount);
                for (int index = 0; index < frameCount; index++) {
                    // Each frame samples its own vertical slice: with 3 frames, frame 1 uses v
                    // from 1/3 to 2/3.
                    bakedFrames.add(baked(renderTypes, texture,
                            displayWidth, displayHeight,
                            (float) index / frameCount,
                            (float) (index + 1) / frameCount));
                }
                glyphs.put(codepoint, new AnimatedGlyph(List.copyOf(bakedFrames), delays,
                        System.currentTimeMillis(), false));
                // A width of 9 matches the placeholder, so existing chat lines keep their layout
                // and no refresh is needed.
                if (displayWidth != 9) requestChatRescale();
            } catch (RuntimeException exception) {
                // Closing the texture also covers its pixels; before the texture exists, the
                // pixels are closed directly.
                if (texture != null) {
                    texture.close();
                } else {
                    pixels.close();
                }
                throw exception;
            }
        }
        @Override public void close() {
            if (atlas != null) { atlas.close(); atlas = null; }
        }
    }
}
