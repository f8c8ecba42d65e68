/*
 * Connects the client to Twitch chat and shows its events in the game chat. reconnect() validates
 * the token, resolves the signed-in user and the enabled channels, and preloads badges and emotes,
 * then opens an EventSubSocket whose SocketHandler subscribes each channel and routes incoming
 * notifications. Chat messages are deduplicated and filtered, then queued on messageTail so that
 * channel lookup and formatting finish in arrival order before the result is added through
 * class_310.method_1551().execute. A generation counter, bumped by stopSocket, lets async chains
 * and handlers from an earlier connection drop their work. Displayed messages are remembered by id
 * for moderation events and reply targets, and outgoing messages and replies are posted to the
 * Helix chat endpoint.
 */
package com.raldanix.twitchchat.twitch;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.raldanix.twitchchat.chat.NameMentionMatcher;
import com.raldanix.twitchchat.chat.TwitchChatHistory;
import com.raldanix.twitchchat.chat.TwitchMessageFormatter;
import com.raldanix.twitchchat.config.ConfigManager;
import com.raldanix.twitchchat.config.TwitchChatConfig;
import com.raldanix.twitchchat.emotes.BadgeCatalog;
import com.raldanix.twitchchat.emotes.ThirdPartyEmotes;
import com.raldanix.twitchchat.net.HttpJson;
import com.raldanix.twitchchat.render.ImageGlyphRegistry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1109;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_7591;
import net.minecraft.class_7923;

@Environment(EnvType.CLIENT)
public final class TwitchService implements AutoCloseable {
    /**
     * 5 * 60 * 1000 = 300000 ms, so a reply prepared with prepareReplyTo is used by sendReply for
     * five minutes; after that sendReply falls back to the channel's latest reply target.
     */
    private static final long PREPARED_REPLY_LIFETIME_MS = 5L * 60L * 1000L;

    private final HttpJson http;
    private final Executor executor;
    private final ScheduledExecutorService scheduler;
    private final TwitchAuthManager auth;
    private final ThirdPartyEmotes emotes;
    private final BadgeCatalog badges;
    private final TwitchMessageFormatter formatter;
    /**
     * Filled by remember() from Helix user lookups and emptied on every reconnect; entries with a
     * blank id are never stored here.
     */
    private final Map<String, ChannelInfo> channelsById = new ConcurrentHashMap<>();
    /**
     * Keys are lowercased logins, so lookups must use TwitchChatConfig.normalize or a lowercase
     * login to hit.
     */
    private final Map<String, ChannelInfo> channelsByLogin = new ConcurrentHashMap<>();
    /**
     * One shared future per channel key (the id, or the login when the id is blank), so repeated
     * ensureChannel calls for a channel trigger a single badge and emote load until reconnect
     * clears the map.
     */
    private final Map<String, CompletableFuture<Void>> resourceLoads = new ConcurrentHashMap<>();
    /**
     * Maps a dedupe id to the time it was first seen in epoch milliseconds; duplicate() prunes it.
     */
    private final Map<String, Long> seenMessages = new ConcurrentHashMap<>();
    /**
     * Each displayed message is stored up to three times, under its dedupe id, message id and
     * source message id, all pointing to one record.
     */
    private final Map<String, DisplayedMessage> displayedMessages = new ConcurrentHashMap<>();
    /**
     * Holds the target used when a displayed message is clicked to reply, keyed the same way as
     * displayedMessages.
     */
    private final Map<String, ReplyTarget> replyTargetsByMessage = new ConcurrentHashMap<>();
    /**
     * Keyed by normalized channel login; unlike the per-message maps it survives the size-based
     * clear in rememberDisplayed.
     */
    private final Map<String, ReplyTarget> latestReplyByChannel = new ConcurrentHashMap<>();
    /**
     * Consumed by sendReply: every sendReply call that gets past input checks removes the entry
     * for its channel, expired or not.
     */
    private final Map<String, PreparedReply> preparedReplyByChannel = new ConcurrentHashMap<>();
    private volatile EventSubSocket socket;
    /**
     * Read and written only while holding this object's monitor; a captured value that no longer
     * matches means the connection it belonged to was stopped.
     */
    private int socketGeneration;
    private volatile boolean started;
    private volatile String status = "Not connected";
    private volatile String lastAnnouncedStatus = "";
    private volatile boolean redemptionPermissionWarningShown;
    /**
     * Empty after stopSocket, so the first session of a new socket always differs from it and gets
     * subscribed.
     */
    private volatile String subscribedSession = "";
    private volatile long lastMentionSoundAt;
    /**
     * Tail of the per-message processing chain; replaced under the monitor in receive() so that
     * each message is appended behind the previous one.
     */
    private CompletableFuture<Void> messageTail = CompletableFuture.completedFuture(null);

    public TwitchService(
            HttpJson http,
            Executor executor,
            ScheduledExecutorService scheduler,
            TwitchAuthManager auth,
            ImageGlyphRegistry images) {
        this.http = http;
        this.executor = executor;
        this.scheduler = scheduler;
        this.auth = auth;
        this.emotes = new ThirdPartyEmotes(http);
        this.badges = new BadgeCatalog(http, this::headers);
        this.formatter = new TwitchMessageFormatter(images, emotes, badges);
        // A fresh authorization triggers a full reconnect with the new token.
        auth.onConnected(this::reconnect);
    }

    public synchronized void start() {
        // Only the first call after construction or close() connects; later calls return at once.
        if (started) return;
        started = true;
        reconnect();
    }

