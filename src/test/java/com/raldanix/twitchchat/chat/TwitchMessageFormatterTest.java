/*
 * Sends chat messages through Game.TWITCH and compares the text and styles of the resulting chat
 * lines with expected strings. The expected image parts come from the same image helper the client
 * uses, so the tests compare rendered text, not raw URLs. Each test calls connect() first; the
 * static config and channel fields then point at the live settings, so the toggles a test sets
 * take effect on the next message.
 */
package com.raldanix.twitchchat.chat;

import static org.junit.jupiter.api.Assertions.*;

import com.raldanix.twitchchat.Game;
import com.raldanix.twitchchat.TwitchChatBridgeClient;
import com.raldanix.twitchchat.config.ConfigManager;
import com.raldanix.twitchchat.config.TwitchChatConfig;

import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2583;
import net.minecraft.class_303;

import org.junit.jupiter.api.Test;

import tv.twitch.standin.TwitchStandIn;

class TwitchMessageFormatterTest {
    private static final String CDN = "https://static-cdn.jtvnw.net/";
    private static final String DANCE = "emotesv2_9d8c7b6a5f4e4d3c2b1a0f9e8d7c6b5a";
    private static TwitchStandIn twitch;
    private static TwitchChatConfig config;
    private static TwitchChatConfig.ChannelConfig channel;

    private static void connect() throws Exception {
        twitch = Game.TWITCH;
        Game.connect("streamer", "streamer");
        config = ConfigManager.get();
        channel = config.findChannel("streamer");
    }

    /**
     * Blocks until a chat line containing the word appears, then returns the last such line.
     */
    private static class_303 await(String word) throws Exception {
        Game.awaitChat(word);
        return Game.lastLineContaining(word);
    }

    private static String say(String chatter, String text) throws Exception {
        twitch.say("streamer", chatter, text);
        // The first word of the text is used as the marker, so each message starts with a unique
        // token such as "t2own".
        return await(text.split(" ")[0]).comp_893().getString();
    }

    private static String img(String key, boolean animated) {
        return TwitchChatBridgeClient.images().image(key, key, 9, animated).getString();
    }

    private static String avatar(String login) {
        return img(CDN + "jtv_user_pictures/" + login + "-profile_image-70x70.png", false);
    }

    private static String emote(String id, String kind) {
        return img(CDN + "emoticons/v2/" + id + "/" + kind + "/1.0", kind.startsWith("animated"));
    }

    /**
     * Walks the styled segments of the line and returns the colour of the first segment whose text
     * equals part exactly. If no segment matches, found stays null and the call throws a
     * NullPointerException.
     */
    private static Integer color(class_303 line, String part) {
        class_2583[] found = {null};
        line.comp_893().visit((text, style) -> {
            if (found[0] == null && text.equals(part)) found[0] = style;
        }, class_2583.field_24360);
        return found[0].getColor();
    }

    @Test
    void chatMessageBecomesTaggedLineWithNameBadgeAndEmoteImages() throws Exception {
        connect();
        String id = twitch.say("streamer", "viewer", "t2job Kappa");
        class_303 line = await("t2job");
        // Subscriber tier 3 in the streamer channel resolves to a URL built from the name-based
        // UUID of "streamer/subscriber/3".
        String badge = img(CDN + "badges/v1/" + UUID.nameUUIDFromBytes("streamer/subscriber/3".getBytes()) + "/1", false);
        // The expected order is channel avatar, "#streamer" prefix, badge, display name, then the
        // message with Kappa drawn as Twitch emote 25.
        assertEquals(avatar("streamer") + " #streamer " + badge + " Viewer: t2job " + emote("25", "static/dark"),
                line.comp_893().getString());
        assertEquals(0xFF7F50, color(line, "Viewer"));
        assertEquals(0x9146FF, color(line, "#streamer "));
        // The line is tagged "TCB:" plus the message id, and clicking it runs "/tc replyto" with
        // that id.
        assertEquals("TCB:" + id, line.comp_894().comp_902());
        assertEquals(new class_2558.class_10609("/tc replyto " + id), line.comp_893().method_10866().getClickEvent());
    }

