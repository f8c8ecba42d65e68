/*
 * Tunes animation and image loading limits with buttons that each step one config value, save
 * right away and relabel themselves. Values cycle through fixed ranges instead of taking typed
 * input. One more button opens the disk cache page with this screen as its parent, so closing that
 * page comes back here.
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
final class TwitchPerformanceSettingsScreen extends class_437 {
    private final class_437 parent;

    TwitchPerformanceSettingsScreen(class_437 parent) {
        super(class_2561.method_43470("Twitch Performance"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        TwitchChatConfig config = ConfigManager.get();
        int panelWidth = Math.min(380, this.field_22789 - 20);
        int left = (this.field_22789 - panelWidth) / 2;
        int gap = 4;
        int half = (panelWidth - gap) / 2;
        int y = 42;
        method_37063(class_4185.method_46430(fpsLabel(), button -> {
                    // Picks the entry after the first one at or above the current limit. So 20
                    // gives 30, 60 wraps to 5, and 0 gives 10 because 5 is the first match. Above
                    // 60 nothing matches and the limit resets to 5.
                    int[] values = {5, 10, 15, 20, 30, 60};
                    int next = values[0];
                    for (int i = 0; i < values.length; i++) {
                        if (config.gifFpsLimit <= values[i]) {
                            next = values[(i + 1) % values.length];
                            break;
                        }
                    }
                    config.gifFpsLimit = next;
                    ConfigManager.save();
                    button.method_25355(fpsLabel());
                })
                .method_46434(left, y, half, 20).method_46431());
        method_37063(class_4185.method_46430(pauseLabel(), button -> {
                    config.pauseAnimationsWhenChatClosed = !config.pauseAnimationsWhenChatClosed;
                    ConfigManager.save();
                    button.method_25355(pauseLabel());
                })
                .method_46434(left + half + gap, y, half, 20).method_46431());
        y += 26;
        method_37063(class_4185.method_46430(downloadLabel(), button -> {
                    // Steps from 1 to 8 and then wraps to 1. Any value at or above 8 also resets
                    // to 1, and 0 becomes 1.
                    config.maxImageDownloads = config.maxImageDownloads >= 8
                            ? 1 : config.maxImageDownloads + 1;
                    ConfigManager.save();
                    button.method_25355(downloadLabel());
                })
                .method_46434(left, y, panelWidth, 20).method_46431());
        y += 26;
        method_37063(class_4185.method_46430(uploadLabel(), button -> {
                    // Uses the same cycle over 1 to 4.
                    config.maxTextureUploadsPerTick = config.maxTextureUploadsPerTick >= 4
                            ? 1 : config.maxTextureUploadsPerTick + 1;
                    ConfigManager.save();
                    button.method_25355(uploadLabel());
                })
                .method_46434(left, y, panelWidth, 20).method_46431());
        y += 26;
        // Passes this screen as the parent so that closing the cache page returns here.
        method_37063(class_4185.method_46430(class_2561.method_43470("Disk Cache Settings"),
                        button -> field_22787.method_1507(new TwitchCacheSettingsScreen(this)))
                .method_46434(left, y, panelWidth, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> method_25419())
                .method_46434(left, this.field_22790 - 28, panelWidth, 20).method_46431());
    }

    private class_2561 fpsLabel() {
        return class_2561.method_43470("GIF limit: " + ConfigManager.get().gifFpsLimit + " FPS");
    }

    private class_2561 pauseLabel() {
        boolean on = ConfigManager.get().pauseAnimationsWhenChatClosed;
        return class_2561.method_43470("Pause when closed: ").method_10852(class_2561.method_43470(on ? "ON" : "OFF")
                .method_27692(on ? class_124.field_1060 : class_124.field_1061));
    }

    private class_2561 downloadLabel() {
        return class_2561.method_43470("Maximum simultaneous image downloads: "
                + ConfigManager.get().maxImageDownloads);
    }

    private class_2561 uploadLabel() {
        return class_2561.method_43470("Maximum completed images per tick: "
                + ConfigManager.get().maxTextureUploadsPerTick);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        super.method_25394(graphics, mouseX, mouseY, delta);
        graphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 14, 0xFFFFFFFF);
        // Draws a centered subtitle under the title at y 27.
        graphics.method_25300(this.field_22793, "Limits help busy multi-channel chats stay smooth",
                this.field_22789 / 2, 27, 0xFFAAAAAA);
    }

    @Override
    public void method_25419() {
        // Each button has already saved; this also covers the close path.
        ConfigManager.save();
        this.field_22787.method_1507(parent);
    }
}
