/*
 * Builds a settings page of ON/OFF buttons and two multi-state buttons that edit the config object
 * returned by ConfigManager.get(). The two-column rows are laid out at init inside a centered
 * panel. Every press changes the config, saves it at once and rewrites only that button's label,
 * so the page never has to be rebuilt. The avatar and moderation buttons are held in fields
 * because their labels are rebuilt from the config after cycling. Closing saves once more and
 * returns to the screen that opened this one.
 */
package com.raldanix.twitchchat.gui;

import com.raldanix.twitchchat.config.ConfigManager;
import com.raldanix.twitchchat.config.TwitchChatConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
final class TwitchDisplaySettingsScreen extends class_437 {
    /**
     * The screen shown again when this one closes.
     */
    private final class_437 parent;
    /**
     * Held so cycleAvatars and cycleModeration can relabel their own buttons; these fields are
     * only assigned during init.
     */
    private class_4185 avatarsButton;
    private class_4185 moderationButton;

    TwitchDisplaySettingsScreen(class_437 parent) {
        super(class_2561.method_43470("Twitch Display & Emotes"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        TwitchChatConfig config = ConfigManager.get();
        // The panel is at most 380 wide and leaves at least 10 pixels at each side. With a
        // 300-wide window it is 280 wide, left is 10 and half is 138, so the right column starts
        // at 152 and ends at 290.
        int panelWidth = Math.min(380, this.field_22789 - 20);
        int left = (this.field_22789 - panelWidth) / 2;
        int gap = 4;
        int half = (panelWidth - gap) / 2;
        int y = 30;
        // Each toggle reads and writes one boolean of the config fetched above through the two
        // lambdas. Rows step down by 23, which leaves 3 pixels between 20-high buttons.
        method_37063(toggle(left, y, half, "Badges", () -> config.showBadges, value -> config.showBadges = value));
        method_37063(toggle(left + half + gap, y, half, "Animated images", () -> config.showAnimatedImages, value -> config.showAnimatedImages = value));
        y += 23;
        method_37063(toggle(left, y, half, "Twitch emotes", () -> config.showTwitchEmotes, value -> config.showTwitchEmotes = value));
        method_37063(toggle(left + half + gap, y, half, "Dark emotes", () -> config.darkEmotes, value -> config.darkEmotes = value));
        y += 23;
        method_37063(toggle(left, y, half, "7TV", () -> config.enable7Tv, value -> config.enable7Tv = value));
        method_37063(toggle(left + half + gap, y, half, "BTTV", () -> config.enableBttv, value -> config.enableBttv = value));
        y += 23;
        method_37063(toggle(left, y, half, "FFZ", () -> config.enableFfz, value -> config.enableFfz = value));
        method_37063(toggle(left + half + gap, y, half, "Connection messages", () -> config.showConnectionMessages, value -> config.showConnectionMessages = value));
        y += 23;
        avatarsButton = method_37063(class_4185.method_46430(avatarLabel(), button -> cycleAvatars())
                .method_46434(left, y, half, 20).method_46431());
        method_37063(toggle(left + half + gap, y, half, "Channel prefixes", () -> config.showChannelPrefixes, value -> config.showChannelPrefixes = value));
        y += 23;
        method_37063(toggle(left, y, half, "Timestamps", () -> config.showTimestamps, value -> config.showTimestamps = value));
        method_37063(toggle(left + half + gap, y, half, "Reply previews", () -> config.showReplies, value -> config.showReplies = value));
        y += 23;
        method_37063(toggle(left, y, half, "Sub/raid events", () -> config.showChatEvents, value -> config.showChatEvents = value));
        moderationButton = method_37063(class_4185.method_46430(moderationLabel(), button -> cycleModeration())
                .method_46434(left + half + gap, y, half, 20).method_46431());
        y += 23;
        // The last option spans the full panel width instead of one column.
        method_37063(toggle(left, y, panelWidth, "Channel point redemptions", () -> config.showChannelPointRedemptions, value -> config.showChannelPointRedemptions = value));
        // Done sits 28 pixels above the bottom edge, whatever the number of rows.
        method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> method_25419())
                .method_46434(left, this.field_22790 - 28, panelWidth, 20).method_46431());
    }

    /**
     * The label is built once from the current value. On press, the new value is taken from the
     * getter and inverted, written through the setter, used for the new label and then saved, so
     * the label always shows what was stored.
     */
    private class_4185 toggle(int x, int y, int width, String name, BooleanGetter getter, BooleanSetter setter) {
        return class_4185.method_46430(label(name, getter.get()), button -> {
                    boolean value = !getter.get();
                    setter.set(value);
                    button.method_25355(label(name, value));
                    ConfigManager.save();
                })
                .method_46434(x, y, width, 20).method_46431();
    }

    private static class_2561 label(String name, boolean value) {
        return class_2561.method_43470(name + ": ").method_10852(class_2561.method_43470(value ? "ON" : "OFF")
                .method_27692(value ? class_124.field_1060 : class_124.field_1061));
    }

    /**
     * Cycles through three states: Off, then Shared only (avatars on, every chat off), then Every
     * chat, then back to Off. Avatars off with every chat on is shown as Off, and the next press
     * lands on Shared only because the first branch clears the second flag.
     */
    private void cycleAvatars() {
        TwitchChatConfig config = ConfigManager.get();
        if (!config.showChannelAvatars) {
            config.showChannelAvatars = true;
            config.showChannelAvatarForEveryChat = false;
        } else if (!config.showChannelAvatarForEveryChat) {
            config.showChannelAvatarForEveryChat = true;
        } else {
            config.showChannelAvatars = false;
            config.showChannelAvatarForEveryChat = false;
        }
        ConfigManager.save();
        avatarsButton.method_25355(avatarLabel());
    }

    private class_2561 avatarLabel() {
        TwitchChatConfig config = ConfigManager.get();
        // Checks showChannelAvatars first, so the every-chat flag only matters when avatars are
        // on.
        String mode = !config.showChannelAvatars ? "Off" : config.showChannelAvatarForEveryChat ? "Every chat" : "Shared only";
        return class_2561.method_43470("Channel icons: " + mode);
    }

    private void cycleModeration() {
        TwitchChatConfig config = ConfigManager.get();
        // The order of modes and the text shown come from the mode type's next() and label().
        config.moderationMode = config.moderationMode.next();
        ConfigManager.save();
        moderationButton.method_25355(moderationLabel());
    }

    private class_2561 moderationLabel() {
        return class_2561.method_43470("Deleted: " + ConfigManager.get().moderationMode.label());
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        super.method_25394(graphics, mouseX, mouseY, delta);
        // The title is drawn after the super call so it sits on top, centered at y 14.
        graphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 14, 0xFFFFFFFF);
    }

    @Override
    public void method_25419() {
        // Toggles have already saved; this save also covers any change made since.
        ConfigManager.save();
        this.field_22787.method_1507(parent);
    }

    /**
     * A getter and setter pair lets toggle work on any boolean config field through plain lambdas.
     */
    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    private interface BooleanGetter {
        boolean get();
    }

    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    private interface BooleanSetter {
        void set(boolean value);
    }
}