    @Test
    void channelIconFollowsItsModeAndPrefixFallsBackToLogin() throws Exception {
        connect();
        channel.showBadges = false;
        config.showChannelAvatarForEveryChat = false;
        // With badges off and avatars limited to shared chats, a message in the channel itself
        // shows only the prefix and name.
        assertEquals("#streamer Viewer: t2own", say("viewer", "t2own"));
        twitch.shared("streamer", "partner", "viewer", "t2shared");
        // A shared message still gets the source channel's avatar and prefix.
        assertEquals(avatar("partner") + " #partner Viewer: t2shared", await("t2shared").comp_893().getString());
        config.showChannelAvatars = false;
        channel.prefix = "ST";
        channel.color = 0x123456;
        twitch.shared("streamer", "partner", "viewer", "t2off");
        class_303 line = await("t2off");
        // A custom prefix and colour replace the login-based prefix.
        assertEquals("ST Viewer: t2off", line.comp_893().getString());
        assertEquals(0x123456, color(line, "ST "));
        config.showChannelAvatars = config.showChannelAvatarForEveryChat = true;
        channel.showAvatars = config.showChannelPrefixes = false;
        assertEquals("t2grey: t2plain", say("t2grey", "t2plain"));
        assertEquals(0xB9A3E3, color(await("t2plain"), "t2grey"));
    }

    @Test
    void emotesFollowTheirSettings() throws Exception {
        connect();
        config.showChannelAvatars = config.showChannelPrefixes = config.showBadges = false;
        // In order, the words map to Twitch emote 25, an animated Twitch emote, a static and an
        // animated 7TV emote, a BTTV emote and an FFZ emote.
        assertEquals("Viewer: t2emotes " + emote("25", "static/dark") + " " + emote(DANCE, "animated/dark") + " "
                + img("7tv:01F6MQ33FG000FFJ97ZB8MWV52", false) + " " + img("7tv:01F6MZGCNG000255K4X1K0NNN2", true) + " "
                + img("bttv:56e9f494fff3cc5c35e5287e", false) + " " + img("ffz:128054", false),
                say("viewer", "t2emotes Kappa streamerDance EZ catJAM monkaS OMEGALUL"));
        config.showAnimatedImages = config.darkEmotes = false;
        // With animation and dark mode off, Twitch emotes switch to static/light and the animated
        // 7TV emote is drawn still.
        assertEquals("Viewer: t2static " + emote("25", "static/light") + " " + emote(DANCE, "static/light") + " "
                + img("7tv:01F6MZGCNG000255K4X1K0NNN2", false), say("viewer", "t2static Kappa streamerDance catJAM"));
        config.showTwitchEmotes = false;
        // Turning Twitch emotes off leaves "Kappa" as plain text while the 7TV emote still
        // renders.
        assertEquals("Viewer: t2twitchoff Kappa " + img("7tv:01F6MQ33FG000FFJ97ZB8MWV52", false), say("viewer", "t2twitchoff Kappa EZ"));
        config.showTwitchEmotes = true;
        channel.showEmotes = false;
        // Turning emotes off for the channel leaves every emote as text, whatever the global
        // switches say.
        assertEquals("Viewer: t2noemote Kappa EZ", say("viewer", "t2noemote Kappa EZ"));
    }

    @Test
    void replyShowsTrimmedParentPreviewAndTimestampsAndMentionsStandOut() throws Exception {
        connect();
        config.showChannelAvatars = config.showChannelPrefixes = config.showBadges = false;
        String parent = twitch.say("streamer", "viewer", "t2parent " + "x".repeat(50));
        await("t2parent");
        twitch.reply("streamer", "partner", parent, "t2child");
        class_303 line = await("t2child");
        // The parent's 59-character text is cut to its first 40 characters, "t2parent " plus 31
        // x's, and followed by an ellipsis.
        String preview = "↪ @Viewer: t2parent " + "x".repeat(31) + "… ";
        assertEquals("Partner: " + preview + "t2child", line.comp_893().getString());
        assertEquals(class_124.field_1080.color, color(line, preview));
        // Only the preview is coloured; the reply body keeps no colour of its own.
        assertNull(color(line, "t2child"));
        config.showReplies = false;
        config.showTimestamps = true;
        twitch.reply("streamer", "partner", parent, "t2bare");
        // With replies hidden and timestamps on, the line starts with a bracketed HH:MM time.
        assertTrue(await("t2bare").comp_893().getString().matches("\\[\\d\\d:\\d\\d] Partner: t2bare"));
        say("viewer", "t2steve hi Steve");
        // A message containing "Steve" is highlighted as a whole, in a single segment coloured
        // class_124.field_1054.
        assertEquals(class_124.field_1054.color, color(await("t2steve"), "t2steve hi Steve"));
    }
}
