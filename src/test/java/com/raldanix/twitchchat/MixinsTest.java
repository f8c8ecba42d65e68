/*
 * Checks behaviour the mod adds to the game's chat HUD and font. One test adds three lines and
 * applies the moderation hook in each mode. Leaving alone changes nothing; crossing out twice
 * marks only the prefixed line and adds the suffix once, with the plain text kept in comp_894;
 * removal drops the moderated lines. The other checks that the font answers the mod's font ID with
 * the image registry and the default font with something else.
 */
package com.raldanix.twitchchat;

import static org.junit.jupiter.api.Assertions.*;

import com.raldanix.twitchchat.chat.TwitchChatHistory;
import com.raldanix.twitchchat.config.TwitchChatConfig.ModerationMode;
import com.raldanix.twitchchat.render.ImageGlyphRegistry;

import java.util.List;
import java.util.Set;

import net.minecraft.class_11603;
import net.minecraft.class_11719;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_303;
import net.minecraft.class_327;
import net.minecraft.class_338;
import net.minecraft.class_7591;

import org.junit.jupiter.api.Test;

class MixinsTest {
    @Test
    void moderationRewritesTheChatHistory() {
        class_338 hud = Game.CLIENT.field_1705.method_1743();
        TwitchChatHistory history = (TwitchChatHistory) hud;
        // nanoTime keeps the words unique, because every test shares one chat.
        String a = "moderated" + System.nanoTime(), b = a + "b";
        // Each line's text equals its last constructor argument. Only the "TCB:"-prefixed lines
        // are expected to be moderated, while the bare a line, sharing the word, must survive.
        for (String id : List.of("TCB:" + a, "TCB:" + b, a)) hud.method_44811(class_2561.method_43470(id), null, new class_7591(0, null, null, id));
        history.twitchChatBridge$moderate(Set.of(a), ModerationMode.LEAVE_ALONE);
        assertEquals(List.of("TCB:" + a, "TCB:" + b, a), texts(a));
        history.twitchChatBridge$moderate(Set.of(a), ModerationMode.CROSS_OUT);
        // Applied twice to show the suffix and strikethrough are not added again.
        history.twitchChatBridge$moderate(Set.of(a), ModerationMode.CROSS_OUT);
        assertEquals(List.of("TCB:" + a + " [removed by Twitch]", "TCB:" + b, a), texts(a));
        class_303 crossed = Game.lastLineContaining(a + " [removed");
        assertTrue(crossed.comp_893().method_10866().isStrikethrough());
        // comp_894().comp_902() still holds the text from before crossing out.
        assertEquals("TCB:" + a, crossed.comp_894().comp_902());
        history.twitchChatBridge$moderate(Set.of(a, b), ModerationMode.REMOVE);
        // REMOVE also drops the line that was already crossed out, leaving only the bare a line.
        assertEquals(List.of(a), texts(a));
    }

    @Test
    void fontMixinAnswersTheModFontOnly() {
        class_327 font = Game.CLIENT.field_1772;
        ImageGlyphRegistry images = TwitchChatBridgeClient.images();
        // The registry must be the very object returned for the mod's font, while the default font
        // must get a different, non-null one.
        assertSame(images, font.method_72732(new class_11719.class_11721(ImageGlyphRegistry.FONT_ID)));
        class_11603 other = font.method_72732(new class_11719.class_11721(class_2960.method_60656("default")));
        assertNotNull(other);
        assertNotSame(images, other);
    }

    private static List<String> texts(String word) {
        return Game.chat().stream().filter(line -> line.contains(word)).toList();
    }
}
