package com.raldanix.twitchchat.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.raldanix.twitchchat.config.ConfigManager;
import com.raldanix.twitchchat.config.TwitchChatConfig;
import com.raldanix.twitchchat.emotes.BadgeCatalog;
import com.raldanix.twitchchat.emotes.ThirdPartyEmotes;
import com.raldanix.twitchchat.render.ImageGlyphRegistry;
import com.raldanix.twitchchat.twitch.ChannelInfo;
import com.raldanix.twitchchat.twitch.TwitchChatEvent;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_5250;
import net.minecraft.class_7591;

/**
 * Builds the chat line for a Twitch chat message: timestamp, channel icon and prefix, badges, the
 * chatter's name and the message with its emotes as image glyphs.
 */
@Environment(EnvType.CLIENT)
public final class TwitchMessageFormatter {
    /**
     * 24-hour local time at formatting, not when the message was sent.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");
    private static final int DEFAULT_NAME_COLOR = 0xB9A3E3;
    /**
     * Height passed for every image glyph: avatars, badges and emotes.
     */
    private static final int IMAGE_HEIGHT = 9;
    private static final int REPLY_PREVIEW_LENGTH = 40;

    private final ImageGlyphRegistry images;
    private final ThirdPartyEmotes emotes;
    private final BadgeCatalog badges;

    public TwitchMessageFormatter(ImageGlyphRegistry images, ThirdPartyEmotes emotes, BadgeCatalog badges) {
        this.images = images;
        this.emotes = emotes;
        this.badges = badges;
    }

    public FormattedMessage format(TwitchChatEvent event, ChannelInfo channel, boolean nameMention) {
        TwitchChatConfig config = ConfigManager.get();
        // Settings of the source channel win over those of the subscribed channel; with neither
        // configured, defaults for this channel's login are used.
        TwitchChatConfig.ChannelConfig settings = config.findChannel(event.effectiveSourceChannelLogin());
        if (settings == null) settings = config.findChannel(event.subscriptionChannelLogin());
        if (settings == null) settings = new TwitchChatConfig.ChannelConfig(channel.login());
        JsonObject json = event.event();
        class_5250 line = class_2561.method_43473();

        if (config.showTimestamps) {
            line.method_10852(class_2561.method_43470("[" + LocalTime.now().format(TIME) + "] ").method_27692(class_124.field_1080));
        }
        // True when the message's source channel differs from the subscription's; such lines show
        // the avatar even with showChannelAvatarForEveryChat off.
        boolean shared = !event.effectiveSourceChannelId().equals(event.subscriptionChannelId());
        if (config.showChannelAvatars && settings.showAvatars && !channel.profileImageUrl().isBlank()
                && (config.showChannelAvatarForEveryChat || shared)) {
            // The profile image URL doubles as the glyph key.
            line.method_10852(image(channel.profileImageUrl(), channel.profileImageUrl(), false))
                    .method_10852(class_2561.method_43470(" "));
        }
        if (config.showChannelPrefixes) {
            String prefix = settings.prefix.isBlank() ? "#" + channel.login() : settings.prefix;
            line.method_10852(class_2561.method_43470(prefix + " ").method_54663(settings.color));
        }
        if (config.showBadges && settings.showBadges) {
            boolean any = false;
            for (JsonElement badge : array(json, "badges")) {
                if (!badge.isJsonObject()) continue;
                String url = badges.imageUrl(event.effectiveSourceChannelId(),
                        string(badge.getAsJsonObject(), "set_id"), string(badge.getAsJsonObject(), "id"));
                if (url == null) continue;
                line.method_10852(image(url, url, false));
                any = true;
            }
            // The separating space is added only when at least one badge was drawn.
            if (any) line.method_10852(class_2561.method_43470(" "));
        }
        String name = event.chatterName().isBlank() ? event.chatterLogin() : event.chatterName();
        line.method_10852(class_2561.method_43470(name).method_54663(color(event.color())))
                .method_10852(class_2561.method_43470(": "));

        JsonObject reply = object(json, "reply");
        if (config.showReplies && !reply.isEmpty()) {
            String body = string(reply, "parent_message_body").strip();
            // A 55-character body becomes its first 40 characters, stripped, plus "…".
            if (body.length() > REPLY_PREVIEW_LENGTH) body = body.substring(0, REPLY_PREVIEW_LENGTH).strip() + "…";
            line.method_10852(class_2561.method_43470("↪ @" + string(reply, "parent_user_name") + ": " + body + " ")
                    .method_27692(class_124.field_1080));
        }
        appendMessage(line, object(json, "message"), channel, settings.showEmotes, nameMention);

        // Clicking anywhere on the line runs the replyto command with this message's id.
        line.method_10862(class_2583.field_24360
                .method_10958(new class_2558.class_10609("/tc replyto " + event.messageId()))
                .method_10949(new class_2568.class_10613(class_2561.method_43470("Click to reply to " + name))));
        class_7591 tag = new class_7591(settings.color, null,
                class_2561.method_43470("Twitch #" + channel.login()), "TCB:" + event.dedupeId());
        return new FormattedMessage(line, tag);
    }

