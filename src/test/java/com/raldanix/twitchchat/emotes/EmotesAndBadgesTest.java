/*
 * Tests ThirdPartyEmotes and BadgeCatalog through one HttpJson, built in logIn on the client's
 * shared disk cache. The tests cover emote lookup by channel id and name across 7TV, BTTV and FFZ,
 * the case where a clear during a load throws its results away, channel badges taking priority
 * over global ones, and a retry after the global badge load fails.
 */
package com.raldanix.twitchchat.emotes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.raldanix.twitchchat.Game;
import com.raldanix.twitchchat.TwitchChatBridgeClient;
import com.raldanix.twitchchat.config.ConfigManager;
import com.raldanix.twitchchat.config.TwitchChatConfig;
import com.raldanix.twitchchat.emotes.ThirdPartyEmotes.Emote;
import com.raldanix.twitchchat.net.HttpJson;
import com.raldanix.twitchchat.twitch.ChannelInfo;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EmotesAndBadgesTest {
    private static HttpJson http;

    @BeforeAll
    static void logIn() throws Exception {
        Game.connect("streamer", "streamer");
        http = new HttpJson(ForkJoinPool.commonPool(), TwitchChatBridgeClient.cache());
    }

    private static ChannelInfo channel(String id) {
        // Only the id matters to these loaders; the other ChannelInfo fields are left empty.
        return new ChannelInfo(id, "", "", "");
    }

    private static String badge(String scope) {
        // Expected badge URLs use the name-based UUID of a "scope/set/version" string.
        return "https://static-cdn.jtvnw.net/badges/v1/" + UUID.nameUUIDFromBytes(scope.getBytes(StandardCharsets.UTF_8)) + "/1";
    }

    @Test
    void providersLoadGlobalAndChannelSetsAndOneFailingLeavesTheOthers() {
        // A channel whose 7TV set is in the disk cache while BetterTTV and FrankerFaceZ answer 404
        String sevenTv = "https://7tv.io/v3/users/twitch/";
        // The body is fetched live for channel 1001 and written under the cache key for 424242.
        TwitchChatBridgeClient.cache().writeMetadata(sevenTv + "424242",
                http.get(sevenTv + "1001", Map.of()).join().toString().getBytes(StandardCharsets.UTF_8));
        ThirdPartyEmotes emotes = new ThirdPartyEmotes(http);
        emotes.loadChannel(channel("1001")).join();
        emotes.loadChannel(channel("424242")).join();
        // An Emote holds the id, URL, animated flag and provider. Animated 7TV emotes use .gif and
        // static ones use .png.
        assertEquals(new Emote("7tv:01GB2SX7T0000DPGN6TE2XAKQ0", "https://cdn.7tv.app/emote/01GB2SX7T0000DPGN6TE2XAKQ0/1x.gif",
                true, "7TV"), emotes.find("1001", "peepoWave"));
        assertEquals(new Emote("7tv:01GB4CK01800090V9B3D8CGEEX", "https://cdn.7tv.app/emote/01GB4CK01800090V9B3D8CGEEX/1x.png",
                false, "7TV"), emotes.find("1001", "Okayge"));
        assertEquals(new Emote("bttv:5f1b0186cf6d2144653d2970", "https://cdn.betterttv.net/emote/5f1b0186cf6d2144653d2970/1x",
                true, "BTTV"), emotes.find("1001", "catKISS"));
        assertEquals(new Emote("ffz:381875", "https://cdn.frankerfacez.com/emote/381875/1", false, "FFZ"),
                emotes.find("1001", "KEKW"));
        // Channel 1003 was never loaded, so "ZreknarF", "EZ" and ":tf:" must come from the global
        // sets.
        assertEquals(new Emote("ffz:720507", "https://cdn.frankerfacez.com/emote/720507/animated/1", true, "FFZ"),
                emotes.find("1003", "ZreknarF"));
        assertEquals("7TV BTTV", emotes.find("1003", "EZ").provider() + " " + emotes.find("1003", ":tf:").provider());
        assertEquals("7TV", emotes.find("424242", "peepoWave").provider());
        // Channel 424242 gets no BTTV channel set, so the channel emote catKISS is absent for it.
        assertNull(emotes.find("424242", "catKISS"));
        // KEKW belongs to channel 1001's FFZ set only.
        assertNull(emotes.find("1003", "KEKW"));
    }

    @Test
    void aLoadThatEndsAfterClearKeepsNothing() {
        ThirdPartyEmotes emotes = new ThirdPartyEmotes(http);
        // The load starts before clear(), and once it finishes nothing is kept, global emotes such
        // as EZ included.
        CompletableFuture<Void> stale = emotes.loadChannel(channel("1001"));
        emotes.clear();
        stale.join();
        assertNull(emotes.find("1001", "EZ"));
        assertNull(emotes.find("1001", "peepoWave"));
        // A load started after clear() fills the catalogue normally.
        emotes.loadChannel(channel("1001")).join();
        assertEquals("7TV 7TV", emotes.find("1001", "EZ").provider() + " " + emotes.find("1001", "peepoWave").provider());
    }

    @Test
    void channelBadgesBeforeGlobalOnes() {
        // Headers come through a method reference to the service, so a token changed in the config
        // later is seen when the catalogue asks for them.
        BadgeCatalog badges = new BadgeCatalog(http, TwitchChatBridgeClient.service()::headers);
        badges.loadChannel("1001").join();
        badges.loadChannel("999999").join();
        // Channel 1001's own tier-3 subscriber badge beats the global one, while 999999 has no
        // channel set and falls back to global.
        assertEquals(badge("streamer/subscriber/3"), badges.imageUrl("1001", "subscriber", "3"));
        assertEquals(badge("global/moderator/1"), badges.imageUrl("1001", "moderator", "1"));
        assertEquals(badge("global/subscriber/3"), badges.imageUrl("999999", "subscriber", "3"));
        assertNull(badges.imageUrl("1001", "vip", "2"));
    }

    @Test
    void aFailedGlobalBadgeLoadIsAskedAgain() {
        // Emptying the disk cache makes the global badge load go to the network instead of reading
        // a cached copy.
        TwitchChatBridgeClient.cache().clear().join();
        TwitchChatConfig config = ConfigManager.get();
        String token = config.accessToken;
        // With an unusable token the global badge load fails, so no global badge is found.
        config.accessToken = "not-ready";
        BadgeCatalog badges = new BadgeCatalog(http, TwitchChatBridgeClient.service()::headers);
        badges.loadChannel("1001").join();
        assertNull(badges.imageUrl("1001", "moderator", "1"));
        config.accessToken = token;
        // Loading another channel asks for the global set again, and its badges then appear for
        // 1001 as well.
        badges.loadChannel("999999").join();
        assertEquals(badge("global/moderator/1"), badges.imageUrl("1001", "moderator", "1"));
    }
}