    public synchronized void reconnect() {
        // stopSocket increments socketGeneration before it is captured here, so chains started by
        // an earlier reconnect see a mismatch and discard their socket.
        stopSocket();
        int generation = socketGeneration;
        // Clearing caches forces channel, badge and emote data to be fetched again for this
        // connection.
        channelsById.clear();
        channelsByLogin.clear();
        resourceLoads.clear();
        emotes.clear();
        badges.clear();

        TwitchChatConfig config = ConfigManager.get();
        if (!config.enabled) {
            setStatus("Twitch chat is disabled");
            return;
        }
        // Steps run strictly in order: token check, own user lookup (which may add the own login
        // as the first channel), channel lookups, resource loads, then socket creation; any
        // failure skips the rest and lands in exceptionally.
        auth.ensureValidToken()
                .thenCompose(ignored -> resolveAuthenticatedUser())
                .thenCompose(ignored -> resolveConfiguredChannels())
                .thenCompose(channels -> {
                    // Also reached when every enabled channel failed to resolve, since failed
                    // lookups are dropped rather than failing the list.
                    if (channels.isEmpty()) {
                        throw new IllegalStateException("Add at least one Twitch channel");
                    }
                    List<CompletableFuture<Void>> loads = new ArrayList<>();
                    loads.add(badges.loadGlobal());
                    loads.add(emotes.loadGlobals());
                    for (ChannelInfo channel : channels) loads.add(loadResources(channel));
                    // The socket is only created after all badge and emote loads succeed; one
                    // failed load fails allOf and the error is shown as the status instead.
                    return CompletableFuture.allOf(loads.toArray(CompletableFuture[]::new)).thenRun(() -> {
                        EventSubSocket created = new EventSubSocket(http, scheduler, new SocketHandler(channels, generation));
                        synchronized (this) {
                            // If reconnect or close ran while the loads were in flight, the new
                            // socket is dropped without ever connecting.
                            if (generation != socketGeneration) return;
                            socket = created;
                        }
                        // Connecting happens outside the lock.
                        created.connect();
                    });
                })
                .exceptionally(throwable -> {
                    // friendly() unwraps CompletionException layers, so for example the
                    // empty-channel case shows "Add at least one Twitch channel".
                    setStatus(friendly(throwable));
                    return null;
                });
    }

    /**
     * GET /helix/users without parameters returns the token's own user; its id and login are
     * stored in the config and saved, and if no channels are configured the own login is added as
     * one.
     */
    private CompletableFuture<ChannelInfo> resolveAuthenticatedUser() {
        return http.get("https://api.twitch.tv/helix/users", headers())
                .thenApply(json -> {
                    ChannelInfo user = firstUser(json);
                    if (user == null) throw new IllegalStateException("Could not read the connected Twitch account");
                    TwitchChatConfig config = ConfigManager.get();
                    config.authenticatedUserId = user.id();
                    config.authenticatedLogin = user.login();
                    if (config.channels.isEmpty()) config.addChannel(user.login());
                    ConfigManager.save();
                    remember(user);
                    return user;
                });
    }

    /**
     * Looks up every enabled configured channel in parallel. handle() runs even if some lookups
     * failed, and per-future handle turns failures into null, which are filtered out; with three
     * channels and one unknown login the result holds two. join() does not block here because
     * allOf has already completed.
     */
    private CompletableFuture<List<ChannelInfo>> resolveConfiguredChannels() {
        TwitchChatConfig config = ConfigManager.get();
        List<CompletableFuture<ChannelInfo>> futures = config.channels.stream()
                .filter(channel -> channel.enabled)
                .map(channel -> getUserByLogin(channel.login))
                .toList();
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
                .handle((ignored, error) -> futures.stream()
                        .map(future -> future.handle((value, throwable) -> throwable == null ? value : null).join())
                        .filter(Objects::nonNull)
                        .toList());
    }

    /**
     * Answers from channelsByLogin when possible; otherwise a missing user fails the future with
     * "Twitch channel not found".
     */
    private CompletableFuture<ChannelInfo> getUserByLogin(String login) {
        String normalized = TwitchChatConfig.normalize(login);
        ChannelInfo cached = channelsByLogin.get(normalized);
        if (cached != null) return CompletableFuture.completedFuture(cached);
        return http.get("https://api.twitch.tv/helix/users?login=" + HttpJson.encode(normalized), headers())
                .thenApply(json -> {
                    ChannelInfo channel = firstUser(json);
                    if (channel == null) throw new IllegalStateException("Twitch channel not found: " + normalized);
                    remember(channel);
                    return channel;
                });
    }

    /**
     * Resolves the source channel of an incoming event and makes sure its resources are loaded.
     * The id is preferred for the query, falling back to the login when the id is null or blank.
     */
    private CompletableFuture<ChannelInfo> ensureChannel(String id, String login) {
        ChannelInfo cached = channelsById.get(id);
        if (cached != null) return loadResources(cached).thenApply(ignored -> cached);
        String query = id != null && !id.isBlank()
                ? "id=" + HttpJson.encode(id)
                : "login=" + HttpJson.encode(login);
        return http.get("https://api.twitch.tv/helix/users?" + query, headers())
                .thenCompose(json -> {
                    ChannelInfo channel = firstUser(json);
                    // When Helix returns no user, a placeholder is built from the event data
                    // (empty id if null, normalized login, raw login as display name, no image) so
                    // the message can still be formatted.
                    if (channel == null) channel = new ChannelInfo(id == null ? "" : id, TwitchChatConfig.normalize(login), login, "");
                    remember(channel);
                    ChannelInfo finalChannel = channel;
                    return loadResources(channel).thenApply(ignored -> finalChannel);
                });
    }

