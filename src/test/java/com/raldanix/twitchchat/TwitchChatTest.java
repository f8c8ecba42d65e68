package com.raldanix.twitchchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanix.twitchchat.config.ConfigManager;
import com.raldanix.twitchchat.config.TwitchChatConfig;
import com.raldanix.twitchchat.gui.TwitchChatConfigScreen;
import com.raldanix.twitchchat.twitch.TwitchAuthManager;

import net.minecraft.class_2558;
import net.minecraft.class_2583;
import net.minecraft.class_408;

import org.junit.jupiter.api.Test;

class TwitchChatTest {
    static String text(String part) {
        return Game.lastLineContaining(part).comp_893().getString();
    }

    @Test
    void deviceLoginThenChatBothWays() throws Exception {
        Game.connect("streamer", "streamer", "partner");
        assertEquals(TwitchAuthManager.AuthState.CONNECTED, TwitchChatBridgeClient.auth().state());
        assertEquals("streamer", ConfigManager.get().authenticatedLogin);
        Game.TWITCH.say("streamer", "viewer", "t1hello Kappa");
        Game.awaitChat("Viewer: t1hello");
        // A bare message goes to the active channel, and the echoed line is tagged #streamer.
        Game.command("tc t1sent here");
        Game.awaitChat("Streamer: t1sent here");
        assertTrue(text("t1sent").contains("#streamer "));
        // An @login prefix sends to that channel instead, tagging the line #partner.
        Game.command("tc @partner t1elsewhere");
        Game.awaitChat("Streamer: t1elsewhere");
        assertTrue(text("t1elsewhere").contains("#partner "));
    }

    @Test
    void missingChannelLeavesTheOthersJoined() throws Exception {
        Game.login("streamer", "partner", "t1nobody");
        // Waits for either outcome so that a "not found" status ends the wait early. The status
        // must then count the one chat that did join.
        Game.until("chat connected or failed", () -> TwitchChatBridgeClient.service().status().matches("Connected to.*|.*not found.*"));
        assertEquals("Connected to 1 Twitch chat", TwitchChatBridgeClient.service().status());
        Game.until("subscriptions in #partner", () -> Game.TWITCH.subscribed("partner"));
    }

    @Test
    void silentConnectionAfterAMoveReconnectsOnce() throws Exception {
        Game.connect("streamer", "streamer");
        int moved = Game.TWITCH.connections() + 1;
        Game.TWITCH.reconnect();
        Game.until("session moved", () -> Game.TWITCH.connections() == moved);
        Game.TWITCH.stall();
        // A longer timeout, since reconnection waits for the silence to be noticed.
        Game.until("reconnected after the silence", 45_000, () -> Game.TWITCH.connections() > moved);
        Thread.sleep(3_000);
        // After three more seconds there must be exactly one extra connection, not a chain of
        // retries.
        assertEquals(moved + 1, Game.TWITCH.connections());
        Game.TWITCH.say("streamer", "viewer", "t1silent no more");
        Game.awaitChat("Viewer: t1silent no more");
    }

    @Test
    void reconnectPressedTwiceKeepsOneConnection() throws Exception {
        Game.connect("streamer", "streamer");
        int before = Game.TWITCH.connections();
        Game.open(new TwitchChatConfigScreen(null));
        Game.press("Reconnect chat");
        // Two presses in a row must still lead to only one new connection, which is checked after
        // the pause below.
        Game.press("Reconnect chat");
        Game.until("chat reconnected", () -> Game.TWITCH.connections() > before && Game.TWITCH.subscribed("streamer"));
        // Gives a late second connection time to appear before counting.
        Thread.sleep(1_000);
        assertEquals(before + 1, Game.TWITCH.connections());
        Game.open(null);
    }

    @Test
    void expiredTokenRefreshedAtStartAndRevocationShown() throws Exception {
        Game.connect("viewer");
        String expired = ConfigManager.get().accessToken;
        Game.TWITCH.expire("viewer");
        // Closing and starting the service again makes it start with the now-expired token in the
        // settings.
        TwitchChatBridgeClient.service().close();
        Game.until("old session closed", () -> !Game.TWITCH.subscribed("viewer"));
        TwitchChatBridgeClient.service().start();
        Game.until("chat connected again", () -> Game.TWITCH.subscribed("viewer")
                && TwitchChatBridgeClient.service().status().startsWith("Connected to"));
        // A different token shows that start-up refreshed it.
        assertNotEquals(expired, ConfigManager.get().accessToken);
        Game.command("tc t1renewed");
        Game.awaitChat("Viewer: t1renewed");

        // Taken before the revocation, so only the notice it causes matches.
        int tick = Game.CLIENT.ticks;
        Game.TWITCH.revoke();
        CommandsTest.awaitSince(tick, "subscription was revoked");
        assertEquals(0xFF5555, CommandsTest.color("subscription was revoked"));
    }

