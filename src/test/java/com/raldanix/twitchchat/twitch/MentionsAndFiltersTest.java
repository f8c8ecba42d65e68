package com.raldanix.twitchchat.twitch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.raldanix.twitchchat.config.ConfigManager;
import com.raldanix.twitchchat.config.TwitchChatConfig;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

import tv.twitch.standin.TwitchStandIn;

class MentionsAndFiltersTest {
    /** A member of the shared game harness (com.raldanix.twitchchat.Game). */
    static Object game(String member, Object... args) throws Throwable {
        Class<?> game = Class.forName("com.raldanix.twitchchat.Game");
        for (Method method : game.getDeclaredMethods()) {
            if (!method.getName().equals(member)) continue;
            method.setAccessible(true);
            try {
                return method.invoke(null, args);
            } catch (InvocationTargetException exception) {
                throw exception.getCause();
            }
        }
        Field field = game.getDeclaredField(member);
        field.setAccessible(true);
        return field.get(null);
    }

    static TwitchStandIn twitch() throws Throwable {
        return (TwitchStandIn) game("TWITCH");
    }

    /** Sounds played while this message reaches chat; the text ends with a word of its own. */
    private static int sounds(String chatter, String text) throws Throwable {
        List<?> played = class_310.method_1551().method_1483().played;
        int before = played.size();
        twitch().say("streamer", chatter, text);
        game("awaitChat", text.substring(text.lastIndexOf(' ') + 1));
        return played.size() - before;
    }

    @Test
    void mentionsPlayTheAlertOncePerCooldown() throws Throwable {
        game("connect", "streamer", new String[] {"streamer"});
        TwitchChatConfig config = ConfigManager.get();
        config.mentionAliases = "boss, big chief";
        config.mentionCooldownSeconds = 0;
        assertEquals(0, sounds("viewer", "steven and mrsteve and streamers mentionNone"));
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
    void filtersHideMessages() throws Throwable {
        game("connect", "streamer", new String[] {"streamer", "partner"});
        TwitchChatConfig config = ConfigManager.get();
        config.mentionCooldownSeconds = 0;
        config.blockedUsers = List.of("@ModCat");
        config.blockedWords = List.of("Spoiler");
        config.findChannel("partner").muted = true;
        config.showChannelPointRedemptions = false;
        ConfigManager.save();
        TwitchStandIn twitch = twitch();
        twitch.say("streamer", "modcat", "steve filterUser");
        twitch.say("streamer", "viewer", "big SPOILERS filterWord");
        twitch.say("partner", "viewer", "filterMuted");
        twitch.redeem("streamer", "viewer", 100, "Hydrate", "filterReward");
        assertEquals(0, sounds("viewer", "filterShown"));
        String chat = game("chat").toString();
        for (String word : List.of("filterUser", "filterWord", "filterMuted", "filterReward")) assertFalse(chat.contains(word), chat);
    }
}
