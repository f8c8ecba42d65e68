/*
 * Drives the settings screens through Game helpers that open screens, press buttons by label and
 * fill text fields, then checks the saved result by reloading the config from disk. changes() is
 * the main check: it takes a JSON snapshot of the saved config, presses a button, reloads, and
 * requires that only the named fields differ. Most tests begin with Game.freshConfig(). The
 * clipboard and class_156.opened let the login tests read the device codes the screens produce.
 */
package com.raldanix.twitchchat.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.*;
import com.raldanix.twitchchat.Game;
import com.raldanix.twitchchat.TwitchChatBridgeClient;
import com.raldanix.twitchchat.compat.ModMenuIntegration;
import com.raldanix.twitchchat.config.ConfigManager;
import com.raldanix.twitchchat.config.TwitchChatConfig;
import com.raldanix.twitchchat.net.HttpJson;

import java.util.*;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Stream;

import net.minecraft.class_1113;
import net.minecraft.class_156;
import net.minecraft.class_309;
import net.minecraft.class_332;

import org.junit.jupiter.api.Test;

class SettingsScreensTest {
    private static final class_309 CLIPBOARD = Game.CLIENT.field_1774;

    private static TwitchChatConfig config() {
        return ConfigManager.get();
    }

    /** Reloads the saved config and reopens the screen on it. */
    private static JsonObject saved() {
        ConfigManager.load();
        // The current screen is reopened so its widgets show the values just reloaded.
        Game.open(Game.screen());
        return new Gson().toJsonTree(config()).getAsJsonObject();
    }

    /** Presses the button and checks that it saved a change of exactly these settings. */
    private static void changes(String label, String... fields) {
        JsonObject before = saved();
        Game.press(label);
        JsonObject after = saved();
        // Each named field is removed from both snapshots and must differ; whatever remains must
        // be equal, so a change to any unnamed setting fails the check.
        for (String field : fields) assertNotEquals(before.remove(field), after.remove(field), label);
        assertEquals(before, after, label);
    }

    /** Whether the open screen draws a text or has a button starting with this. */
    private static boolean shows(String text) {
        // Renders into a new class_332 and matches by prefix against both the drawn strings and
        // the widget labels.
        class_332 context = new class_332();
        Game.screen().method_25394(context, 0, 0, 0);
        return Stream.concat(context.drawn.stream(), Game.labels().stream()).anyMatch(line -> line.startsWith(text));
    }

    private static void open(String... buttons) {
        Game.open(new TwitchChatConfigScreen(null));
        for (String button : buttons) Game.press(button);
    }

    @Test
    void configScreenLogsInTogglesTheModAndSavesOnDone() throws Exception {
        Game.freshConfig();
        Game.open(new ModMenuIntegration().getModConfigScreenFactory().create(null));
        Game.press("Reconnect chat");
        assertTrue(shows("Chat: Enter a Twitch Client ID"));
        Game.field(0).method_1852(" " + Game.CLIENT_ID + " ");
        // Emptying the clipboard first lets until() notice when the login code arrives.
        CLIPBOARD.method_1455("");
        Game.press("Connect Twitch");
        Game.until("login code", () -> !CLIPBOARD.method_1460().isEmpty());
        String code = CLIPBOARD.method_1460();
        // The address opened for login ends with the same code that was copied.
        assertTrue(class_156.opened.getLast().endsWith(code));
        assertTrue(shows("Code copied: " + code));
        CLIPBOARD.method_1455("");
        class_156.opened.clear();
        Game.press("Copy Code");
        assertEquals(code, CLIPBOARD.method_1460());
        assertTrue(class_156.opened.getLast().endsWith(code));
        Game.TWITCH.approve(code, "streamer");
        Game.until("chat connected", () -> shows("Chat: Connected to 1 Twitch chat"));
        assertTrue(shows("Twitch account connected") && shows("Disconnect Twitch"));
        assertEquals(Game.CLIENT_ID, config().clientId);

        // Pressing "Mod: ON" must save only the enabled flag; the button then reads "Mod: OFF".
        changes("Mod: ON", "enabled");
        Game.press("Reconnect chat");
        // Waits for the reconnect to settle before reading the disabled status.
        Thread.sleep(1_000);
        assertTrue(shows("Chat: Twitch chat is disabled"));
        changes("Mod: OFF", "enabled");
        Game.press("Done");
        assertNull(Game.screen());
        // Done closes the screen, and with the mod enabled again chat reconnects.
        Game.until("chat reconnected", () -> TwitchChatBridgeClient.service().status().startsWith("Connected to"));

        open("Disconnect Twitch");
        // Disconnecting empties the saved access token.
        assertTrue(saved().get("accessToken").getAsString().isEmpty());
        Game.field(0).method_1852("other-client");
        Game.press("Done");
        assertEquals("other-client", saved().get("clientId").getAsString());
    }

