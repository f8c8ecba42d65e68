/*
 * Keeps one Twitch EventSub WebSocket session alive and passes its messages to a Handler. connect
 * opens a socket whose Listener joins text fragments and hands each full message to handle, which
 * dispatches on metadata.message_type: a welcome reports the session id and starts the keepalive
 * monitor, notifications go to the handler, and a reconnect message opens a second socket at the
 * given URL. The socket, last-message time, keepalive length and retry count are shared between
 * the listener and scheduler threads, so they are volatile. close sets a flag that the callbacks
 * check, which stops reconnects and message handling.
 */
package com.raldanix.twitchchat.twitch;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.raldanix.twitchchat.net.HttpJson;

import java.net.URI;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class EventSubSocket implements AutoCloseable {
    private static final Gson GSON = new Gson();
    private static final String DEFAULT_URL = "wss://eventsub.wss.twitch.tv/ws";

    private final HttpJson http;
    private final ScheduledExecutorService scheduler;
    private final Handler handler;
    /**
     * Only the socket stored here can trigger reconnects from the listener; text from a replaced
     * socket is still passed to handle.
     */
    private volatile WebSocket socket;
    private volatile boolean closed;
    private volatile long lastMessageAt;
    /**
     * Replaced by keepalive_timeout_seconds from each welcome; an absent or non-numeric value
     * gives 10 again.
     */
    private volatile int keepaliveSeconds = 10;
    /**
     * Counts reconnect attempts since the last welcome and sets the backoff in scheduleReconnect.
     */
    private volatile int reconnectAttempt;
    /**
     * Only touched inside the synchronized monitorKeepalive.
     */
    private ScheduledFuture<?> keepaliveMonitor;

    EventSubSocket(HttpJson http, ScheduledExecutorService scheduler, Handler handler) {
        this.http = http;
        this.scheduler = scheduler;
        this.handler = handler;
    }

    void connect() {
        connect(DEFAULT_URL);
    }

    private void connect(String url) {
        if (closed) return;
        handler.onStatus("Connecting to Twitch chat...");
        // Captured before the new socket exists so it can be closed once the replacement is up, as
        // a session_reconnect needs.
        WebSocket previous = socket;
        http.client().newWebSocketBuilder().connectTimeout(Duration.ofSeconds(15))
                .buildAsync(URI.create(url), new Listener()).thenAccept(created -> {
                    socket = created;
                    // close may have run while the handshake was pending; calling it again sends a
                    // close frame on the new socket and clears the field.
                    if (closed) close();
                    lastMessageAt = System.currentTimeMillis();
                    // The old socket is closed only after the new one is stored, so the old one's
                    // onClose sees a different current socket and schedules no reconnect.
                    if (previous != null && previous != created) {
                        previous.sendClose(WebSocket.NORMAL_CLOSURE, "reconnected");
                    }
                }).exceptionally(error -> {
                    // A failed handshake retries with backoff, and the retry goes to the default
                    // URL rather than to a reconnect URL.
                    scheduleReconnect();
                    return null;
                });
    }

    private void handle(String message) {
        if (closed) return;
        // Any received text, even text that fails to parse, counts as activity for the keepalive
        // monitor.
        lastMessageAt = System.currentTimeMillis();
        JsonObject root;
        // Non-JSON text is dropped; the object and string helpers turn missing parts into empty
        // values, so no further null checks are needed.
        try { root = GSON.fromJson(message, JsonObject.class); } catch (Exception ignored) { return; }
        JsonObject metadata = object(root, "metadata");
        JsonObject payload = object(root, "payload");
        String type = string(metadata, "message_type");
        if ("session_welcome".equals(type)) {
            JsonObject session = object(payload, "session");
            String id = string(session, "id");
            keepaliveSeconds = integer(session, "keepalive_timeout_seconds", 10);
            // A welcome marks a healthy session, so the next drop starts backoff again at one
            // second.
            reconnectAttempt = 0;
            handler.onSession(id);
            monitorKeepalive();
        } else if ("notification".equals(type)) {
            JsonObject subscription = object(payload, "subscription");
            handler.onNotification(string(subscription, "type"), object(payload, "event"));
        } else if ("session_reconnect".equals(type)) {
            String reconnectUrl = string(object(payload, "session"), "reconnect_url");
            // With a blank URL there is nothing to move to, and the current socket stays in use.
            if (!reconnectUrl.isBlank()) connect(reconnectUrl);
        } else if ("revocation".equals(type)) {
            handler.onStatus("Twitch chat subscription was revoked");
        }
    }

    private synchronized void monitorKeepalive() {
        if (keepaliveMonitor != null) keepaliveMonitor.cancel(false);
        keepaliveMonitor = scheduler.schedule(() -> {
            if (closed) return;
            // Allows ten seconds beyond the server's keepalive length; with the default of 10 a
            // socket counts as dead after 20 seconds of silence.
            long timeout = (keepaliveSeconds + 10L) * 1000L;
            if (System.currentTimeMillis() - lastMessageAt > timeout) {
                WebSocket current = socket;
                // abort drops the socket without a close handshake; the new connection comes from
                // scheduleReconnect.
                if (current != null) current.abort();
                scheduleReconnect();
            } else {
                // Each run schedules the next, so one check is pending at a time until a timeout
                // or close.
                monitorKeepalive();
            }
        }, Math.max(5, keepaliveSeconds), TimeUnit.SECONDS);
    }

    private synchronized void scheduleReconnect() {
        if (closed) return;
        // Backoff doubles per attempt: attempts 0 to 4 wait 1, 2, 4, 8 and 16 seconds, and from
        // attempt 5 on the shift stays at 32, capped to 30, so the growing counter never affects
        // the shift.
        long delay = Math.min(30L, 1L << Math.min(5, reconnectAttempt++));
        handler.onStatus("Twitch chat disconnected; retrying...");
        // The retry goes through connect(), so it always uses the default URL.
        scheduler.schedule(() -> connect(), delay, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        // Setting the flag first makes handle, the monitor, connect and scheduleReconnect return
        // early from now on.
        closed = true;
        WebSocket current = socket;
        socket = null;
        if (current != null) current.sendClose(WebSocket.NORMAL_CLOSURE, "client shutdown");
    }

    @Environment(EnvType.CLIENT)
    interface Handler {
        void onSession(String sessionId);
        void onNotification(String subscriptionType, JsonObject event);
        void onStatus(String status);
    }

    @Environment(EnvType.CLIENT)
    private final class Listener implements WebSocket.Listener {
        private final StringBuilder text = new StringBuilder();

        /**
         * Asks for one message at a time; each onText asks for the next after handling its
         * fragment.
         */
        @Override public void onOpen(WebSocket webSocket) { webSocket.request(1); }

        @Override public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // A message may arrive in several fragments; they are joined until last is true, and
            // the builder is reset before handling.
            text.append(data);
            if (last) {
                String message = text.toString();
                text.setLength(0);
                handle(message);
            }
            webSocket.request(1);
            return null;
        }

        @Override public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            // Close or error of a socket that is no longer current, such as one replaced after
            // session_reconnect, is ignored.
            if (!closed && webSocket == socket) scheduleReconnect();
            return null;
        }

        @Override public void onError(WebSocket webSocket, Throwable error) {
            if (!closed && webSocket == socket) scheduleReconnect();
        }
    }

    private static JsonObject object(JsonObject parent, String key) {
        // Returns a fresh empty object for a null parent, a missing key or a non-object value, so
        // lookups can be chained.
        return parent != null && parent.has(key) && parent.get(key).isJsonObject() ? parent.getAsJsonObject(key) : new JsonObject();
    }

    private static String string(JsonObject object, String key) {
        // Missing, null or unconvertible values all become an empty string, which callers test
        // with isBlank.
        try { return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : ""; }
        catch (Exception ignored) { return ""; }
    }

    private static int integer(JsonObject object, String key, int fallback) {
        try { return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsInt() : fallback; }
        catch (Exception ignored) { return fallback; }
    }
}
