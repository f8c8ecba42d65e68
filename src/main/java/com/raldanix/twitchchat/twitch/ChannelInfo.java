/*
 * Immutable holder of a Twitch channel's id, login, display name and profile image URL.
 */
package com.raldanix.twitchchat.twitch;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record ChannelInfo(String id, String login, String displayName, String profileImageUrl) {}
