package com.raldanix.twitchchat.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

@Environment(EnvType.CLIENT)
public final class ConfigManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir()
            .resolve("twitch-chat-bridge.json");
    private static TwitchChatConfig config = new TwitchChatConfig();

    private ConfigManager() {
    }

    public static synchronized TwitchChatConfig get() {
        return config;
    }

    public static synchronized void load() {
        if (Files.exists(PATH)) {
            try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
                TwitchChatConfig loaded = GSON.fromJson(reader, TwitchChatConfig.class);
                // Gson yields null for an empty file; the current settings are kept then.
                if (loaded != null) config = loaded;
            } catch (Exception unreadable) {
                config = new TwitchChatConfig();
                // Keep the unreadable file beside the new one instead of overwriting the user's settings
                try {
                    // An older .broken copy is overwritten, so only the latest unreadable file
                    // survives.
                    Files.move(PATH, PATH.resolveSibling(PATH.getFileName() + ".broken"), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ignored) {
                }
            }
        }
        config.normalize();
        // Saving right after loading writes normalized values and any new default fields back to
        // disk.
        save();
    }

    /**
     * Write failures are dropped silently; the in-memory settings stay in use.
     */
    public static synchronized void save() {
        config.normalize();
        try {
            Files.createDirectories(PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(PATH, StandardCharsets.UTF_8)) {
                GSON.toJson(config, writer);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Exports shareable settings as a compact copy/paste code.
     * OAuth tokens are intentionally excluded.
     */
    public static synchronized String exportSettings() {
        // These keys are the field names Gson writes, so renaming a token field in
        // TwitchChatConfig would let it slip into the export.
        JsonObject copy = GSON.toJsonTree(config).getAsJsonObject();
        copy.remove("accessToken");
        copy.remove("refreshToken");
        copy.remove("accessTokenExpiresAtEpochSeconds");
        copy.remove("authenticatedUserId");
        copy.remove("authenticatedLogin");
        String json = GSON.toJson(copy);
        return "TCB1:" + Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    public static synchronized void importSettings(String encoded) {
        if (encoded == null || !encoded.trim().startsWith("TCB1:"))
            throw new IllegalArgumentException("Clipboard does not contain Twitch Chat Bridge settings");
        TwitchChatConfig imported;
        try {
            // Skips the five-character "TCB1:" prefix and decodes with the URL-safe alphabet that
            // export uses.
            byte[] decoded = Base64.getUrlDecoder().decode(encoded.trim().substring(5));
            imported = GSON.fromJson(new String(decoded, StandardCharsets.UTF_8), TwitchChatConfig.class);
        } catch (Exception exception) {
            throw new IllegalArgumentException("The settings code is damaged or incomplete");
        }
        // A payload of JSON null decodes to null instead of throwing. Fields absent from the code
        // keep their declared defaults.
        if (imported == null) throw new IllegalArgumentException("The settings code is empty");

        // OAuth authorization is account-specific; keep the current one.
        imported.accessToken = config.accessToken;
        imported.refreshToken = config.refreshToken;
        imported.accessTokenExpiresAtEpochSeconds = config.accessTokenExpiresAtEpochSeconds;
        imported.authenticatedUserId = config.authenticatedUserId;
        imported.authenticatedLogin = config.authenticatedLogin;
        // Normalized before it becomes live, so no reader sees unclamped values.
        imported.normalize();
        config = imported;
        save();
    }
}
