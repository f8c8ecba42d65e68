/*
 * Serves as the main settings screen: the player enters the Twitch client ID, starts or ends the
 * device-code login, toggles the mod, reconnects chat and opens the channel list or full settings.
 * Login runs asynchronously, so the render method polls the auth manager every frame to refresh
 * the status lines, the connect button label and whether the code button is visible. The client ID
 * is saved, trimmed, before any login attempt and again on close. Closing also reconnects the chat
 * service so saved changes take effect, then returns to the parent, which may be null.
 */
package com.raldanix.twitchchat.gui;

import com.raldanix.twitchchat.TwitchChatBridgeClient;
import com.raldanix.twitchchat.config.ConfigManager;
import com.raldanix.twitchchat.config.TwitchChatConfig;
import com.raldanix.twitchchat.twitch.TwitchAuthManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.jspecify.annotations.Nullable;

@Environment(EnvType.CLIENT)
public final class TwitchChatConfigScreen extends class_437 {
    /**
     * Screen to return to on close; null is passed straight to the client's screen switch.
     */
    private final @Nullable class_437 parent;
    private class_342 clientId;
    private class_4185 connectButton;
    private class_4185 codeButton;

    public TwitchChatConfigScreen(@Nullable class_437 parent) {
        super(class_2561.method_43471("twitch_chat_bridge.config"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        TwitchChatConfig config = ConfigManager.get();
        int width = Math.min(380, this.field_22789 - 20);
        int left = (this.field_22789 - width) / 2;
        int gap = 4;
        int half = (width - gap) / 2;
        int y = 38;

        this.clientId = new class_342(this.field_22793, left, y, width, 20, class_2561.method_43470("Twitch Client ID"));
        // Client IDs of up to 128 characters are accepted.
        this.clientId.method_1880(128);
        this.clientId.method_1852(config.clientId);
        this.clientId.method_47404(class_2561.method_43470("Paste the Client ID from dev.twitch.tv"));
        this.method_37063(clientId);
        y += 24;

        this.connectButton = this.method_37063(class_4185.method_46430(connectLabel(), b -> connectOrDisconnect())
                .method_46434(left, y, half, 20).method_46431());
        this.codeButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Copy Code / Open Twitch"), b -> openLogin())
                .method_46434(left + half + gap, y, half, 20).method_46431());
        // The copy-code button is only shown while a device authorization is pending; render
        // switches it on once one appears later.
        this.codeButton.field_22764 = TwitchChatBridgeClient.auth().deviceAuthorization() != null;
        // The larger step leaves room for the two status lines that render draws at y 81 and 91,
        // between this row and the next.
        y += 41;

        this.method_37063(toggle(left, y, half, "Mod", () -> config.enabled, value -> config.enabled = value));
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Reconnect chat"), b -> TwitchChatBridgeClient.service().reconnect())
                .method_46434(left + half + gap, y, half, 20).method_46431());
        y += 24;

        // The channel count in the label is read when this screen is built, and it is refreshed
        // when the player returns and init runs again.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Channels (" + config.channels.size() + ")"), b -> this.field_22787.method_1507(new TwitchChannelsScreen(this)))
                .method_46434(left, y, half, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("All Settings"), b -> this.field_22787.method_1507(new TwitchSettingsScreen(this)))
                .method_46434(left + half + gap, y, half, 20).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43471("twitch_chat_bridge.done"), b -> this.method_25419())
                .method_46434(left, this.field_22790 - 28, width, 20).method_46431());
    }

    private class_4185 toggle(int x, int y, int width, String label, BooleanGetter getter, BooleanSetter setter) {
        return class_4185.method_46430(toggleLabel(label, getter.get()), b -> {
            boolean value = !getter.get();
            setter.set(value);
            b.method_25355(toggleLabel(label, value));
            ConfigManager.save();
        }).method_46434(x, y, width, 20).method_46431();
    }

    /**
     * The trimmed client ID is saved first so a login started below uses what is in the field.
     */
    private void connectOrDisconnect() {
        ConfigManager.get().clientId = this.clientId.method_1882().trim();
        ConfigManager.save();
        if (TwitchChatBridgeClient.auth().state() == TwitchAuthManager.AuthState.CONNECTED) {
            // A connected login that cannot read redemptions is treated as an upgrade: after
            // logout and a chat reconnect, a new login starts instead of only refreshing the
            // screen.
            boolean upgrade = !TwitchChatBridgeClient.auth().canReadRedemptions();
            TwitchChatBridgeClient.auth().logout();
            TwitchChatBridgeClient.service().reconnect();
            if (upgrade) {
                beginLogin();
            } else {
                this.method_41843();
            }
        } else {
            beginLogin();
        }
    }

    private void beginLogin() {
        // When the device code arrives, the work is posted to the client thread, and only if this
        // screen is still shown is the user code copied to the clipboard, the verification page
        // opened and the screen rebuilt so the code button appears.
        TwitchChatBridgeClient.auth().beginDeviceLogin().thenAccept(authorization -> this.field_22787.execute(() -> {
            if (this.field_22787.field_1755 == this) {
                this.field_22787.field_1774.method_1455(authorization.userCode());
                class_156.method_668().method_670(authorization.verificationUri());
                this.method_41843();
            }
        })).exceptionally(error -> null);
    }

    /**
     * Repeats the clipboard copy and browser opening for a pending authorization, and does nothing
     * when none exists.
     */
    private void openLogin() {
        TwitchAuthManager.DeviceAuthorization authorization = TwitchChatBridgeClient.auth().deviceAuthorization();
        if (authorization == null) return;
        this.field_22787.field_1774.method_1455(authorization.userCode());
        class_156.method_668().method_670(authorization.verificationUri());
    }

    private class_2561 connectLabel() {
        // Shows Connect when not connected, Disconnect when connected with redemption access, and
        // Upgrade otherwise.
        if (TwitchChatBridgeClient.auth().state() != TwitchAuthManager.AuthState.CONNECTED) return class_2561.method_43470("Connect Twitch");
        return class_2561.method_43470(TwitchChatBridgeClient.auth().canReadRedemptions() ? "Disconnect Twitch" : "Upgrade Twitch Login");
    }

    private static class_2561 toggleLabel(String label, boolean value) {
        return class_2561.method_43470(label + ": ").method_10852(class_2561.method_43470(value ? "ON" : "OFF")
                .method_27692(value ? class_124.field_1060 : class_124.field_1061));
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float tickDelta) {
        super.method_25394(context, mouseX, mouseY, tickDelta);
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 14, 0xFFFFFFFF);
        // The label lines up with the text field, with a fallback x of 10 if init has not built
        // the field yet.
        int left = this.clientId == null ? 10 : this.clientId.method_46426();
        context.method_51433(this.field_22793, "Twitch Client ID (Public app — never enter a Client Secret)", left, 27, 0xFFB5B5B5, false);
        String authStatus = TwitchChatBridgeClient.auth().statusText();
        int authColor = TwitchChatBridgeClient.auth().state() == TwitchAuthManager.AuthState.ERROR ? 0xFFFF5555 : 0xFFD9B8FF;
        context.method_25300(this.field_22793, authStatus, this.field_22789 / 2, 81, authColor);
        // The chat status line is green only when the status text begins with "Connected".
        context.method_25300(this.field_22793, "Chat: " + TwitchChatBridgeClient.service().status(), this.field_22789 / 2, 91,
                TwitchChatBridgeClient.service().status().startsWith("Connected") ? 0xFF55FF55 : 0xFFAAAAAA);
        TwitchAuthManager.DeviceAuthorization authorization = TwitchChatBridgeClient.auth().deviceAuthorization();
        if (authorization != null) {
            this.codeButton.field_22764 = true;
            context.method_25300(this.field_22793, "Code copied: " + authorization.userCode(), this.field_22789 / 2, this.field_22790 - 40, 0xFFE2CCFF);
        }
        // The label is recomputed every frame because the auth state can change in the background.
        this.connectButton.method_25355(connectLabel());
    }

    @Override
    public void method_25419() {
        // If the field was never created, the stored client ID is kept unchanged.
        ConfigManager.get().clientId = this.clientId == null ? ConfigManager.get().clientId : this.clientId.method_1882().trim();
        ConfigManager.save();
        TwitchChatBridgeClient.service().reconnect();
        this.field_22787.method_1507(this.parent);
    }

    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    private interface BooleanGetter { boolean get(); }

    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    private interface BooleanSetter { void set(boolean value); }
}
