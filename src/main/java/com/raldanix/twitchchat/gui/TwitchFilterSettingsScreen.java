/*
 * Edits the blocked user list and the blocked word list as two comma-separated text fields. Init
 * fills the fields from the config lists joined with ", ". The lists are only rebuilt and saved
 * when the screen closes, so typed changes are not stored before then.
 */
package com.raldanix.twitchchat.gui;

import com.raldanix.twitchchat.config.ConfigManager;

import java.util.ArrayList;
import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
final class TwitchFilterSettingsScreen extends class_437 {
    private final class_437 parent;
    private class_342 users;
    private class_342 words;

    TwitchFilterSettingsScreen(class_437 parent) {
        super(class_2561.method_43470("Twitch Chat Filters"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        int panelWidth = Math.min(420, this.field_22789 - 20);
        int left = (this.field_22789 - panelWidth) / 2;
        users = new class_342(this.field_22793, left, 48, panelWidth, 20, class_2561.method_43470("Blocked users"));
        // Caps typed input at 500 characters for users and 1000 for words.
        users.method_1880(500);
        users.method_1852(String.join(", ", ConfigManager.get().blockedUsers));
        users.method_47404(class_2561.method_43470("user1, user2"));
        method_37063(users);
        words = new class_342(this.field_22793, left, 94, panelWidth, 20, class_2561.method_43470("Blocked words"));
        words.method_1880(1000);
        words.method_1852(String.join(", ", ConfigManager.get().blockedWords));
        words.method_47404(class_2561.method_43470("word or phrase, another"));
        method_37063(words);
        method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> method_25419())
                .method_46434(left, this.field_22790 - 28, panelWidth, 20).method_46431());
    }

    /**
     * Splits on commas or line breaks, trims each piece and drops blank ones, so "alice, ,bob\n"
     * gives [alice, bob]. The result is wrapped in a new ArrayList, so it can be changed later.
     */
    private static ArrayList<String> split(String value) {
        return new ArrayList<>(Arrays.stream(value.split("[,\\n]")).map(String::trim)
                .filter(item -> !item.isBlank()).toList());
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        super.method_25394(graphics, mouseX, mouseY, delta);
        graphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 14, 0xFFFFFFFF);
        // Each caption is drawn 12 pixels above its field, starting at the field's x.
        graphics.method_51433(this.field_22793, "Blocked Twitch users (comma separated)", users.method_46426(), 36, 0xFFAAAAAA, false);
        graphics.method_51433(this.field_22793, "Blocked message text (case-insensitive substrings)", words.method_46426(), 82, 0xFFAAAAAA, false);
    }

    @Override
    public void method_25419() {
        // Both lists are replaced in full, so clearing a field empties that list.
        ConfigManager.get().blockedUsers = split(users.method_1882());
        ConfigManager.get().blockedWords = split(words.method_1882());
        ConfigManager.save();
        this.field_22787.method_1507(parent);
    }
}
