/*
 * Sends chat through Game.TWITCH and counts the sounds added to the client's played list to check
 * mention alerts. It then checks that blocked users, blocked words, muted channels and hidden
 * redemptions keep messages out of chat.
 */
package com.raldanix.twitchchat.twitch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.raldanix.twitchchat.Game;
import com.raldanix.twitchchat.config.ConfigManager;
import com.raldanix.twitchchat.config.TwitchChatConfig;

import java.util.List;

import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

import tv.twitch.standin.TwitchStandIn;

class MentionsAndFiltersTest {
    /** Sounds played while this message reaches chat; the text ends with a word of its own. */
    private static int sounds(String chatter, String text) throws Exception {
        // The text's last word is the marker awaitChat waits for, so the count covers sounds up to
        // this message's arrival; hidden messages below are therefore sent with say alone.
        List<?> played = class_310.method_1551().method_1483().played;
        int before = played.size();
        Game.TWITCH.say("streamer", chatter, text);
        Game.awaitChat(text.substring(text.lastIndexOf(' ') + 1));
        return played.size() - before;
    }

    @Test
    void mentionsPlayTheAlertOncePerCooldown() throws Exception {
        Game.connect("streamer", "streamer");
        TwitchChatConfig config = ConfigManager.get();
        config.mentionAliases = "boss, big chief";
        config.mentionCooldownSeconds = 0;
        // Names only inside longer words do not count: steven, mrsteve, streamers.
        assertEquals(0, sounds("viewer", "steven and mrsteve and streamers mentionNone"));
        // The channel owner's own message gives no alert even with Steve, the login and an alias
        // in it.
        assertEquals(0, sounds("streamer", "Steve streamer boss mentionOwn"));
        assertEquals(1, sounds("viewer", "hey STEVE! mentionMinecraft"));
        assertEquals(1, sounds("viewer", "@streamer gg mentionLogin"));
        assertEquals(1, sounds("viewer", "thanks big chief mentionAlias"));
        config.mentionCooldownSeconds = 60;
        assertEquals(0, sounds("viewer", "boss again mentionCooldown"));
        config.mentionCooldownSeconds = 0;
        config.nameMentionAlerts = false;
        assertEquals(0, sounds("viewer", "steve mentionOff"));
    }

    @Test
    void filtersHideMessages() throws Exception {
        Game.connect("streamer", "streamer", "partner");
        TwitchChatConfig config = ConfigManager.get();
        config.mentionCooldownSeconds = 0;
        // Entries match regardless of case and a leading @: @ModCat hides modcat, and Spoiler
        // hides SPOILERS inside a longer word.
        config.blockedUsers = List.of("@ModCat");
        config.blockedWords = List.of("Spoiler");
        config.findChannel("partner").muted = true;
        config.showChannelPointRedemptions = false;
        ConfigManager.save();
        TwitchStandIn twitch = Game.TWITCH;
        twitch.say("streamer", "modcat", "steve filterUser");
        twitch.say("streamer", "viewer", "big SPOILERS filterWord");
        twitch.say("partner", "viewer", "filterMuted");
        twitch.redeem("streamer", "viewer", 100, "Hydrate", "filterReward");
        // The shown message is awaited after the four filtered ones were sent, and then none of
        // their markers may be in the chat text.
        assertEquals(0, sounds("viewer", "filterShown"));
        String chat = Game.chat().toString();
        for (String word : List.of("filterUser", "filterWord", "filterMuted", "filterReward")) assertFalse(chat.contains(word), chat);
    }
}
