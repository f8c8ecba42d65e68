package com.raldanix.twitchchat.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class ConfigTest {
    /**
     * The tests overwrite the real config file, so defaults are written back after all of them.
     */
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("twitch-chat-bridge.json");
    private static final Gson GSON = new Gson();

    @AfterAll
    static void defaults() throws Exception {
        load("{}");
    }

    /** Loads this file and checks that what was loaded is also what was saved back. */
    private static TwitchChatConfig load(String json) throws Exception {
        Files.writeString(FILE, json);
        ConfigManager.load();
        TwitchChatConfig config = ConfigManager.get();
        // The file is read again after load, so this compares what was loaded with what was saved.
        assertEquals(GSON.toJson(config), GSON.toJson(GSON.fromJson(Files.readString(FILE), TwitchChatConfig.class)));
        return config;
    }

    @Test
    void loadNormalizesClampsAndSavesBack() throws Exception {
        TwitchChatConfig config = load("""
                {"clientId":" id ","authenticatedLogin":"@Me","mentionSoundId":" ","mentionSoundVolume":5,
                "mentionSoundPitch":0.1,"mentionCooldownSeconds":-3,"diskCacheLimitMb":1,"gifFpsLimit":99,
                "maxImageDownloads":0,"maxTextureUploadsPerTick":9,"moderationMode":null,
                "blockedUsers":["@Spam","spam"," ",null],"blockedWords":["Buy Now","buy now"],"activeChannel":"gone",
                "channels":[{"login":"#Alpha","enabled":false},{"login":"alpha"},null,{"login":"!!"},
                {"login":"Beta","prefix":"  a twelve char prefix ","color":-16777216}]}""");
        // Text is trimmed, logins lose "@" or "#" and are lowercased, and a blank sound id falls
        // back to the default.
        assertEquals("id", config.clientId);
        assertEquals("me", config.authenticatedLogin);
        assertEquals("minecraft:block.note_block.pling", config.mentionSoundId);
        // Out-of-range numbers are clamped, e.g. volume 5 to 2, disk cache 1 MB to 32, uploads per
        // tick 9 to 4.
        assertEquals(List.of(2f, 0.5f), List.of(config.mentionSoundVolume, config.mentionSoundPitch));
        assertEquals(List.of(0, 32, 60, 1, 4), List.of(config.mentionCooldownSeconds, config.diskCacheLimitMb,
                config.gifFpsLimit, config.maxImageDownloads, config.maxTextureUploadsPerTick));
        assertEquals(TwitchChatConfig.ModerationMode.CROSS_OUT, config.moderationMode);
        // Lists drop blanks and nulls and keep one lowercased copy of each entry.
        assertEquals(List.of("spam"), config.blockedUsers);
        assertEquals(List.of("buy now"), config.blockedWords);
        // "#Alpha" and "alpha" become one channel, null and "!!" are dropped, the prefix is
        // trimmed and cut to 12 characters, and color -16777216 becomes 9520895 (0x9146FF).
        assertEquals(List.of("alpha false  9520895 true", "beta true a twelve cha 9520895 true"), config.channels.stream()
                .map(c -> String.join(" ", c.login, "" + c.enabled, c.prefix, "" + c.color, "" + c.showEmotes)).toList());
        // An unknown active channel moves to the first enabled one; with none enabled it becomes
        // empty.
        assertEquals("beta", config.activeChannel);
        assertEquals("alpha", load("{\"activeChannel\":\"#Alpha\",\"channels\":[{\"login\":\"alpha\",\"enabled\":false}]}").activeChannel);
        assertEquals("", load("{\"activeChannel\":\"gone\",\"channels\":[{\"login\":\"alpha\",\"enabled\":false}]}").activeChannel);
        Path broken = FILE.resolveSibling("twitch-chat-bridge.json.broken");
        Files.deleteIfExists(broken);
        // Unparsable JSON loads as defaults and is kept unchanged in a ".broken" copy.
        assertEquals(GSON.toJson(load("{}")), GSON.toJson(load("{not json")));
        assertEquals("{not json", Files.readString(broken));
    }
}