    @Test
    void loginWithoutTheRedemptionScopeOffersAnUpgrade() throws Exception {
        Game.freshConfig().clientId = Game.CLIENT_ID;
        HttpJson http = new HttpJson(ForkJoinPool.commonPool(), null);
        // A device-flow login with only the two chat scopes gives a token without the redemption
        // scope.
        JsonObject device = http.postForm("https://id.twitch.tv/oauth2/device",
                Map.of("client_id", Game.CLIENT_ID, "scopes", "user:read:chat user:write:chat")).join();
        Game.TWITCH.approve(device.get("user_code").getAsString(), "modcat");
        config().accessToken = http.postForm("https://id.twitch.tv/oauth2/token", Map.of("client_id", Game.CLIENT_ID,
                "device_code", device.get("device_code").getAsString(),
                "grant_type", "urn:ietf:params:oauth:grant-type:device_code")).join().get("access_token").getAsString();
        ConfigManager.save();
        open();
        TwitchChatBridgeClient.service().reconnect();
        Game.until("upgrade offered", () -> shows("Upgrade Twitch Login"));
        CLIPBOARD.method_1455("");
        Game.press("Upgrade");
        Game.until("new login code", () -> !CLIPBOARD.method_1460().isEmpty());
        Game.TWITCH.approve(CLIPBOARD.method_1460(), "modcat");
        Game.until("full login", () -> shows("Disconnect Twitch"));
        assertTrue(TwitchChatBridgeClient.auth().canReadRedemptions());
        // After the upgrade, chat subscribes to redemption events while exactly one session stays
        // open.
        Game.until("chat with redemptions", () -> Game.TWITCH.subscribed("modcat", "channel.channel_points_custom_reward_redemption.add"));
        assertEquals(1, Game.TWITCH.sessions());
        Game.open(null);
    }

    @Test
    void channelsScreenAddsTogglesSelectsEditsRemovesAndPages() throws Exception {
        Game.freshConfig();
        open("Channels");
        // "#Alpha" is saved as "alpha", the blank entry is ignored and "ALPHA" is rejected as a
        // duplicate, which leaves six channels; zeta, the sixth, lands on page 2.
        for (String login : List.of("#Alpha", "beta", "gamma", "delta", "epsilon", "zeta", " ", "ALPHA")) {
            Game.field(0).method_1852(login);
            Game.press("Add");
        }
        saved();
        assertEquals(List.of("alpha", "beta", "gamma", "delta", "epsilon", "zeta"), config().channels.stream().map(c -> c.login).toList());
        assertTrue(shows("Page 2") && shows("#zeta · ON") && !shows("★ #alpha"));
        Game.press("<");
        assertTrue(shows("Page 1") && shows("★ #alpha · ON"));
        // The star marks the active channel, and pressing its row toggles whether that channel is
        // enabled.
        changes("★ #alpha", "channels");
        assertTrue(shows("★ #alpha · OFF"));
        Game.press(">");
        changes("Send Here", "activeChannel");
        assertTrue(shows("★ #zeta"));
        // Removing the active channel also changes activeChannel, which is expected to become
        // beta.
        changes("Remove", "channels", "activeChannel");
        assertEquals("beta", config().activeChannel);
        assertTrue(shows("Page 1") && !shows("#zeta"));

        Game.press("Edit");
        for (String button : List.of("Muted", "Prefix color", "Avatars", "Badges", "Emotes & GIFs")) changes(button, "channels");
        Game.field(0).method_1852("AL");
        Game.press("Done");
        assertTrue(shows("★ #beta"));
        saved();
        assertEquals(JsonParser.parseString("{login:alpha,enabled:false,muted:true,prefix:AL,color:" + 0x3B82F6
                        + ",showAvatars:false,showBadges:false,showEmotes:false}"),
                new Gson().toJsonTree(config().findChannel("alpha")));
        Game.open(null);
    }

