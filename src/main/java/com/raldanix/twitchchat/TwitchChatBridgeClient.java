/*
 * Builds the mod's client services once at start-up and shares them through static accessors, so
 * other code reaches the same instances. onInitializeClient loads settings, creates four pools of
 * daemon threads, and wires the disk cache, the JSON HTTP helper, the image glyph registry, the
 * auth manager and the Twitch service in dependency order. Lifecycle hooks then tie them to the
 * game: start-up initialises images before starting the service, each tick end advances image
 * uploads, and stopping closes the service, auth and images before the pools are shut down. It
 * also registers the /tc command tree, whose Twitch-facing branches go through run so that
 * failures come back as error status lines in chat.
 */
package com.raldanix.twitchchat;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.raldanix.twitchchat.cache.DiskCache;
import com.raldanix.twitchchat.config.ConfigManager;
import com.raldanix.twitchchat.gui.TwitchChatConfigScreen;
import com.raldanix.twitchchat.net.HttpJson;
import com.raldanix.twitchchat.render.ImageGlyphRegistry;
import com.raldanix.twitchchat.twitch.TwitchAuthManager;
import com.raldanix.twitchchat.twitch.TwitchService;

import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.function.Supplier;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;
import net.minecraft.class_408;

@Environment(EnvType.CLIENT)
public final class TwitchChatBridgeClient implements ClientModInitializer {
    /**
     * Assigned only in onInitializeClient; each accessor below returns null until that has run.
     */
    private static DiskCache cache;
    private static ImageGlyphRegistry images;
    private static TwitchAuthManager auth;
    private static TwitchService service;

    public static DiskCache cache() {
        return cache;
    }

    public static ImageGlyphRegistry images() {
        return images;
    }

    public static TwitchAuthManager auth() {
        return auth;
    }

    public static TwitchService service() {
        return service;
    }

    @Override
    public void onInitializeClient() {
        // Loaded first, so ConfigManager.get() holds settings for everything built below and for
        // the command handlers that read activeChannel.
        ConfigManager.load();
        // Daemon threads do not keep the JVM alive on exit. This general pool is shared by the
        // cache, the HTTP helper and the service.
        ExecutorService executor = Executors.newFixedThreadPool(4, daemon("Twitch Chat Bridge"));
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(daemon("Twitch Chat Bridge Scheduler"));
        // Downloads and decoding get pools of their own, so a burst of image work cannot fill the
        // general pool that metadata and chat requests use.
        ExecutorService downloads = Executors.newFixedThreadPool(4, daemon("Twitch Chat Bridge Downloads"));
        ExecutorService decoding = Executors.newFixedThreadPool(2, daemon("Twitch Chat Bridge Decoder"));
        // Built in dependency order: the cache before the HTTP helper that reads it, and the HTTP
        // helper, scheduler and images before the auth manager and service that take them.
        cache = new DiskCache(executor);
        HttpJson http = new HttpJson(executor, cache);
        images = new ImageGlyphRegistry(downloads, decoding, cache);
        auth = new TwitchAuthManager(http, scheduler);
        service = new TwitchService(http, executor, scheduler, auth, images);

        // Images are initialised before the service starts.
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> {
            images.initialize();
            service.start();
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> images.tickUploads());
        // Service, auth and images are closed before their pools. shutdownNow interrupts running
        // tasks and discards queued ones, and nothing waits for them to finish.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            service.close();
            auth.close();
            images.close();
            for (ExecutorService pool : List.of(executor, scheduler, downloads, decoding)) pool.shutdownNow();
        });
        // Branches: /tc config, /tc reply <message>, /tc replyto <id>, /tc channel [login], and a
        // bare /tc <message> as the fallback. Brigadier prefers a matching literal, so a message
        // whose first word is config, reply, replyto or channel is parsed as that subcommand.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
                ClientCommandManager.literal("tc")
                        .then(ClientCommandManager.literal("config").executes(context -> {
                            class_310 client = context.getSource().getClient();
                            // The screen is set from a task handed to client.execute rather than
                            // inside the handler, and field_1755 is passed to the new config
                            // screen.
                            client.execute(() -> client.method_1507(new TwitchChatConfigScreen(client.field_1755)));
                            return Command.SINGLE_SUCCESS;
                        }))
                        .then(ClientCommandManager.literal("reply")
                                .then(ClientCommandManager.argument("message", StringArgumentType.greedyString())
                                        .executes(context -> run(() -> service.sendReply(string(context, "message"))))))
                        .then(ClientCommandManager.literal("replyto")
                                .then(ClientCommandManager.argument("id", StringArgumentType.word())
                                        .executes(context -> run(() -> {
                                            // A bad id can throw here before any future exists,
                                            // and run shows that message. Otherwise the returned
                                            // text pre-fills the new class_408, e.g. "/tc reply
                                            // @streamer " in TwitchChatTest.
                                            String text = service.prepareReplyTo(string(context, "id"));
                                            class_310 client = context.getSource().getClient();
                                            client.execute(() -> client.method_1507(new class_408(text, false)));
                                            return CompletableFuture.completedFuture(null);
                                        }))))
                        .then(ClientCommandManager.literal("channel")
                                .executes(context -> {
                                    // The TreeSet sorts and de-duplicates the logins, e.g.
                                    // "Sending to #t1quiet; connected: streamer, t1quiet".
                                    service.showStatusInChat("Sending to #" + ConfigManager.get().activeChannel
                                            + "; connected: " + String.join(", ", new TreeSet<>(service.connectedChannelLogins())), false);
                                    return Command.SINGLE_SUCCESS;
                                })
                                .then(ClientCommandManager.argument("login", StringArgumentType.word())
                                        .executes(context -> run(() -> {
                                            // selectChannel reports an unconfigured login by
                                            // throwing, so run shows "Channel is not configured:
                                            // t1nowhere" and the status line below is skipped.
                                            service.selectChannel(string(context, "login"));
                                            service.showStatusInChat("Sending to #" + ConfigManager.get().activeChannel, false);
                                            return CompletableFuture.completedFuture(null);
                                        }))))
                        .then(ClientCommandManager.argument("message", StringArgumentType.greedyString())
                                .executes(context -> run(() -> service.sendMessage(string(context, "message")))))));
    }

    /**
     * Always returns SINGLE_SUCCESS straight away, so Brigadier never sees an asynchronous
     * failure; such failures are reported later in chat. IllegalArgumentException and
     * IllegalStateException thrown while the action starts are shown at once, while any other
     * runtime exception propagates to the dispatcher.
     */
    private static int run(Supplier<CompletableFuture<?>> action) {
        try {
            action.get().whenComplete((ignored, error) -> {
                if (error != null) {
                    // Unwraps one level, e.g. a CompletionException around an IOException
                    // "timeout" shows "timeout". A message-less error shows "Twitch request
                    // failed".
                    Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
                    service.showStatusInChat(cause.getMessage() == null ? "Twitch request failed" : cause.getMessage(), true);
                }
            });
        } catch (IllegalArgumentException | IllegalStateException exception) {
            service.showStatusInChat(exception.getMessage(), true);
        }
        return Command.SINGLE_SUCCESS;
    }

    private static String string(CommandContext<FabricClientCommandSource> context, String name) {
        return StringArgumentType.getString(context, name);
    }

    /**
     * Every thread of one pool gets the same name, e.g. all four general workers are named "Twitch
     * Chat Bridge".
     */
    private static ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }
}
