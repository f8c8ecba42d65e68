/*
 * Lists the configured channels in pages and lets the player add, enable or disable, remove or
 * edit channels, and pick the active channel. Each action changes the config, saves it and
 * rebuilds the whole screen, so labels, the star marker and paging always match the current list.
 * The page index lives in this object and is clamped on every rebuild, because removals can shrink
 * the list. Edit opens the channel settings screen with this screen as its parent.
 */
package com.raldanix.twitchchat.gui;

import com.raldanix.twitchchat.config.ConfigManager;
import com.raldanix.twitchchat.config.TwitchChatConfig;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
final class TwitchChannelsScreen extends class_437 {
    private final class_437 parent;
    private class_342 addField;
    /**
     * Zero-based page index; it is kept across rebuilds and clamped to the last page in init.
     */
    private int page;
    private int rowsPerPage;

    TwitchChannelsScreen(class_437 parent) {
        super(class_2561.method_43471("twitch_chat_bridge.channels"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        TwitchChatConfig config = ConfigManager.get();
        int width = Math.min(470, this.field_22789 - 20);
        int left = (this.field_22789 - width) / 2;
        // Rows that fit between the header and the navigation area, between 1 and 7; for example,
        // a height of 240 gives (240 - 116) / 24 = 5.
        this.rowsPerPage = Math.max(1, Math.min(7, (this.field_22790 - 116) / 24));
        // Index of the last page: 11 channels at 5 rows gives (11 - 1) / 5 = 2, while an empty
        // list gives -1 / 5 = 0 in Java.
        int pages = Math.max(0, (config.channels.size() - 1) / rowsPerPage);
        this.page = Math.min(this.page, pages);

        this.addField = new class_342(this.field_22793, left, 30, width - 74, 20, class_2561.method_43470("Channel login"));
        // Input is limited to 25 characters.
        addField.method_1880(25);
        addField.method_47404(class_2561.method_43470("channel_name"));
        this.method_37063(addField);
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Add"), b -> addChannel()).method_46434(left + width - 70, 30, 70, 20).method_46431());

        List<TwitchChatConfig.ChannelConfig> channels = config.channels;
        int start = page * rowsPerPage;
        int end = Math.min(channels.size(), start + rowsPerPage);
        int y = 58;
        for (int i = start; i < end; i++) {
            TwitchChatConfig.ChannelConfig channel = channels.get(i);
            // With the full width of 470, the name button is 470 - 250 = 220 wide, followed by
            // Send Here (76), Edit (60) and Remove, which takes the remaining 470 - 220 - 148 =
            // 102 pixels.
            int nameWidth = Math.max(100, width - 250);
            // A star in front of the name marks the channel that is currently the active channel.
            class_2561 name = class_2561.method_43470((config.activeChannel.equals(channel.login) ? "★ " : "") + "#" + channel.login + " · ")
                    .method_10852(class_2561.method_43470(channel.enabled ? "ON" : "OFF").method_27692(channel.enabled ? class_124.field_1060 : class_124.field_1061));
            this.method_37063(class_4185.method_46430(name, b -> {
                channel.enabled = !channel.enabled;
                ConfigManager.save();
                // The screen is rebuilt so the ON/OFF label and any other row labels reflect the
                // new state.
                this.method_41843();
            }).method_46434(left, y, nameWidth, 20).method_46431());
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Send Here"), b -> {
                config.activeChannel = channel.login;
                ConfigManager.save();
                this.method_41843();
            }).method_46434(left + nameWidth + 4, y, 76, 20).method_46431());
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Edit"), b -> this.field_22787.method_1507(new TwitchChannelSettingsScreen(this, channel.login)))
                    .method_46434(left + nameWidth + 84, y, 60, 20).method_46431());
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Remove"), b -> {
                // After removal the rebuild clamps page, so removing the only row of the last page
                // moves back one page.
                config.removeChannel(channel.login);
                ConfigManager.save();
                this.method_41843();
            }).method_46434(left + nameWidth + 148, y, width - nameWidth - 148, 20).method_46431());
            y += 24;
        }

        int navY = this.field_22790 - 52;
        class_4185 prev = this.method_37063(class_4185.method_46430(class_2561.method_43470("<"), b -> { page--; this.method_41843(); })
                .method_46434(left, navY, 40, 20).method_46431());
        // The navigation buttons are disabled at the first and last page, so page never leaves the
        // range 0 to pages.
        prev.field_22763 = page > 0;
        class_4185 next = this.method_37063(class_4185.method_46430(class_2561.method_43470(">"), b -> { page++; this.method_41843(); })
                .method_46434(left + width - 40, navY, 40, 20).method_46431());
        next.field_22763 = page < pages;

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Done"), b -> this.method_25419())
                .method_46434(left, this.field_22790 - 28, width, 20).method_46431());
    }

    private void addChannel() {
        // Nothing happens when the config rejects the entry; on success the view jumps to the last
        // page, where the new channel is expected to appear.
        if (ConfigManager.get().addChannel(addField.method_1882())) {
            ConfigManager.save();
            this.page = Math.max(0, (ConfigManager.get().channels.size() - 1) / rowsPerPage);
            this.method_41843();
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float tickDelta) {
        super.method_25394(context, mouseX, mouseY, tickDelta);
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 14, 0xFFFFFFFF);
        // The page number is shown one-based above the navigation buttons.
        context.method_25300(this.field_22793, "Page " + (page + 1), this.field_22789 / 2, this.field_22790 - 46, 0xFFAAAAAA);
    }

    @Override
    public void method_25419() {
        ConfigManager.save();
        this.field_22787.method_1507(parent);
    }
}