    private CompletableFuture<Void> loadResources(ChannelInfo channel) {
        // A channel without an id is keyed by its login so it still gets exactly one cached load.
        String key = channel.id().isBlank() ? channel.login() : channel.id();
        // The cached future is returned as is, including a failed one, until reconnect clears
        // resourceLoads.
        return resourceLoads.computeIfAbsent(key, ignored -> CompletableFuture.allOf(
                badges.loadChannel(channel.id()),
                emotes.loadChannel(channel)));
    }

    private void remember(ChannelInfo channel) {
        // Blank ids and logins are skipped so placeholders cannot overwrite entries under an empty
        // key.
        if (!channel.id().isBlank()) channelsById.put(channel.id(), channel);
        if (!channel.login().isBlank()) channelsByLogin.put(channel.login().toLowerCase(Locale.ROOT), channel);
    }

    /**
     * Subscribes each channel to the chat event types for a new EventSub session, then updates the
     * redemption warning and the status line.
     */
    private void subscribe(String sessionId, List<ChannelInfo> channels) {
        String userId = ConfigManager.get().authenticatedUserId;
        // A reconnected session keeps its subscriptions
        boolean moved = sessionId.equals(subscribedSession);
        subscribedSession = sessionId;
        // When the same session id is reported again, the loop runs over an empty list so no
        // duplicate subscriptions are posted; the warning check and status update below still run.
        for (ChannelInfo channel : moved ? List.<ChannelInfo>of() : channels) {
            subscribeType(sessionId, channel, userId, "channel.chat.message");
            subscribeType(sessionId, channel, userId, "channel.chat.notification");
            subscribeType(sessionId, channel, userId, "channel.chat.message_delete");
            subscribeType(sessionId, channel, userId, "channel.chat.clear_user_messages");
            subscribeType(sessionId, channel, userId, "channel.chat.clear");
            // Redemption events are only requested for the signed-in user's own channel and only
            // when the token allows reading them; doing so also re-arms the missing-permission
            // warning.
            if (userId.equals(channel.id()) && auth.canReadRedemptions()) {
                subscribeBroadcasterType(sessionId, channel, "channel.channel_points_custom_reward_redemption.add", "1");
                redemptionPermissionWarningShown = false;
            }
        }
        // The warning is shown once until a later subscribe succeeds in requesting redemptions and
        // resets the flag.
        boolean ownChannelConnected = channels.stream().anyMatch(channel -> userId.equals(channel.id()));
        if (ConfigManager.get().showChannelPointRedemptions
                && ownChannelConnected
                && !auth.canReadRedemptions()
                && !redemptionPermissionWarningShown) {
            redemptionPermissionWarningShown = true;
            showStatusInChat("Reconnect Twitch once in /tc config to enable silent channel-point redemptions", false);
        }
        // One channel gives "Connected to 1 Twitch chat", three give "Connected to 3 Twitch
        // chats"; the "Connected to " prefix is what setStatus announces.
        setStatus("Connected to " + channels.size() + " Twitch chat" + (channels.size() == 1 ? "" : "s"));
    }

    /**
     * Fire-and-forget POST of one chat subscription, conditioned on both the broadcaster and the
     * signed-in user.
     */
    private void subscribeType(String sessionId, ChannelInfo channel, String userId, String type) {
        JsonObject body = new JsonObject();
        body.addProperty("type", type);
        body.addProperty("version", "1");
        JsonObject condition = new JsonObject();
        condition.addProperty("broadcaster_user_id", channel.id());
        condition.addProperty("user_id", userId);
        body.add("condition", condition);
        JsonObject transport = new JsonObject();
        transport.addProperty("method", "websocket");
        transport.addProperty("session_id", sessionId);
        body.add("transport", transport);
        http.postJson("https://api.twitch.tv/helix/eventsub/subscriptions", body, headers())
                .exceptionally(throwable -> {
                    // Errors from an older session are ignored so they cannot overwrite the status
                    // of the current one.
                    if (sessionId.equals(subscribedSession)) setStatus("Could not subscribe to " + type + " in #" + channel.login() + ": " + friendly(throwable));
                    return null;
                });
    }

    /**
     * Same request shape as subscribeType, but the condition carries only broadcaster_user_id and
     * the version is passed in.
     */
    private void subscribeBroadcasterType(String sessionId, ChannelInfo channel, String type, String version) {
        JsonObject body = new JsonObject();
        body.addProperty("type", type);
        body.addProperty("version", version);
        JsonObject condition = new JsonObject();
        condition.addProperty("broadcaster_user_id", channel.id());
        body.add("condition", condition);
        JsonObject transport = new JsonObject();
        transport.addProperty("method", "websocket");
        transport.addProperty("session_id", sessionId);
        body.add("transport", transport);
        http.postJson("https://api.twitch.tv/helix/eventsub/subscriptions", body, headers())
                .exceptionally(throwable -> {
                    if (sessionId.equals(subscribedSession)) setStatus("Could not subscribe to silent redemptions in #" + channel.login() + ": " + friendly(throwable));
                    return null;
                });
    }

