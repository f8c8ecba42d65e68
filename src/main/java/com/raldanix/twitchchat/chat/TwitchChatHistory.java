/*
 * Client-only hook that applies one moderation mode to the chat messages with the given ids.
 */
package com.raldanix.twitchchat.chat;

import com.raldanix.twitchchat.config.TwitchChatConfig;

import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public interface TwitchChatHistory {
    void twitchChatBridge$moderate(Set<String> messageIds, TwitchChatConfig.ModerationMode mode);
}
