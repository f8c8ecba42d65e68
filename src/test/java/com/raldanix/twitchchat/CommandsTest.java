/*
 * Runs /tc commands through the running game and checks the chat lines they add and the colour of
 * error lines. The helpers find the last line holding a text, wait for such a line added at or
 * after a given tick, and check that an error line uses 0xFF5555. The tests cover recreating a
 * deleted settings file, opening the config screen, refusing a message with no channel selected,
 * choosing and listing channels, and replying when nothing can be answered.
 */
package com.raldanix.twitchchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanix.twitchchat.config.ConfigManager;
import com.raldanix.twitchchat.gui.TwitchChatConfigScreen;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2583;
import net.minecraft.class_303;

import org.junit.jupiter.api.Test;

class CommandsTest {
    /** The colour of the chat part holding this text, in the last line holding it. */
    static Integer color(String text) {
        // A one-element array lets the visitor lambda write the result; the last matching part
        // wins.
        Integer[] color = {null};
        Game.lastLineContaining(text).comp_893().visit((part, style) -> {
            if (part.contains(text)) color[0] = style.getColor();
        }, class_2583.field_24360);
        return color[0];
    }

    /** Waits for a line holding this text added since that tick. */
    static void awaitSince(int tick, String text) {
        Game.until("new line \"" + text + "\"", () -> {
            class_303 line = Game.lastLineContaining(text);
            // Comparing comp_892 with the start tick keeps an identical line printed earlier in
            // the shared chat from ending the wait.
            return line != null && line.comp_892() >= tick;
        });
    }

    static void awaitError(String command, String text) {
        // Read before the command runs, so a line added during the command's own tick still
        // counts.
        int tick = Game.CLIENT.ticks;
        Game.command(command);
        awaitSince(tick, text);
        assertEquals(0xFF5555, color(text));
    }

    @Test
    void startOpensConfigAndRefusesMessagesWithoutChannel() throws Exception {
        Game.freshConfig();
        Path file = FabricLoader.getInstance().getConfigDir().resolve("twitch-chat-bridge.json");
        // With the file gone, load writes it again, and a default key such as mentionSoundId must
        // then be present.
        Files.delete(file);
        ConfigManager.load();
        assertTrue(Files.readString(file).contains("\"mentionSoundId\""));

        Game.command("tc config");
        Game.until("config screen", () -> Game.screen() instanceof TwitchChatConfigScreen);
        Game.open(null);

        // Fresh settings leave no channel active, so a bare message is refused.
        awaitError("tc t1nobody hears", "Select a connected Twitch channel");
    }

    @Test
    void channelChoiceAndReplyWithoutRecentMessage() throws Exception {
        Game.TWITCH.user("t1quiet");
        Game.connect("streamer", "streamer", "t1quiet");
        Game.command("tc channel t1quiet");
        Game.awaitChat("Sending to #t1quiet");
        assertEquals("t1quiet", ConfigManager.get().activeChannel);
        // A rejected login must leave the previous choice active.
        awaitError("tc channel t1nowhere", "Channel is not configured: t1nowhere");
        assertEquals("t1quiet", ConfigManager.get().activeChannel);
        Game.command("tc channel");
        Game.awaitChat("Sending to #t1quiet; connected: streamer, t1quiet");
        // No message has arrived in #t1quiet, so reply has nothing to answer.
        awaitError("tc reply t1unanswered", "No recent Twitch message to reply to in #t1quiet");
    }
}