    /**
     * Handles one channel.chat.message event: drops it if it has no message id, was already seen,
     * or is filtered, then queues formatting and display.
     */
    private void receive(JsonObject eventJson) {
        TwitchChatEvent event = parseEvent(eventJson);
        // The dedupe id is recorded even when the message is then filtered, so a repeat of a
        // filtered message is also dropped as a duplicate.
        if (event.messageId().isBlank() || duplicate(event.dedupeId())) return;
        if (isFiltered(event)) return;
        synchronized (this) {
            // handle() turns a failed previous step into a normal completion, so one failing
            // message cannot stop later ones; channel resolution and formatting run on the
            // executor.
            messageTail = messageTail.handle((ignored, throwable) -> null)
                    .thenComposeAsync(ignored -> ensureChannel(event.effectiveSourceChannelId(), event.effectiveSourceChannelLogin()), executor)
                    .thenAcceptAsync(channel -> {
                        boolean nameMention = isNameMention(event);
                        TwitchMessageFormatter.FormattedMessage formatted = formatter.format(event, channel, nameMention);
                        // Display is handed to class_310.method_1551().execute, and
                        // rememberDisplayed runs there only after the message was added, so reply
                        // and moderation maps hold only messages actually shown.
                        class_310.method_1551().execute(() -> {
                            class_310 minecraft = class_310.method_1551();
                            minecraft.field_1705.method_1743().method_44811(formatted.component(), null, formatted.tag());
                            rememberDisplayed(event);
                            if (nameMention && mentionCooldownReady()) playMentionSound();
                        });
                    }, executor)
                    .exceptionally(throwable -> null);
        }
    }

    /**
     * Returns true when the id was seen before. putIfAbsent keeps the first timestamp; null or
     * blank ids are never treated as duplicates.
     */
    private boolean duplicate(String id) {
        if (id == null || id.isBlank()) return false;
        long now = System.currentTimeMillis();
        Long previous = seenMessages.putIfAbsent(id, now);
        // Pruning only starts above 1000 entries and removes those older than 300000 ms, so an id
        // seen again after being pruned counts as new; the current id has age zero and is kept.
        if (seenMessages.size() > 1000) seenMessages.entrySet().removeIf(entry -> now - entry.getValue() > 300000L);
        return previous != null;
    }

    /**
     * Decides whether a message should raise a name alert: never for the signed-in user's own
     * messages or empty text.
     */
    private boolean isNameMention(TwitchChatEvent event) {
        TwitchChatConfig config = ConfigManager.get();
        if (!config.nameMentionAlerts) return false;
        if (!config.authenticatedUserId.isBlank() && config.authenticatedUserId.equals(event.chatterId())) return false;
        if (!config.authenticatedLogin.isBlank() && config.authenticatedLogin.equalsIgnoreCase(event.chatterLogin())) return false;
        String messageText = string(object(event.event(), "message"), "text");
        if (messageText.isBlank()) return false;
        // Checks in order the Twitch login, then the name from
        // class_310.method_1551().method_1548().method_1676() unless it equals the login ignoring
        // case, then each alias; the first whole-name match wins.
        if (NameMentionMatcher.containsWholeName(messageText, config.authenticatedLogin)) return true;
        String minecraftName = class_310.method_1551().method_1548().method_1676();
        if (!minecraftName.equalsIgnoreCase(config.authenticatedLogin)
                && NameMentionMatcher.containsWholeName(messageText, minecraftName)) return true;
        // Aliases may be separated by commas or newlines, and each one is trimmed before matching.
        for (String alias : config.mentionAliases.split("[,\\n]")) {
            if (NameMentionMatcher.containsWholeName(messageText, alias.trim())) return true;
        }
        return false;
    }

    /**
     * Returns true when the message must not be shown. Redemption messages are hidden while
     * showChannelPointRedemptions is off; muting is looked up by the source channel first and by
     * the subscription channel only if the source is not configured.
     */
    private boolean isFiltered(TwitchChatEvent event) {
        TwitchChatConfig config = ConfigManager.get();
        if (!config.showChannelPointRedemptions
                && !string(event.event(), "channel_points_custom_reward_id").isBlank()) {
            return true;
        }
        TwitchChatConfig.ChannelConfig channel = config.findChannel(event.effectiveSourceChannelLogin());
        if (channel == null) channel = config.findChannel(event.subscriptionChannelLogin());
        if (channel != null && channel.muted) return true;
        if (config.blockedUsers.contains(TwitchChatConfig.normalize(event.chatterLogin()))) return true;
        // The text is lowercased while each blocked word is compared as stored, using a plain
        // substring check.
        String text = string(object(event.event(), "message"), "text").toLowerCase(Locale.ROOT);
        return config.blockedWords.stream().anyMatch(word -> !word.isBlank() && text.contains(word));
    }

    /**
     * With mentionCooldownSeconds of 10 the cooldown is 10000 ms; the timestamp is only updated
     * when a sound is allowed, so suppressed mentions do not extend the wait.
     */
    private boolean mentionCooldownReady() {
        long now = System.currentTimeMillis();
        long cooldown = ConfigManager.get().mentionCooldownSeconds * 1000L;
        if (now - lastMentionSoundAt < cooldown) return false;
        lastMentionSoundAt = now;
        return true;
    }

    /**
     * Plays the configured mention sound at the configured pitch and volume. A null id from
     * method_12829 or an id missing from the registry falls back to "block.note_block.pling"; if
     * that is also missing nothing plays.
     */
    public void playMentionSound() {
        TwitchChatConfig config = ConfigManager.get();
        class_2960 id = class_2960.method_12829(config.mentionSoundId);
        class_3414 sound = id == null ? null : class_7923.field_41172.method_63535(id);
        if (sound == null) sound = class_7923.field_41172.method_63535(class_2960.method_60656("block.note_block.pling"));
        if (sound != null) class_310.method_1551().method_1483().method_4873(class_1109.method_4757(
                sound, config.mentionSoundPitch, config.mentionSoundVolume));
    }

