/*
 * Holds the mod's client settings as public mutable fields with defaults: login tokens,
 * per-channel settings, display toggles, mention alerts, moderation lists and download and
 * animation limits. normalize() trims strings, clamps numbers, cleans lists and deduplicates
 * channels, then points activeChannel at a listed channel or clears it. Channel lookups and edits
 * all pass logins through the static normalize, so they match the stored form.
 */
package com.raldanix.twitchchat.config;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class TwitchChatConfig {
    @Environment(EnvType.CLIENT)
    public enum ModerationMode {
        REMOVE("Remove"),
        CROSS_OUT("Cross out"),
        LEAVE_ALONE("Leave alone");

        private final String label;

        ModerationMode(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }

        /**
         * Cycles in declaration order and wraps around, e.g. LEAVE_ALONE has ordinal 2 and (2 + 1)
         * % 3 = 0, which gives REMOVE.
         */
        public ModerationMode next() {
            ModerationMode[] values = values();
            return values[(ordinal() + 1) % values.length];
        }
    }

    /**
     * Per-channel settings; login is compared with equals against normalized logins everywhere in
     * the enclosing class, so it is kept in normalized form.
     */
    @Environment(EnvType.CLIENT)
    public static final class ChannelConfig {
        public String login = "";
        public boolean enabled = true;
        public boolean muted;
        public String prefix = "";
        public int color = 0x9146FF;
        public boolean showAvatars = true;
        public boolean showBadges = true;
        public boolean showEmotes = true;

        public ChannelConfig() {
        }

        public ChannelConfig(String login) {
            this.login = normalize(login);
        }
    }

    public boolean enabled = true;

    public String clientId = "";
    public String accessToken = "";
    public String refreshToken = "";
    public long accessTokenExpiresAtEpochSeconds;
    public String authenticatedUserId = "";
    public String authenticatedLogin = "";
    public String activeChannel = "";
    public List<ChannelConfig> channels = new ArrayList<>();

    public boolean showChannelAvatars = true;
    public boolean showChannelAvatarForEveryChat = true;
    public boolean showBadges = true;
    public boolean showTwitchEmotes = true;
    public boolean showAnimatedImages = true;
    public boolean enable7Tv = true;
    public boolean enableBttv = true;
    public boolean enableFfz = true;
    public boolean showConnectionMessages = true;
    public boolean nameMentionAlerts = true;
    public String mentionAliases = "";
    public String mentionSoundId = "minecraft:block.note_block.pling";
    public float mentionSoundVolume = 0.8f;
    public float mentionSoundPitch = 1.35f;
    public int mentionCooldownSeconds = 3;
    public boolean darkEmotes = true;
    public boolean diskCacheEnabled = true;
    public int diskCacheLimitMb = 256;

    public boolean showChannelPrefixes = true;
    public boolean showTimestamps = false;
    public boolean showReplies = true;
    public boolean showChatEvents = true;
    public boolean showChannelPointRedemptions = true;

    public ModerationMode moderationMode = ModerationMode.CROSS_OUT;
    public List<String> blockedUsers = new ArrayList<>();
    public List<String> blockedWords = new ArrayList<>();

    public int gifFpsLimit = 20;
    public boolean pauseAnimationsWhenChatClosed = true;
    public int maxImageDownloads = 3;
    public int maxTextureUploadsPerTick = 1;

    /**
     * addChannel, removeChannel and findChannel use channels and activeChannel without null
     * checks, so they rely on this having replaced any nulls first; channel objects are fixed in
     * place before being filtered.
     */
    public void normalize() {
        clientId = safe(clientId).trim();
        accessToken = safe(accessToken).trim();
        refreshToken = safe(refreshToken).trim();
        accessTokenExpiresAtEpochSeconds = Math.max(0, accessTokenExpiresAtEpochSeconds);
        authenticatedUserId = safe(authenticatedUserId).trim();
        authenticatedLogin = normalize(authenticatedLogin);
        activeChannel = normalize(activeChannel);

        mentionAliases = safe(mentionAliases).trim();
        mentionSoundId = safe(mentionSoundId).trim();
        if (mentionSoundId.isBlank()) mentionSoundId = "minecraft:block.note_block.pling";
        // Clamps numbers into fixed ranges, e.g. volume 3.5 becomes 2, pitch 0.2 becomes 0.5,
        // cooldown 90 becomes 60 and a cache limit of 10 MB becomes 32.
        mentionSoundVolume = Math.max(0f, Math.min(2f, mentionSoundVolume));
        mentionSoundPitch = Math.max(0.5f, Math.min(2f, mentionSoundPitch));
        mentionCooldownSeconds = Math.max(0, Math.min(60, mentionCooldownSeconds));
        diskCacheLimitMb = Math.max(32, Math.min(2048, diskCacheLimitMb));

        // Limits stay at least 1, so a stored 0 still allows one download, one upload per tick and
        // one frame per second.
        gifFpsLimit = Math.max(1, Math.min(60, gifFpsLimit));
        maxImageDownloads = Math.max(1, Math.min(8, maxImageDownloads));
        maxTextureUploadsPerTick = Math.max(1, Math.min(4, maxTextureUploadsPerTick));

        if (moderationMode == null) moderationMode = ModerationMode.CROSS_OUT;
        blockedUsers = cleanList(blockedUsers, true);
        blockedWords = cleanList(blockedWords, false);
        if (channels == null) channels = new ArrayList<>();
        List<ChannelConfig> clean = new ArrayList<>();
        for (ChannelConfig channel : channels) {
            if (channel == null) continue;
            channel.login = normalize(channel.login);
            channel.prefix = safe(channel.prefix).trim();
            if (channel.prefix.length() > 12) channel.prefix = channel.prefix.substring(0, 12);
            // Masking drops any alpha byte, e.g. 0xFF9146FF becomes 0x9146FF; a result of 0
            // reverts to the 0x9146FF default.
            channel.color = channel.color & 0xFFFFFF;
            if (channel.color == 0) channel.color = 0x9146FF;
            // Blank logins are dropped and only the first entry for each login is kept; a new list
            // is built instead of removing entries during iteration.
            if (!channel.login.isBlank() && clean.stream().noneMatch(c -> c.login.equals(channel.login))) clean.add(channel);
        }
        channels = clean;
        // When activeChannel is blank or not among the kept channels, it moves to the first
        // enabled channel, or becomes empty if none is enabled.
        if (activeChannel.isBlank() || channels.stream().noneMatch(c -> c.login.equals(activeChannel))) {
            activeChannel = channels.stream().filter(c -> c.enabled).map(c -> c.login).findFirst().orElse("");
        }
    }

    /**
     * Returns false without changes when the normalized login is blank or already listed; a
     * channel added while none is active becomes the active one.
     */
    public boolean addChannel(String login) {
        String normalized = normalize(login);
        if (normalized.isBlank() || channels.stream().anyMatch(c -> c.login.equals(normalized))) return false;
        channels.add(new ChannelConfig(normalized));
        if (activeChannel.isBlank()) activeChannel = normalized;
        return true;
    }

    /**
     * Removing the active channel hands activeChannel to the first remaining enabled channel, or
     * to an empty string.
     */
    public void removeChannel(String login) {
        String normalized = normalize(login);
        channels.removeIf(c -> c.login.equals(normalized));
        if (activeChannel.equals(normalized)) {
            activeChannel = channels.stream().filter(c -> c.enabled).map(c -> c.login).findFirst().orElse("");
        }
    }

    public ChannelConfig findChannel(String login) {
        String normalized = normalize(login);
        return channels.stream().filter(c -> c.login.equals(normalized)).findFirst().orElse(null);
    }

    /**
     * Trims, lowercases, strips every leading # or @, then deletes each character outside a to z,
     * 0 to 9 and underscore, e.g. " #Some-User " becomes "someuser".
     */
    public static String normalize(String value) {
        String result = safe(value).trim().toLowerCase();
        while (result.startsWith("#") || result.startsWith("@")) result = result.substring(1);
        return result.replaceAll("[^a-z0-9_]", "");
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    private static List<String> cleanList(List<String> values, boolean normalizeUser) {
        List<String> clean = new ArrayList<>();
        if (values == null) return clean;
        for (String value : values) {
            String item = safe(value).trim().toLowerCase();
            if (normalizeUser) item = normalize(item);
            if (!item.isBlank() && !clean.contains(item)) clean.add(item);
        }
        return clean;
    }
}
