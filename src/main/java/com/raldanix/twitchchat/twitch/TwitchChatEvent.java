/*
 * Holds one chat message event with its ids, channel and chatter details and the raw event JSON.
 * The effective channel getters and dedupeId prefer the source fields and, when those are null or
 * blank, fall back to the subscription channel or the message id.
 */
package com.raldanix.twitchchat.twitch;

import com.google.gson.JsonObject;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record TwitchChatEvent(
        String subscriptionChannelId, String subscriptionChannelLogin, String messageId,
        String sourceMessageId, String sourceChannelId, String sourceChannelLogin,
        String sourceChannelName, String chatterId, String chatterLogin, String chatterName,
        String color, JsonObject event) {

    public String effectiveSourceChannelId() {
        return sourceChannelId == null || sourceChannelId.isBlank() ? subscriptionChannelId : sourceChannelId;
    }

    public String effectiveSourceChannelLogin() {
        return sourceChannelLogin == null || sourceChannelLogin.isBlank() ? subscriptionChannelLogin : sourceChannelLogin;
    }

    public String dedupeId() {
        return sourceMessageId == null || sourceMessageId.isBlank() ? messageId : sourceMessageId;
    }
}
