/*
 * Lets the player switch the disk cache on or off, step its size limit through a fixed list and
 * clear it, saving every change through ConfigManager straight away. Size queries and clearing are
 * asynchronous calls on the cache from TwitchChatBridgeClient. Their results are handed back to
 * the client thread before any button label is touched. Each run of the init method rebuilds the
 * layout and starts a new size query, and closing saves once more before returning to the parent
 * screen.
 */
package com.raldanix.twitchchat.gui;

import com.raldanix.twitchchat.TwitchChatBridgeClient;
import com.raldanix.twitchchat.config.ConfigManager;
import com.raldanix.twitchchat.config.TwitchChatConfig;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
final class TwitchCacheSettingsScreen extends class_437 {
    /**
     * Limits in megabytes, in ascending order; cycleLimit relies on this order to find the next
     * step and wraps from the last entry back to the first.
     */
    private static final int[] CACHE_LIMITS = {64, 128, 256, 512, 1024, 2048};

    private final class_437 parent;
    private class_4185 enabledButton;
    private class_4185 limitButton;
    private class_4185 clearButton;

    TwitchCacheSettingsScreen(class_437 parent) {
        super(class_2561.method_43470("Twitch Cache Settings"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // The panel is at most 380 pixels wide and keeps at least 10 pixels free on each side on
        // narrow windows; at 380 the two half buttons are (380 - 4) / 2 = 188 pixels each.
        int width = Math.min(380, this.field_22789 - 20);
        int left = (this.field_22789 - width) / 2;
        int gap = 4;
        int half = (width - gap) / 2;
        int y = 42;
        this.enabledButton = this.method_37063(class_4185.method_46430(enabledLabel(), b -> toggleEnabled())
                .method_46434(left, y, half, 20).method_46431());
        this.limitButton = this.method_37063(class_4185.method_46430(limitLabel(), b -> cycleLimit())
                .method_46434(left + half + gap, y, half, 20).method_46431());
        y += 28;
        // The label starts as a placeholder because the size is not known yet; refreshSize
        // replaces it once the asynchronous query completes.
        this.clearButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Clear cache (checking...)"), b -> clearCache())
                .method_46434(left, y, width, 20).method_46431());
        refreshSize();

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Done"), b -> this.method_25419())
                .method_46434(left, this.field_22790 - 28, width, 20).method_46431());
    }

    private void toggleEnabled() {
        TwitchChatConfig config = ConfigManager.get();
        config.diskCacheEnabled = !config.diskCacheEnabled;
        ConfigManager.save();
        this.enabledButton.method_25355(enabledLabel());
    }

    private class_2561 enabledLabel() {
        boolean enabled = ConfigManager.get().diskCacheEnabled;
        return class_2561.method_43470("Disk cache: ").method_10852(class_2561.method_43470(enabled ? "ON" : "OFF").method_27692(enabled ? class_124.field_1060 : class_124.field_1061));
    }

    /**
     * Any configured value, including one not in CACHE_LIMITS, moves to the entry after the first
     * limit at or above it. For example, 256 becomes 512, 2048 wraps to 64, 100 becomes 256, and
     * anything above 2048 matches nothing and falls back to 64.
     */
    private void cycleLimit() {
        TwitchChatConfig config = ConfigManager.get();
        int next = CACHE_LIMITS[0];
        for (int i = 0; i < CACHE_LIMITS.length; i++) {
            if (config.diskCacheLimitMb <= CACHE_LIMITS[i]) {
                next = CACHE_LIMITS[(i + 1) % CACHE_LIMITS.length];
                break;
            }
        }
        config.diskCacheLimitMb = next;
        ConfigManager.save();
        this.limitButton.method_25355(limitLabel());
        // Prune is requested right after saving so that lowering the limit can take effect on the
        // existing cache contents.
        TwitchChatBridgeClient.cache().requestPrune();
    }

    private class_2561 limitLabel() {
        return class_2561.method_43470("Limit: " + ConfigManager.get().diskCacheLimitMb + " MB");
    }

    private void clearCache() {
        // The button is disabled until the clear finishes, so repeated clicks cannot start
        // overlapping clears.
        this.clearButton.field_22763 = false;
        this.clearButton.method_25355(class_2561.method_43470("Clearing cache..."));
        // The completion callback may run off the client thread, so the widget update is posted
        // through the client's execute; both success and failure re-enable the button.
        TwitchChatBridgeClient.cache().clear().whenComplete((ignored, error) -> this.field_22787.execute(() -> {
            if (this.clearButton == null) {
                return;
            }
            this.clearButton.field_22763 = true;
            this.clearButton.method_25355(class_2561.method_43470(error == null ? "Cache cleared (0 KB)" : "Clear cache failed"));
        }));
    }

    private void refreshSize() {
        TwitchChatBridgeClient.cache().sizeBytes().thenAccept(size -> this.field_22787.execute(() -> {
            // The label is only updated if this screen is still the one shown, so a late result
            // does not write to a screen the player has left.
            if (this.field_22787.field_1755 == this && this.clearButton != null) {
                this.clearButton.method_25355(class_2561.method_43470("Clear cache (" + formatBytes(size) + ")"));
            }
        }));
    }

    private static String formatBytes(long bytes) {
        // Sizes under 1 MiB are shown as whole kilobytes with truncating division, for example
        // 500000 bytes gives 488 KB; negative sizes are clamped to 0 KB.
        if (bytes < 1024L * 1024L) return Math.max(0, bytes / 1024L) + " KB";
        // Locale.ROOT keeps the decimal point as a dot in every locale; for example 5000000 bytes
        // is 4.77 MiB and prints as 4.8 MB.
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024D * 1024D));
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float tickDelta) {
        super.method_25394(context, mouseX, mouseY, tickDelta);
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 14, 0xFFFFFFFF);
        context.method_25300(this.field_22793, "Badges, avatars, emotes, GIFs, and provider metadata", this.field_22789 / 2, 28, 0xFFAAAAAA);
    }

    @Override
    public void method_25419() {
        // The config is saved again before handing control back to the parent screen.
        ConfigManager.save();
        this.field_22787.method_1507(this.parent);
    }
}