    @Test
    void sharedChatCopyShownOnce() throws Exception {
        Game.connect("streamer", "streamer", "partner");
        Game.TWITCH.shared("streamer", "partner", "viewer", "t1shared words");
        Game.TWITCH.say("streamer", "viewer", "t1after shared");
        Game.awaitChat("t1after");
        // The shared copy and the original must give one line. Waiting for the later message first
        // ensures both were processed.
        assertEquals(1, Game.chat().stream().filter(line -> line.contains("t1shared")).count());
    }

    @Test
    void noticesAndSilentRedemptionInOwnChannel() throws Exception {
        Game.connect("streamer", "streamer");
        Game.TWITCH.notice("streamer", "T1Fan", "sub", null);
        Game.awaitChat("[Twitch #streamer] T1Fan subscribed at Tier 1.");
        Game.TWITCH.notice("streamer", "T1Raider", "raid", "42");
        Game.awaitChat("42 raiders from T1Raider have joined!");
        // Game.connect waits only for TWITCH.subscribed(channel), so the redemption subscription
        // is awaited by its type before redeeming.
        Game.until("redemption subscription", () -> Game.TWITCH.subscribed("streamer", "channel.channel_points_custom_reward_redemption.add"));
        Game.TWITCH.redeem("streamer", "T1Fan", 250, "T1Hydrate", null);
        Game.awaitChat("[Channel Point Redemption] T1Fan redeemed T1Hydrate (250 points)");
    }

    @Test
    void moderationCrossesOutAndRemovesLines() throws Exception {
        Game.connect("streamer", "streamer");
        String deleted = Game.TWITCH.say("streamer", "viewer", "t1mod one");
        Game.TWITCH.say("streamer", "modcat", "t1mod two");
        Game.TWITCH.say("streamer", "partner", "t1mod three");
        Game.awaitChat("t1mod three");
        Game.TWITCH.delete("streamer", deleted);
        Game.until("crossed out", () -> text("t1mod one").endsWith("t1mod one [removed by Twitch]"));
        // Set on the live settings without saving, so later moderation events remove lines instead
        // of crossing them out.
        ConfigManager.get().moderationMode = TwitchChatConfig.ModerationMode.REMOVE;
        Game.TWITCH.clearUser("streamer", "modcat");
        Game.until("user cleared", () -> Game.lastLineContaining("t1mod two") == null);
        // Clearing one user must keep other users' lines.
        assertNotNull(Game.lastLineContaining("t1mod three"));
        Game.TWITCH.clear("streamer");
        // Clearing the whole chat removes every remaining t1mod line.
        Game.until("chat cleared", () -> Game.lastLineContaining("t1mod") == null);
    }

    @Test
    void clickedLineOpensReplyThatTwitchThreads() throws Exception {
        Game.connect("streamer", "streamer");
        String id = Game.TWITCH.say("streamer", "viewer", "t1question here");
        Game.awaitChat("t1question");
        class_2558[] click = {null};
        // The click event of the line's first styled part is taken.
        Game.lastLineContaining("t1question").comp_893().visit((part, style) -> {
            if (click[0] == null) click[0] = style.getClickEvent();
        }, class_2583.field_24360);
        // The click runs replyto with the Twitch message id.
        assertEquals(new class_2558.class_10609("/tc replyto " + id), click[0]);
        Game.command("tc replyto " + id);
        Game.until("chat screen", () -> Game.screen() instanceof class_408);
        // The field is pre-filled with the same @channel prefix as a plain /tc message.
        assertEquals("/tc reply @streamer ", Game.field(0).method_1882());
        ((class_408) Game.screen()).send("t1answer");
        // Sending from the pre-filled screen closes it.
        assertNull(Game.screen());
        Game.awaitChat("t1answer");
        // The echoed line shows the answer threaded under the quoted original.
        assertTrue(text("t1answer").contains("Streamer: ↪ @Viewer: t1question here t1answer"));
    }
}