    public CompletableFuture<Void> sendMessage(String input) {
        String message = input == null ? "" : input.trim();
        if (message.isBlank()) return CompletableFuture.failedFuture(new IllegalArgumentException("Enter a message"));
        TwitchChatConfig config = ConfigManager.get();
        String target = config.activeChannel;
        if (message.startsWith("@")) {
            int space = message.indexOf(' ');
            if (space > 1) {
                String requested = TwitchChatConfig.normalize(message.substring(1, space));
                if (config.findChannel(requested) != null) {
                    target = requested;
                    message = message.substring(space + 1).trim();
                }
            }
        }
        if (message.isBlank()) return CompletableFuture.failedFuture(new IllegalArgumentException("Enter a message"));
        // Only channels resolved during this connection are in channelsByLogin, so a configured
        // but failed channel is rejected here.
        ChannelInfo channel = channelsByLogin.get(TwitchChatConfig.normalize(target));
        if (channel == null) return CompletableFuture.failedFuture(new IllegalStateException("Select a connected Twitch channel"));
        return send(channel, message, null);
    }

    public CompletableFuture<Void> sendReply(String input) {
        String message = input == null ? "" : input.trim();
        if (message.isBlank()) return CompletableFuture.failedFuture(new IllegalArgumentException("Enter a reply"));
        TwitchChatConfig config = ConfigManager.get();
        String target = config.activeChannel;
        if (message.startsWith("@")) {
            int space = message.indexOf(' ');
            if (space > 1) {
                String requested = TwitchChatConfig.normalize(message.substring(1, space));
                if (config.findChannel(requested) != null) {
                    target = requested;
                    message = message.substring(space + 1).trim();
                }
            }
        }
        if (message.isBlank()) return CompletableFuture.failedFuture(new IllegalArgumentException("Enter a reply"));

        String normalizedTarget = TwitchChatConfig.normalize(target);
        ChannelInfo channel = channelsByLogin.get(normalizedTarget);
        // A prepared reply is used only while unexpired; in every case the entry is removed here,
        // and expired ones fall back to latestReplyByChannel.
        PreparedReply prepared = preparedReplyByChannel.remove(normalizedTarget);
        ReplyTarget reply = prepared != null && prepared.expiresAt() >= System.currentTimeMillis()
                ? prepared.target()
                : latestReplyByChannel.get(normalizedTarget);
        if (channel == null) return CompletableFuture.failedFuture(new IllegalStateException("Select a connected Twitch channel"));
        if (reply == null) return CompletableFuture.failedFuture(new IllegalStateException(
                "No recent Twitch message to reply to in #" + target));
        return send(channel, message, reply.messageId());
    }

    public String prepareReplyTo(String displayedMessageId) {
        ReplyTarget target = replyTargetsByMessage.get(displayedMessageId);
        if (target == null) throw new IllegalStateException("That Twitch reply is no longer available");
        String channel = TwitchChatConfig.normalize(target.channelLogin());
        if (!channelsByLogin.containsKey(channel)) {
            throw new IllegalStateException("The Twitch channel for that reply is not connected");
        }
        preparedReplyByChannel.put(channel, new PreparedReply(
                target, System.currentTimeMillis() + PREPARED_REPLY_LIFETIME_MS));
        return "/tc reply @" + channel + " ";
    }

    /**
     * Posts one chat message as the signed-in user, truncating text longer than 500 characters to
     * its first 500.
     */
    private CompletableFuture<Void> send(ChannelInfo channel, String message, String replyParentId) {
        TwitchChatConfig config = ConfigManager.get();
        JsonObject body = new JsonObject();
        body.addProperty("broadcaster_id", channel.id());
        body.addProperty("sender_id", config.authenticatedUserId);
        body.addProperty("message", message.length() > 500 ? message.substring(0, 500) : message);
        if (replyParentId != null && !replyParentId.isBlank())
            body.addProperty("reply_parent_message_id", replyParentId);
        return http.postJson("https://api.twitch.tv/helix/chat/messages", body, headers())
                .thenAccept(json -> {
                    JsonArray data = array(json, "data");
                    // Only an explicit is_sent of false counts as rejection; a response without
                    // data or without is_sent completes normally.
                    if (!data.isEmpty() && data.get(0).isJsonObject()) {
                        JsonObject result = data.get(0).getAsJsonObject();
                        if (result.has("is_sent") && !result.get("is_sent").getAsBoolean())
                            throw new IllegalStateException("Twitch rejected the message");
                    }
                });
    }

