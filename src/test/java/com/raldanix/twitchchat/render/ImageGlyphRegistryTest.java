/*
 * Runs ImageGlyphRegistry inside a live client. An image component from
 * TwitchChatBridgeClient.images() is followed through its style's font to the glyph for its first
 * character. That glyph keeps the loading texture until the image is fetched, written to the disk
 * cache and uploaded while the client ticks. until polls a condition every 10 ms for up to 20 s,
 * ticking between polls when asked, and each test waits through it on fresh config.
 */
package com.raldanix.twitchchat.render;

import static org.junit.jupiter.api.Assertions.*;

import com.raldanix.twitchchat.Game;
import com.raldanix.twitchchat.TwitchChatBridgeClient;
import com.raldanix.twitchchat.config.ConfigManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.class_11768;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_382;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ImageGlyphRegistryTest {
    private static final String EMOTES = "https://static-cdn.jtvnw.net/emoticons/v2/";
    private static final class_2960 LOADING = class_2960.method_60655("twitch_chat_bridge", "remote/loading");

    @BeforeEach
    void defaults() throws Exception {
        Game.freshConfig();
    }

    private static class_310 client() {
        return class_310.method_1551();
    }

    private static void until(BooleanSupplier done, boolean tick) throws InterruptedException {
        // The condition is checked before any tick, so one already true returns at once; between
        // two checks exactly one tick runs, which the upload count relies on.
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            if (tick) client().method_1574();
        }
    }

    // A new glyph for the image, fetched from its host rather than the disk cache
    private static class_2561 fresh(String url, boolean animated) {
        TwitchChatBridgeClient.cache().removeImage(url);
        // The nanoTime suffix makes each key new, so no earlier call's key is repeated; 9 is the
        // size later asserted as the glyph's width and height.
        return TwitchChatBridgeClient.images().image("t2|" + url + System.nanoTime(), url, 9, animated);
    }

    // The glyph the text renderer draws for this image's character
    private static class_382 glyph(class_2561 image) {
        return (class_382) client().field_1772.method_72732(image.method_10866().getFont())
                .method_72736(image.getString().codePointAt(0));
    }

    private static boolean drawn(class_2561 image) {
        return !glyph(image).texture.equals(LOADING);
    }

    @Test
    void emoteImageIsFetchedCachedUploadedAndDrawnThroughTheModFont() throws Exception {
        String url = EMOTES + "64138/static/light/1.0";
        class_2561 image = fresh(url, false);
        // Right after creation, with no tick yet, the glyph still uses the placeholder.
        assertEquals(LOADING, glyph(image).texture);
        until(() -> drawn(image), true);
        class_382 glyph = glyph(image);
        assertNotNull(client().method_1531().getTexture(glyph.texture));
        assertEquals(9, glyph.width);
        assertEquals(9, glyph.height);
        assertTrue(TwitchChatBridgeClient.cache().readImage(url).isPresent());
    }

    @Test
    void imageFromAHostNotAllowedStaysThePlaceholderWithoutARequest() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            class_2561 denied = fresh("https://localhost/t2denied.png", false);
            class_2561 allowed = fresh(EMOTES + "425618/static/light/1.0", false);
            // Polling goes on at least one second after the allowed image is drawn, giving a
            // request for the denied one time to appear in the captured log.
            long end = System.currentTimeMillis() + 1000;
            until(() -> drawn(allowed) && System.currentTimeMillis() > end, true);
            assertEquals(LOADING, glyph(denied).texture);
            assertTrue(log.toString().contains("GET static-cdn.jtvnw.net/emoticons/v2/425618/static/light/1.0 200"));
            assertFalse(log.toString().contains("t2denied"));
        } finally {
            System.setOut(out);
        }
    }

    @Test
    void uploadsPerTickFollowTheSetting() throws Exception {
        ConfigManager.get().maxTextureUploadsPerTick = 2;
        List<String> urls = List.of("25", "425618", "64138", "25/static/dark").stream()
                .map(id -> EMOTES + (id.contains("/") ? id : id + "/static/light") + "/1.0").toList();
        List<class_2561> images = urls.stream().map(url -> fresh(url, false)).toList();
        // The private queuedUploads field is read by reflection once; the same collection is then
        // checked on every poll.
        var queue = ImageGlyphRegistry.class.getDeclaredField("queuedUploads");
        queue.setAccessible(true);
        Collection<?> queued = (Collection<?>) queue.get(TwitchChatBridgeClient.images());
        // Polls without ticking until all four images are queued and cached, so every upload is
        // pending when ticking starts.
        until(() -> queued.size() >= urls.size()
                && urls.stream().allMatch(url -> TwitchChatBridgeClient.cache().readImage(url).isPresent()), false);
        // done[0] holds the drawn count at the last check and done[1] the largest rise between two
        // checks, that is within one tick; counts of 0, 2, 4 give 2, the configured cap.
        int[] done = {0, 0};
        until(() -> {
            int now = (int) images.stream().filter(ImageGlyphRegistryTest::drawn).count();
            done[1] = Math.max(done[1], now - done[0]);
            done[0] = now;
            return now == images.size();
        }, true);
        assertEquals(2, done[1]);
    }

    @Test
    void animatedGifGivesSeveralFrames() throws Exception {
        ConfigManager.get().pauseAnimationsWhenChatClosed = false;
        class_2561 image = fresh(EMOTES + "emotesv2_9d8c7b6a5f4e4d3c2b1a0f9e8d7c6b5a/animated/dark/1.0", true);
        Set<class_11768> frames = new HashSet<>();
        // && skips add while the placeholder shows; add is true only for a glyph not yet seen, so
        // the loop ends once two different drawn glyphs were found.
        until(() -> drawn(image) && frames.add(glyph(image)) && frames.size() > 1, true);
    }
}
