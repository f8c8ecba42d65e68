/*
 * Copies the settings to the clipboard as an export code and imports them back from the clipboard,
 * reporting the result in a status line. The status text and color are instance fields set by the
 * two buttons and drawn every frame. After a successful import, the client service is told to
 * reconnect.
 */
package com.raldanix.twitchchat.gui;

import com.raldanix.twitchchat.TwitchChatBridgeClient;
import com.raldanix.twitchchat.config.ConfigManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
final class TwitchTransferSettingsScreen extends class_437 {
    private final class_437 parent;
    /**
     * These live in fields rather than being set in init, so a re-init, such as on resize, keeps
     * the last message.
     */
    private String status = "OAuth tokens are never included";
    private int statusColor = 0xFFAAAAAA;

    TwitchTransferSettingsScreen(class_437 parent) {
        super(class_2561.method_43470("Export / Import Settings"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        int panelWidth = Math.min(380, this.field_22789 - 20);
        int left = (this.field_22789 - panelWidth) / 2;
        int gap = 4;
        int half = (panelWidth - gap) / 2;
        method_37063(class_4185.method_46430(class_2561.method_43470("Copy export code"), button -> {
                    // The string from ConfigManager.exportSettings replaces the clipboard
                    // contents.
                    this.field_22787.field_1774.method_1455(ConfigManager.exportSettings());
                    status = "Settings copied without OAuth tokens";
                    statusColor = 0xFF55FF55;
                })
                .method_46434(left, 52, half, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Import clipboard"), button -> {
                    try {
                        // The reconnect runs only if the import returns without throwing. Any
                        // exception skips the reconnect and shows its message in red.
                        ConfigManager.importSettings(this.field_22787.field_1774.method_1460());
                        TwitchChatBridgeClient.service().reconnect();
                        status = "Settings imported";
                        statusColor = 0xFF55FF55;
                    } catch (Exception exception) {
                        status = exception.getMessage();
                        statusColor = 0xFFFF5555;
                    }
                })
                .method_46434(left + half + gap, 52, half, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> method_25419())
                .method_46434(left, this.field_22790 - 28, panelWidth, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        super.method_25394(graphics, mouseX, mouseY, delta);
        graphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 14, 0xFFFFFFFF);
        // The status line is centered at y 82 in its current color, with a fixed note below it.
        graphics.method_25300(this.field_22793, status, this.field_22789 / 2, 82, statusColor);
        graphics.method_25300(this.field_22793,
                "Import keeps the Twitch login already saved on this computer.", this.field_22789 / 2, 96, 0xFFAAAAAA);
    }

    @Override
    public void method_25419() {
        this.field_22787.method_1507(parent);
    }
}