    /**
     * Records a shown message for moderation lookups and reply targets under each of its ids.
     */
    private void rememberDisplayed(TwitchChatEvent event) {
        DisplayedMessage displayed = new DisplayedMessage(
                event.dedupeId(), event.subscriptionChannelId(),
                event.chatterId(), event.subscriptionChannelLogin());
        displayedMessages.put(event.dedupeId(), displayed);
        displayedMessages.put(event.messageId(), displayed);
        if (event.sourceMessageId() != null && !event.sourceMessageId().isBlank()) {
            displayedMessages.put(event.sourceMessageId(), displayed);
        }
        String subscriptionChannel = TwitchChatConfig.normalize(event.subscriptionChannelLogin());
        String sourceChannel = TwitchChatConfig.normalize(event.effectiveSourceChannelLogin());
        ReplyTarget subscriptionReply = new ReplyTarget(
                event.messageId(), event.chatterLogin(), subscriptionChannel);
        String sourceMessageId = event.sourceMessageId() == null || event.sourceMessageId().isBlank()
                ? event.messageId()
                : event.sourceMessageId();
        ReplyTarget sourceReply = new ReplyTarget(
                sourceMessageId, event.chatterLogin(), sourceChannel);
        // Both the subscription and source channels get a latest reply target; when they are the
        // same channel the second put wins and holds sourceReply.
        latestReplyByChannel.put(subscriptionChannel, subscriptionReply);
        latestReplyByChannel.put(sourceChannel, sourceReply);
        // The clickable target points at the source channel only when that channel is connected,
        // since sendReply needs it in channelsByLogin.
        ReplyTarget clickableReply = channelsByLogin.containsKey(sourceChannel)
                ? sourceReply
                : subscriptionReply;
        replyTargetsByMessage.put(event.dedupeId(), clickableReply);
        replyTargetsByMessage.put(event.messageId(), clickableReply);
        if (event.sourceMessageId() != null && !event.sourceMessageId().isBlank()) {
            replyTargetsByMessage.put(event.sourceMessageId(), clickableReply);
        }
        // Above 3000 stored keys the per-message maps and prepared replies are cleared together;
        // latestReplyByChannel is kept so plain replies still work.
        if (displayedMessages.size() > 3000) {
            displayedMessages.clear();
            replyTargetsByMessage.clear();
            preparedReplyByChannel.clear();
        }
    }

    /**
     * Shows a chat notification (sub, raid and so on) unless chat events are disabled or the
     * channel is muted.
     */
    private void receiveNotification(JsonObject event) {
        TwitchChatConfig config = ConfigManager.get();
        if (!config.showChatEvents) return;
        String channelLogin = string(event, "broadcaster_user_login");
        TwitchChatConfig.ChannelConfig channel = config.findChannel(channelLogin);
        if (channel != null && channel.muted) return;
        String noticeType = string(event, "notice_type");
        String system = string(event, "system_message");
        // When Twitch sends no system text, one is built from the notice type.
        if (system.isBlank()) system = notificationFallback(noticeType, event);
        String body = string(object(event, "message"), "text");
        MutableNotification notification = new MutableNotification(channelLogin, noticeType, system, body);
        class_310.method_1551().execute(() -> {
            class_2561 message = class_2561.method_43470("[Twitch #" + notification.channel() + "] ")
                    .method_27692(class_124.field_1064)
                    .method_10852(class_2561.method_43470(notification.system()).method_27692(class_124.field_1065));
            // The message body is appended only when non-blank and not already contained in the
            // system text.
            if (!notification.body().isBlank() && !notification.system().contains(notification.body())) {
                message = message.method_27661()
                        .method_10852(class_2561.method_43470(" — " + notification.body())
                                .method_27692(class_124.field_1068));
            }
            class_7591 tag = new class_7591(
                    0xFFAA00, null,
                    class_2561.method_43470("Twitch event: " + notification.type()).method_27692(class_124.field_1065),
                    "Twitch event/" + notification.channel());
            class_310.method_1551().field_1705.method_1743().method_44811(message, null, tag);
        });
    }

    /**
     * Shows a channel-point redemption that has no typed input, unless redemptions are disabled,
     * already seen, or the channel is muted.
     */
    private void receiveChannelPointRedemption(JsonObject event) {
        TwitchChatConfig config = ConfigManager.get();
        if (!config.showChannelPointRedemptions) return;
        String redemptionId = string(event, "id");
        // The "redemption:" prefix keeps redemption ids in their own range within the shared
        // seenMessages map, apart from chat message ids.
        if (!redemptionId.isBlank() && duplicate("redemption:" + redemptionId)) return;
        if (!string(event, "user_input").isBlank()) return; // Ordinary native chat already displays typed redemptions.

        String channelLogin = TwitchChatConfig.normalize(string(event, "broadcaster_user_login"));
        TwitchChatConfig.ChannelConfig channel = config.findChannel(channelLogin);
        if (channel != null && channel.muted) return;

        JsonObject reward = object(event, "reward");
        String rewardTitle = string(reward, "title");
        if (rewardTitle.isBlank()) rewardTitle = "Channel Point Reward";
        int cost = integer(reward, "cost", 0);
        // The name falls back from user_name to user_login to "Someone".
        String user = string(event, "user_name");
        if (user.isBlank()) user = string(event, "user_login");
        if (user.isBlank()) user = "Someone";
        String finalRewardTitle = rewardTitle;
        String finalUser = user;

        class_310.method_1551().execute(() -> {
            class_2561 message = class_2561.method_43470("[Twitch #" + channelLogin + "] ")
                    .method_27692(class_124.field_1064)
                    .method_10852(class_2561.method_43470("[Channel Point Redemption] ")
                            .method_27695(class_124.field_1060, class_124.field_1067))
                    .method_10852(class_2561.method_43470(finalUser).method_27692(class_124.field_1065))
                    .method_10852(class_2561.method_43470(" redeemed ").method_27692(class_124.field_1068))
                    .method_10852(class_2561.method_43470(finalRewardTitle).method_27692(class_124.field_1054));
            // The points suffix appears only for a positive cost; a missing or unreadable cost
            // reads as 0 and is omitted.
            if (cost > 0) {
                message = message.method_27661()
                        .method_10852(class_2561.method_43470(" (" + cost + " points)")
                                .method_27692(class_124.field_1080));
            }
            class_7591 tag = new class_7591(
                    0x55FF55, null,
                    class_2561.method_43470("Twitch channel point redemption in #" + channelLogin)
                            .method_27692(class_124.field_1060),
                    "Twitch redemption/" + redemptionId);
            class_310.method_1551().field_1705.method_1743().method_44811(message, null, tag);
        });
    }

