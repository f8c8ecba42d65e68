/*
 * Edits the per-channel options of one configured channel, which is found by its login: a short
 * chat prefix, mute, prefix colour and whether avatars, badges and emotes are shown. Every toggle
 * or colour button writes straight into the channel's config object and then calls save, which
 * also copies the prefix text field into the config. If the channel no longer exists when the
 * screen initialises, control goes straight back to the parent screen.
 */
package com.raldanix.twitchchat.gui;

import com.raldanix.twitchchat.config.ConfigManager;
import com.raldanix.twitchchat.config.TwitchChatConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
final class TwitchChannelSettingsScreen extends class_437 {
    /**
     * Prefix colours as 0xRRGGBB values; the colour button cycles through them in this order and
     * wraps from the last to the first.
     */
    private static final int[] COLORS = {0x9146FF, 0x3B82F6, 0xEC4899, 0x22C55E, 0xF97316, 0xEAB308, 0x06B6D4};

    private final class_437 parent;
    private final String login;
    private class_342 prefix;

    TwitchChannelSettingsScreen(class_437 parent, String login) {
        super(class_2561.method_43470("Channel Settings: #" + login));
        this.parent = parent;
        this.login = login;
    }

    @Override
    protected void method_25426() {
        // The channel is looked up again on every init, so a channel removed meanwhile sends the
        // player back instead of editing a stale entry.
        TwitchChatConfig.ChannelConfig channel = ConfigManager.get().findChannel(login);
        if (channel == null) {
            this.field_22787.method_1507(parent);
            return;
        }

        int width = Math.min(380, this.field_22789 - 20);
        int left = (this.field_22789 - width) / 2;
        int gap = 4;
        int half = (width - gap) / 2;
        int y = 43;
        this.prefix = new class_342(this.field_22793, left, y, width, 20, class_2561.method_43470("Short prefix"));
        // The prefix is capped at 12 characters, and the placeholder shows what an empty prefix
        // falls back to.
        this.prefix.method_1880(12);
        this.prefix.method_1852(channel.prefix);
        this.prefix.method_47404(class_2561.method_43470("Blank uses #" + login));
        this.method_37063(prefix);
        y += 27;
        this.method_37063(toggle(left, y, half, "Muted", () -> channel.muted, value -> channel.muted = value));
        this.method_37063(class_4185.method_46430(colorLabel(channel), button -> {
            int index = 0;
            // The loop keeps the index of the last match; a colour not in the list leaves index 0,
            // so it advances to the second entry. For example, 0x9146FF goes to 0x3B82F6, and
            // 0x06B6D4 wraps to 0x9146FF.
            for (int i = 0; i < COLORS.length; i++) if (COLORS[i] == channel.color) index = i;
            channel.color = COLORS[(index + 1) % COLORS.length];
            button.method_25355(colorLabel(channel));
            save();
        }).method_46434(left + half + gap, y, half, 20).method_46431());
        y += 24;
        this.method_37063(toggle(left, y, half, "Avatars", () -> channel.showAvatars, value -> channel.showAvatars = value));
        this.method_37063(toggle(left + half + gap, y, half, "Badges", () -> channel.showBadges, value -> channel.showBadges = value));
        y += 24;
        this.method_37063(toggle(left, y, width, "Emotes & GIFs", () -> channel.showEmotes, value -> channel.showEmotes = value));

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Done"), b -> this.method_25419())
                .method_46434(left, this.field_22790 - 28, width, 20).method_46431());
    }

    /**
     * Builds an ON/OFF button that reads the current value through the getter, flips it through
     * the setter, relabels itself and saves, so each option needs only a pair of lambdas.
     */
    private class_4185 toggle(int x, int y, int width, String label, BooleanGetter getter, BooleanSetter setter) {
        return class_4185.method_46430(toggleLabel(label, getter.get()), button -> {
            boolean value = !getter.get();
            setter.set(value);
            button.method_25355(toggleLabel(label, value));
            save();
        }).method_46434(x, y, width, 20).method_46431();
    }

    private static class_2561 toggleLabel(String label, boolean value) {
        return class_2561.method_43470(label + ": ").method_10852(class_2561.method_43470(value ? "ON" : "OFF")
                .method_27692(value ? class_124.field_1060 : class_124.field_1061));
    }

    private static class_2561 colorLabel(TwitchChatConfig.ChannelConfig channel) {
        // The colour is shown both as six uppercase hex digits and as the colour of the label text
        // itself.
        return class_2561.method_43470(String.format("Prefix color: #%06X", channel.color)).method_54663(channel.color);
    }

    /**
     * The prefix text is only copied into the config here, so typed text is kept when any button
     * is pressed or the screen closes; the null check covers the case where the field was never
     * built.
     */
    private void save() {
        TwitchChatConfig.ChannelConfig channel = ConfigManager.get().findChannel(login);
        if (channel != null && this.prefix != null) channel.prefix = this.prefix.method_1882();
        ConfigManager.save();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float tickDelta) {
        super.method_25394(context, mouseX, mouseY, tickDelta);
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 14, 0xFFFFFFFF);
        context.method_51433(this.field_22793, "Short prefix shown in mixed Minecraft chat", this.prefix.method_46426(), 31, 0xFFAAAAAA, false);
    }

    @Override
    public void method_25419() {
        save();
        this.field_22787.method_1507(parent);
    }

    /**
     * Small callbacks that let toggle read and write one boolean field of the channel config.
     */
    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    private interface BooleanGetter { boolean get(); }
    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    private interface BooleanSetter { void set(boolean value); }
}
