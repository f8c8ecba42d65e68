package com.raldanix.twitchchat;

import static org.junit.jupiter.api.Assertions.fail;

import com.raldanix.twitchchat.config.ConfigManager;
import com.raldanix.twitchchat.config.TwitchChatConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.impl.command.client.ClientCommandInternals;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.ClientLauncher;
import net.minecraft.class_303;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import tv.twitch.standin.TwitchStandIn;

/**
 * The game with the mod, started once per test JVM as Fabric starts it, and Twitch on loopback.
 * Twitch starts first: it writes the trust store the mod's HTTP clients read.
 */
public final class Game {
    public static final TwitchStandIn TWITCH = TwitchStandIn.start(Path.of(System.getProperty("twitch.standin.dir")));
    public static final class_310 CLIENT = ClientLauncher.launch("Steve");
    public static final String CLIENT_ID = "bridge-client";

    private Game() {
    }

    /** Ticks the game until the condition holds. */
    public static void until(String what, BooleanSupplier done) {
        // 20 seconds by default.
        until(what, 20_000, done);
    }

    public static void until(String what, long millis, BooleanSupplier done) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            // The failure lists the chat lines, showing what arrived instead.
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what + "; chat: " + chat());
            // The client is ticked between checks so work it has queued keeps running while the
            // test waits.
            CLIENT.method_1574();
            try {
                Thread.sleep(10);
            } catch (InterruptedException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    public static void tick() {
        CLIENT.method_1574();
    }

    public static List<String> chat() {
        return CLIENT.field_1705.method_1743().lines().stream().map(line -> line.comp_893().getString()).toList();
    }

    public static List<class_303> lines() {
        return CLIENT.field_1705.method_1743().lines();
    }

    public static class_303 lastLineContaining(String text) {
        List<class_303> lines = lines();
        for (int index = lines.size() - 1; index >= 0; index--) {
            if (lines.get(index).comp_893().getString().contains(text)) return lines.get(index);
        }
        return null;
    }

    public static void awaitChat(String text) {
        until("chat line \"" + text + "\"", () -> lastLineContaining(text) != null);
    }

    /** Runs a typed `/` line (without the slash) the way the chat screen does, then one tick. */
    public static void command(String line) {
        ClientCommandInternals.executeCommand(line);
        // One tick lets work the command queued on the client run.
        tick();
    }

    /** Default settings, logged out and disconnected (the chat status asks for a Client ID). */
    public static TwitchChatConfig freshConfig() throws Exception {
        // Logout comes first; reconnect below then runs against the reloaded "{}" config.
        TwitchChatBridgeClient.auth().logout();
        Path dir = FabricLoader.getInstance().getConfigDir();
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("twitch-chat-bridge.json"), "{}");
        ConfigManager.load();
        TwitchChatBridgeClient.service().reconnect();
        return ConfigManager.get();
    }

    /** Logs in as this Twitch user by the device flow and waits until chat is connected to the channels. */
    public static void connect(String login, String... channels) throws Exception {
        login(login, channels);
        // Waits on the status text first, then on each subscription at TWITCH.
        until("chat connected", () -> TwitchChatBridgeClient.service().status().startsWith("Connected to"));
        // Without channels, the login's own channel is awaited.
        for (String channel : channels.length == 0 ? new String[] {login} : channels) {
            until("subscriptions in #" + channel, () -> TWITCH.subscribed(channel));
        }
    }

    /** Fresh settings with these channels, then logs in as this Twitch user by the device flow. */
    public static void login(String login, String... channels) throws Exception {
        TwitchChatConfig config = freshConfig();
        config.clientId = CLIENT_ID;
        for (String channel : channels) config.addChannel(channel);
        ConfigManager.save();
        // join blocks until the device code arrives; approving it as this login lets the login
        // finish.
        String code = TwitchChatBridgeClient.auth().beginDeviceLogin().join().userCode();
        TWITCH.approve(code, login);
    }

    public static class_437 screen() {
        return CLIENT.field_1755;
    }

    public static void open(class_437 screen) {
        CLIENT.method_1507(screen);
    }

    /** Presses the first button of the open screen whose label starts with this text. */
    public static void press(String label) {
        for (class_339 widget : screen().method_25396()) {
            // Matches by label prefix; the first match wins.
            if (widget instanceof class_4185 button && button.method_25369().getString().startsWith(label)) {
                button.method_25306();
                return;
            }
        }
        fail("No button \"" + label + "\" in " + labels());
    }

    public static String label(String start) {
        return labels().stream().filter(label -> label.startsWith(start)).findFirst().orElse(null);
    }

    public static List<String> labels() {
        return screen().method_25396().stream().map(widget -> widget.method_25369().getString()).toList();
    }

    public static class_342 field(int index) {
        // The index counts text fields only, in widget order.
        return (class_342) screen().method_25396().stream().filter(widget -> widget instanceof class_342).toList().get(index);
    }
}