    /**
     * Builds a readable line for a notice without system text; an unknown type such as
     * "bits_badge_tier" with a blank user gives "Twitch triggered bits badge tier".
     */
    private static String notificationFallback(String type, JsonObject event) {
        String user = string(event, "chatter_user_name");
        return switch (type) {
            case "sub" -> user + " subscribed!";
            case "resub" -> user + " resubscribed!";
            case "sub_gift" -> user + " gifted a subscription!";
            case "community_sub_gift" -> user + " gifted subscriptions to the community!";
            case "raid" -> string(object(event, "raid"), "user_name") + " raided the channel!";
            case "announcement" -> user + " made an announcement";
            default -> (user.isBlank() ? "Twitch" : user) + " triggered " + type.replace('_', ' ');
        };
    }

    /**
     * Applies delete and clear events to already displayed messages unless the mode is
     * LEAVE_ALONE, collecting dedupe ids for the chat history.
     */
    private void moderate(String type, JsonObject event) {
        var mode = ConfigManager.get().moderationMode;
        if (mode == TwitchChatConfig.ModerationMode.LEAVE_ALONE) return;
        Set<String> ids = new HashSet<>();
        if ("channel.chat.message_delete".equals(type)) {
            // The event's message id can match any of the keys a message was stored under, and the
            // record's dedupe id is what is passed on.
            DisplayedMessage message = displayedMessages.get(string(event, "message_id"));
            if (message != null) ids.add(message.messageId());
        } else {
            String broadcaster = string(event, "broadcaster_user_id");
            String targetUser = string(event, "target_user_id");
            // The copy into a Set collapses the up to three map entries per message into one and
            // gives a stable snapshot while other threads update the map.
            for (DisplayedMessage message : Set.copyOf(displayedMessages.values())) {
                // A blank broadcaster id in the event matches messages from every channel;
                // clear_user_messages additionally requires the chatter id to match.
                if (!broadcaster.isBlank() && !broadcaster.equals(message.broadcasterId())) continue;
                if ("channel.chat.clear_user_messages".equals(type) && !targetUser.equals(message.chatterId())) continue;
                ids.add(message.messageId());
            }
        }
        if (ids.isEmpty()) return;
        // The moderation is applied through class_310.method_1551().execute on the object from
        // method_1743, cast to TwitchChatHistory.
        class_310.method_1551().execute(() -> ((TwitchChatHistory) class_310.method_1551().field_1705.method_1743())
                .twitchChatBridge$moderate(ids, mode));
    }

    /**
     * Only configured channels can be made active; the choice is saved immediately.
     */
    public void selectChannel(String login) {
        String normalized = TwitchChatConfig.normalize(login);
        if (ConfigManager.get().findChannel(normalized) == null)
            throw new IllegalArgumentException("Channel is not configured: " + normalized);
        ConfigManager.get().activeChannel = normalized;
        ConfigManager.save();
    }

    /**
     * Returns a snapshot of the normalized logins resolved during the current connection.
     */
    public Set<String> connectedChannelLogins() {
        return Set.copyOf(channelsByLogin.keySet());
    }

    public String status() {
        return status;
    }

    /**
     * Returns no headers at all when either the access token or client id is blank; otherwise it
     * returns the Authorization and Client-Id headers in that order.
     */
    public Map<String, String> headers() {
        TwitchChatConfig config = ConfigManager.get();
        if (config.accessToken.isBlank() || config.clientId.isBlank()) return Map.of();
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Authorization", "Bearer " + config.accessToken);
        headers.put("Client-Id", config.clientId);
        return headers;
    }

    /**
     * Always stores the status, but only announces it in chat after start(), with connection
     * messages enabled, when it differs from the last announced one and reads as connected or as
     * an error.
     */
    private void setStatus(String newStatus) {
        this.status = newStatus;
        TwitchChatConfig config = ConfigManager.get();
        if (!started || !config.showConnectionMessages || newStatus.equals(lastAnnouncedStatus)) return;
        boolean connected = newStatus.startsWith("Connected to ");
        // "Could not subscribe ..." statuses do not match these patterns unless their text
        // contains "disconnected" or "revoked", so they usually update the status silently.
        boolean error = newStatus.startsWith("Could not join ") || newStatus.contains("disconnected")
                || newStatus.contains("revoked");
        if (!connected && !error) return;
        lastAnnouncedStatus = newStatus;
        showStatusInChat(newStatus, error);
    }

    /**
     * Posts a "[Twitch]" prefixed line through class_310.method_1551().execute, formatted
     * differently for errors.
     */
    public void showStatusInChat(String message, boolean error) {
        class_310.method_1551().execute(() -> class_310.method_1551().field_1705.method_1743().method_1812(
                class_2561.method_43470("[Twitch] ").method_27692(class_124.field_1064)
                        .method_10852(class_2561.method_43470(message)
                                .method_27692(error ? class_124.field_1061 : class_124.field_1076))));
    }