    private void appendMessage(class_5250 line, JsonObject message, ChannelInfo channel, boolean showEmotes,
            boolean nameMention) {
        TwitchChatConfig config = ConfigManager.get();
        JsonArray fragments = array(message, "fragments");
        StringBuilder pending = new StringBuilder();
        // Without fragments the whole text is scanned for third-party emotes.
        if (fragments.isEmpty()) appendText(line, pending, string(message, "text"), channel, showEmotes, nameMention);
        for (JsonElement element : fragments) {
            if (!element.isJsonObject()) continue;
            JsonObject fragment = element.getAsJsonObject();
            String text = string(fragment, "text");
            JsonObject emote = object(fragment, "emote");
            String type = string(fragment, "type");
            // A Twitch emote becomes an image only when every toggle allows it and it has an id;
            // otherwise its text falls through to the last branch.
            if (showEmotes && config.showTwitchEmotes && "emote".equals(type) && !string(emote, "id").isBlank()) {
                boolean animated = config.showAnimatedImages && array(emote, "format").contains(new JsonPrimitive("animated"));
                String url = "https://static-cdn.jtvnw.net/emoticons/v2/" + string(emote, "id") + "/"
                        + (animated ? "animated" : "static") + "/" + (config.darkEmotes ? "dark" : "light") + "/1.0";
                // Pending text is flushed first so it stays ahead of the image.
                flush(line, pending, nameMention);
                line.method_10852(image(url, url, animated));
            } else if ("text".equals(type)) {
                appendText(line, pending, text, channel, showEmotes, nameMention);
            } else {
                // Other fragment types are kept as plain text, without an emote lookup.
                pending.append(text);
            }
        }
        // pending collects text across fragments, so neighbouring text fragments end up in one
        // part.
        flush(line, pending, nameMention);
    }

    // Words that are 7TV, BetterTTV or FrankerFaceZ emotes become images
    private void appendText(class_5250 line, StringBuilder pending, String text, ChannelInfo channel,
            boolean showEmotes, boolean nameMention) {
        // The -1 limit keeps empty words, so repeated, leading and trailing spaces survive: "a  b
        // " splits into "a", "", "b", "" and joins back unchanged.
        String[] words = text.split(" ", -1);
        for (int index = 0; index < words.length; index++) {
            if (index > 0) pending.append(' ');
            // Empty words are never looked up.
            ThirdPartyEmotes.Emote emote = showEmotes && !words[index].isEmpty() ? emotes.find(channel.id(), words[index]) : null;
            if (emote == null) {
                pending.append(words[index]);
            } else {
                flush(line, pending, nameMention);
                line.method_10852(image(emote.key(), emote.url(), emote.animated() && ConfigManager.get().showAnimatedImages));
            }
        }
    }

    // Text in its own part: a colour on a parent would tint the image glyphs too
    private static void flush(class_5250 line, StringBuilder pending, boolean nameMention) {
        if (pending.isEmpty()) return;
        class_5250 text = class_2561.method_43470(pending.toString());
        line.method_10852(nameMention ? text.method_27692(class_124.field_1054) : text);
        pending.setLength(0);
    }

    private class_2561 image(String key, String url, boolean animated) {
        return images.image(key, url, IMAGE_HEIGHT, animated);
    }

    /**
     * "#1E90FF" gives 0x1E90FF; an empty, "#"-only or non-hex value throws and falls back to
     * DEFAULT_NAME_COLOR.
     */
    private static int color(String hex) {
        try {
            return Integer.parseInt(hex.substring(1), 16);
        } catch (RuntimeException ignored) {
            return DEFAULT_NAME_COLOR;
        }
    }

    /**
     * These helpers turn missing keys and wrong JSON types into empty values, so format never
     * fails on absent fields; a JSON null reads as "".
     */
    private static JsonArray array(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonArray() ? object.getAsJsonArray(key) : new JsonArray();
    }

    private static JsonObject object(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonObject() ? object.getAsJsonObject(key) : new JsonObject();
    }

    private static String string(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : "";
    }

    @Environment(EnvType.CLIENT)
    public record FormattedMessage(class_2561 component, class_7591 tag) {
    }
}
