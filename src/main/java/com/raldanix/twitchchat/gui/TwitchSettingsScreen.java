/*
 * A top-level settings menu that only routes to the sub pages. Each button opens a sub screen with
 * this screen as its parent, so their Done buttons return here. This screen's own close returns to
 * whatever opened it. Nothing here changes the config.
 */
package com.raldanix.twitchchat.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
final class TwitchSettingsScreen extends class_437 {
    private final class_437 parent;

    TwitchSettingsScreen(class_437 parent) {
        super(class_2561.method_43470("Twitch Chat Settings"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Uses the same centered panel as the sub pages: at most 380 wide with a 10-pixel margin,
        // and two 20-high buttons per row split by a 4-pixel gap.
        int panelWidth = Math.min(380, this.field_22789 - 20);
        int left = (this.field_22789 - panelWidth) / 2;
        int gap = 4;
        int half = (panelWidth - gap) / 2;
        int y = 38;
        // The first row is full width; later rows step down by 25.
        method_37063(class_4185.method_46430(class_2561.method_43470("Display, Emotes & Events"),
                        button -> field_22787.method_1507(new TwitchDisplaySettingsScreen(this)))
                .method_46434(left, y, panelWidth, 20).method_46431());
        y += 25;
        method_37063(class_4185.method_46430(class_2561.method_43470("Mention Alerts"),
                        button -> field_22787.method_1507(new TwitchMentionSettingsScreen(this)))
                .method_46434(left, y, half, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Filters"),
                        button -> field_22787.method_1507(new TwitchFilterSettingsScreen(this)))
                .method_46434(left + half + gap, y, half, 20).method_46431());
        y += 25;
        method_37063(class_4185.method_46430(class_2561.method_43470("Performance & Cache"),
                        button -> field_22787.method_1507(new TwitchPerformanceSettingsScreen(this)))
                .method_46434(left, y, half, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Export / Import"),
                        button -> field_22787.method_1507(new TwitchTransferSettingsScreen(this)))
                .method_46434(left + half + gap, y, half, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> method_25419())
                .method_46434(left, this.field_22790 - 28, panelWidth, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        super.method_25394(graphics, mouseX, mouseY, delta);
        graphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 14, 0xFFFFFFFF);
    }

    @Override
    public void method_25419() {
        // Does not save, since this menu holds no settings of its own.
        this.field_22787.method_1507(parent);
    }
}