    /**
     * Bumping the generation first invalidates pending socket creation and session callbacks;
     * clearing subscribedSession makes the next session subscribe again.
     */
    private synchronized void stopSocket() {
        socketGeneration++;
        subscribedSession = "";
        EventSubSocket existing = socket;
        socket = null;
        if (existing != null) existing.close();
    }

    /**
     * Clearing started lets a later start() connect again and stops status announcements
     * meanwhile.
     */
    @Override
    public void close() {
        stopSocket();
        started = false;
    }

    /**
     * Reads the first entry of a Helix users response; returns null when data is missing, empty,
     * or its first element is not an object.
     */
    private ChannelInfo firstUser(JsonObject json) {
        JsonArray data = array(json, "data");
        if (data.isEmpty() || !data.get(0).isJsonObject()) return null;
        JsonObject user = data.get(0).getAsJsonObject();
        return new ChannelInfo(
                string(user, "id"), string(user, "login"),
                string(user, "display_name"), string(user, "profile_image_url"));
    }

    /**
     * Copies the fields used for routing and dedupe out of the raw event and keeps the event
     * itself for formatting; source fields become null when absent or blank.
     */
    private TwitchChatEvent parseEvent(JsonObject event) {
        return new TwitchChatEvent(
                string(event, "broadcaster_user_id"),
                string(event, "broadcaster_user_login"),
                string(event, "message_id"),
                nullableString(event, "source_message_id"),
                nullableString(event, "source_broadcaster_user_id"),
                nullableString(event, "source_broadcaster_user_login"),
                nullableString(event, "source_broadcaster_user_name"),
                string(event, "chatter_user_id"),
                string(event, "chatter_user_login"),
                string(event, "chatter_user_name"),
                string(event, "color"),
                event);
    }

    /**
     * Receives callbacks from one EventSubSocket, holding the channel list and generation captured
     * when that socket was created.
     */
    @Environment(EnvType.CLIENT)
    private final class SocketHandler implements EventSubSocket.Handler {
        private final List<ChannelInfo> channels;
        private final int generation;

        private SocketHandler(List<ChannelInfo> channels, int generation) {
            this.channels = channels;
            this.generation = generation;
        }

        @Override
        public void onSession(String sessionId) {
            // Holding the monitor makes the generation check and subscribe atomic with respect to
            // stopSocket.
            synchronized (TwitchService.this) {
                if (generation == socketGeneration) subscribe(sessionId, channels);
            }
        }

        @Override
        public void onNotification(String type, JsonObject event) {
            // Routes each notification type to its handler.
            switch (type) {
                case "channel.chat.message" -> receive(event);
                case "channel.chat.notification" -> receiveNotification(event);
                case "channel.channel_points_custom_reward_redemption.add" -> receiveChannelPointRedemption(event);
                case "channel.chat.message_delete", "channel.chat.clear_user_messages", "channel.chat.clear" ->
                        moderate(type, event);
                default -> {
                    // Ignore unrelated event types if they arrive.
                }
            }
        }

        @Override
        public void onStatus(String status) {
            setStatus(status);
        }
    }

    /**
     * Unwraps CompletionException and ExecutionException layers only while a cause exists, then
     * falls back to "Twitch connection failed" for a missing or blank message.
     */
    private static String friendly(Throwable throwable) {
        Throwable cause = throwable;
        while (cause.getCause() != null && (cause instanceof CompletionException
                || cause instanceof ExecutionException)) {
            cause = cause.getCause();
        }
        String message = cause.getMessage();
        return message == null || message.isBlank() ? "Twitch connection failed" : message;
    }

    /**
     * Never returns null: a missing or non-array value yields a new empty array.
     */
    private static JsonArray array(JsonObject object, String key) {
        return object != null && object.has(key) && object.get(key).isJsonArray()
                ? object.getAsJsonArray(key) : new JsonArray();
    }

    /**
     * Never returns null: a missing or non-object value yields a new empty object, so chained
     * lookups stay safe.
     */
    private static JsonObject object(JsonObject object, String key) {
        return object != null && object.has(key) && object.get(key).isJsonObject()
                ? object.getAsJsonObject(key) : new JsonObject();
    }

    /**
     * Returns "" for a missing or JSON null key and for values getAsString cannot convert, such as
     * objects and arrays.
     */
    private static String string(JsonObject object, String key) {
        try {
            return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String nullableString(JsonObject object, String key) {
        String value = string(object, key);
        return value.isBlank() ? null : value;
    }

    /**
     * Returns the fallback for a missing, null, or non-numeric value.
     */
    private static int integer(JsonObject object, String key, int fallback) {
        try {
            return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsInt() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * messageId holds the event's dedupe id, which is what moderate() hands to the chat history;
     * channelLogin is the subscription channel.
     */
    @Environment(EnvType.CLIENT)
    private record DisplayedMessage(
            String messageId,
            String broadcasterId,
            String chatterId,
            String channelLogin
    ) {
    }

    /**
     * channelLogin is stored normalized; messageId is the id sent as reply_parent_message_id.
     */
    @Environment(EnvType.CLIENT)
    private record ReplyTarget(
            String messageId,
            String chatterLogin,
            String channelLogin
    ) {
    }

    /**
     * expiresAt is an absolute time in epoch milliseconds.
     */
    @Environment(EnvType.CLIENT)
    private record PreparedReply(ReplyTarget target, long expiresAt) {
    }

    /**
     * Values for one notification, captured before display is handed to
     * class_310.method_1551().execute.
     */
    @Environment(EnvType.CLIENT)
    private record MutableNotification(String channel, String type, String system, String body) {
    }
}