    @Test
    void settingsButtonsSaveTheSettingTheyName() throws Exception {
        // Each row names a screen and then gives label and field pairs. An empty field name means
        // the button is pressed only to open a subpage, as "Disk Cache" does.
        String[][] screens = {
                {"Display", "Badges", "showBadges", "Animated", "showAnimatedImages",
                        "Twitch", "showTwitchEmotes", "Dark", "darkEmotes", "7TV", "enable7Tv",
                        "BTTV", "enableBttv", "FFZ", "enableFfz", "Connection", "showConnectionMessages",
                        "Channel prefixes", "showChannelPrefixes", "Timestamps", "showTimestamps",
                        "Reply", "showReplies", "Sub/raid", "showChatEvents",
                        "Channel point redemptions", "showChannelPointRedemptions"},
                {"Mention", "Alerts", "nameMentionAlerts", "Cycle sound", "mentionSoundId",
                        "Volume", "mentionSoundVolume", "Pitch", "mentionSoundPitch", "Cooldown", "mentionCooldownSeconds"},
                {"Performance", "GIF limit", "gifFpsLimit", "Pause", "pauseAnimationsWhenChatClosed",
                        "Maximum simultaneous", "maxImageDownloads", "Maximum completed", "maxTextureUploadsPerTick",
                        "Disk Cache", "", "Disk cache", "diskCacheEnabled", "Limit", "diskCacheLimitMb"}};
        for (String[] screen : screens) {
            Game.freshConfig();
            open("All Settings", screen[0]);
            for (int i = 1; i < screen.length; i += 2) {
                if (screen[i + 1].isEmpty()) Game.press(screen[i]);
                else changes(screen[i], screen[i + 1]);
            }
        }
        Game.freshConfig();
        open("All Settings", "Display");
        // Each press moves the channel icon mode on one step, checked on the reopened screen.
        for (String mode : List.of("Off", "Shared only", "Every chat")) {
            Game.press("Channel icons");
            saved();
            assertTrue(shows("Channel icons: " + mode));
        }
        // Three presses cycle through the moderation modes, and each one saves only
        // moderationMode.
        for (String mode : List.of("Leave alone", "Remove", "Cross out")) {
            changes("Deleted", "moderationMode");
            assertTrue(shows("Deleted: " + mode));
        }
        Game.open(null);
    }

    @Test
    void mentionFieldsAndTestAlertAndFilterLists() throws Exception {
        Game.freshConfig();
        open("All Settings", "Mention Alerts");
        List<class_1113> played = Game.CLIENT.method_1483().played;
        Game.field(0).method_1852("Stevie, Boss");
        // Each pair gives the typed sound id and the sound expected to play. An unknown or invalid
        // id plays the pling sound, but the typed text is still saved.
        for (String[] sound : new String[][] {{"minecraft:block.amethyst_block.chime", "minecraft:block.amethyst_block.chime"},
                {"minecraft:no.such.sound", "minecraft:block.note_block.pling"}, {"Not A Sound!", "minecraft:block.note_block.pling"}}) {
            Game.field(1).method_1852(sound[0]);
            Game.press("Test alert");
            assertEquals(sound[0], config().mentionSoundId);
            class_1113 last = played.getLast();
            assertEquals(List.of(sound[1], 0.8f, 1.35f), List.of(last.sound().id().toString(), last.volume(), last.pitch()));
        }
        assertEquals("Stevie, Boss", saved().get("mentionAliases").getAsString());

        Game.press("Done");
        Game.press("Filters");
        // Users are split on commas, trimmed, stripped of '@' and lowercased, with empty entries
        // and duplicates dropped. Words are split on commas and newlines.
        Game.field(0).method_1852("Spammer, @Bot_2,, spammer");
        Game.field(1).method_1852("Buy Now, free\ngold");
        Game.press("Done");
        saved();
        assertEquals(List.of("spammer", "bot_2"), config().blockedUsers);
        assertEquals(List.of("buy now", "free", "gold"), config().blockedWords);
        Game.open(null);
    }

    @Test
    void exportImportKeepsTokensOutOfTheCodeAndRefusesBadCodes() throws Exception {
        TwitchChatConfig config = Game.freshConfig();
        config.accessToken = "secretaccess";
        config.refreshToken = "secretrefresh";
        config.authenticatedLogin = "secretlogin";
        config.addChannel("exportchan");
        ConfigManager.save();
        open("All Settings", "Export / Import");
        Game.press("Copy export code");
        String code = CLIPBOARD.method_1460();
        assertTrue(shows("Settings copied without OAuth tokens"));
        // The code is a five-character header followed by URL-safe Base64, and the decoded body
        // must not contain any token.
        assertFalse(new String(Base64.getUrlDecoder().decode(code.substring(5))).contains("secret"));
        config().removeChannel("exportchan");
        config().accessToken = "secretnew";
        ConfigManager.save();
        // The import brings back the exported channel but keeps the tokens already in the config,
        // so the newer access token survives.
        Game.press("Import clipboard");
        assertTrue(shows("Settings imported"));
        JsonObject imported = saved();
        assertEquals("exportchan", imported.get("activeChannel").getAsString());
        assertEquals("secretnew", imported.get("accessToken").getAsString());
        assertEquals("secretrefresh", imported.get("refreshToken").getAsString());

        // Keeps the header plus about half of the Base64 body, rounded down to a multiple of four
        // characters so that it still decodes. A 400-character body keeps 200.
        String cut = code.substring(0, 5 + (code.length() - 5) / 8 * 4);
        for (String[] bad : new String[][] {{"hello", "Clipboard does not contain Twitch Chat Bridge settings"}, {cut, "The settings code is damaged or incomplete"}}) {
            CLIPBOARD.method_1455(bad[0]);
            Game.press("Import clipboard");
            assertTrue(shows(bad[1]), bad[0]);
            // A refused import leaves the saved config exactly as it was.
            assertEquals(imported, saved());
        }
        Game.open(null);
    }
}
