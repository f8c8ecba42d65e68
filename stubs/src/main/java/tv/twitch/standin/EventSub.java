// Stand-in for Twitch's EventSub WebSocket (wss://eventsub.wss.twitch.tv/ws): sessions, subscriptions, notifications.
package tv.twitch.standin;

import static tv.twitch.standin.TwitchStandIn.obj;

import com.google.gson.JsonObject;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLContext;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

final class EventSub extends WebSocketServer {
	static final int KEEPALIVE_SECONDS = 10;

	record Sub(String id, String type, String version, JsonObject condition, String createdAt) {}

	static final class Session {
		final String id = TwitchStandIn.random(28, TwitchStandIn.ALNUM + "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		final List<Sub> subs = new ArrayList<>();
		WebSocket socket;
		String connectedAt;
		long lastSent;
		boolean stalled;
	}

	final Map<String, Session> sessions = new HashMap<>();
	private final TwitchStandIn twitch;
	private final CountDownLatch started = new CountDownLatch(1);
	private final ScheduledExecutorService keepalive = Executors.newSingleThreadScheduledExecutor(Thread.ofVirtual().factory());
	private volatile Exception failure;
	int connections;

	EventSub(TwitchStandIn twitch, SSLContext tls) {
		super(new InetSocketAddress("127.0.0.2", 443));
		this.twitch = twitch;
		setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
		setReuseAddr(true);
	}

	void begin() throws Exception {
		start();
		if (!started.await(10, TimeUnit.SECONDS) || failure != null)
			throw new IOException("EventSub socket did not start on 127.0.0.2:443", failure);
		keepalive.scheduleAtFixedRate(this::keepalive, 1, 1, TimeUnit.SECONDS);
	}

	void end() {
		keepalive.shutdownNow();
		try {
			stop(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	@Override
	public void onError(WebSocket socket, Exception e) {
		if (socket == null) {
			failure = e;
			started.countDown();
		} else {
			twitch.log("eventsub error: " + e);
		}
	}

	// A new connection gets a new session; the reconnect_url's query names the session to move to it.
	@Override
	public void onOpen(WebSocket socket, ClientHandshake handshake) {
		// Only a reconnect query is read here. A keepalive_timeout_seconds query, which Twitch
		// honours, is ignored, so keepalives always come every 10 seconds.
		String[] target = handshake.getResourceDescriptor().split("\\?", 2);
		if (!target[0].equals("/ws")) {
			socket.close(1008, "not found");
			return;
		}
		synchronized (twitch) {
			Session session = target.length > 1 && target[1].startsWith("reconnect=") ? sessions.get(target[1].substring(10)) : null;
			boolean moved = session != null;
			if (!moved) {
				session = new Session();
				sessions.put(session.id, session);
			}
			// When a session moves, its old connection is left open and nothing closes it. Twitch
			// closes the old connection once the new one has been welcomed.
			session.socket = socket;
			connections++;
			session.connectedAt = Instant.now().toString();
			send(session, "session_welcome", null, session(session, "connected", null));
			twitch.log("eventsub session " + session.id + (moved ? " moved to a new connection" : " opened"));
		}
	}

	@Override
	public void onClose(WebSocket socket, int code, String reason, boolean remote) {
		synchronized (twitch) {
			sessions.values().removeIf(session -> {
				if (session.socket != socket) return false;
				twitch.log("eventsub session " + session.id + " closed with its " + session.subs.size() + " subscription(s)");
				return true;
			});
		}
	}

	@Override
	public void onMessage(WebSocket socket, String message) {
		socket.close(4001, "client sent inbound traffic");
	}

	int notify(String type, String broadcasterId, JsonObject event) {
		int count = 0;
		for (Session session : sessions.values()) {
			for (Sub sub : session.subs) {
				if (sub.type().equals(type) && broadcasterId.equals(sub.condition().get("broadcaster_user_id").getAsString())) {
					send(session, "notification", sub, obj("subscription", json(session, sub, "enabled"), "event", event));
					count++;
				}
			}
		}
		return count;
	}

	boolean subscribed(String type, String broadcasterId) {
		return sessions.values().stream().flatMap(session -> session.subs.stream())
				.anyMatch(sub -> sub.type().equals(type) && broadcasterId.equals(sub.condition().get("broadcaster_user_id").getAsString()));
	}

	int reconnectAll() {
		for (Session session : sessions.values()) {
			send(session, "session_reconnect", null,
					session(session, "reconnecting", "wss://" + TwitchStandIn.EVENTSUB_HOST + "/ws?reconnect=" + session.id));
		}
		return sessions.size();
	}

	// The sessions' connections go silent, as a dropped network leaves them: nothing more is sent on them.
	int stallAll() {
		sessions.values().forEach(session -> session.stalled = true);
		return sessions.size();
	}

	int revokeAll() {
		int count = 0;
		for (Session session : sessions.values()) {
			for (Sub sub : session.subs) {
				send(session, "revocation", sub, obj("subscription", json(session, sub, "authorization_revoked")));
				count++;
			}
			session.subs.clear();
		}
		return count;
	}

	private void keepalive() {
		synchronized (twitch) {
			long now = System.currentTimeMillis();
			for (Session session : sessions.values()) {
				if (now - session.lastSent >= KEEPALIVE_SECONDS * 1000L) send(session, "session_keepalive", null, new JsonObject());
			}
		}
	}

	private void send(Session session, String type, Sub sub, JsonObject payload) {
		JsonObject metadata = obj("message_id", UUID.randomUUID().toString(), "message_type", type, "message_timestamp", Instant.now().toString());
		if (sub != null) {
			metadata.addProperty("subscription_type", sub.type());
			metadata.addProperty("subscription_version", sub.version());
		}
		if (!session.stalled && session.socket.isOpen()) session.socket.send(TwitchStandIn.GSON.toJson(obj("metadata", metadata, "payload", payload)));
		session.lastSent = System.currentTimeMillis();
	}

	private static JsonObject session(Session session, String status, String reconnectUrl) {
		return obj("session", obj("id", session.id, "status", status, "connected_at", session.connectedAt,
				"keepalive_timeout_seconds", reconnectUrl == null ? KEEPALIVE_SECONDS : null, "reconnect_url", reconnectUrl, "recovery_url", null));
	}

	static JsonObject json(Session session, Sub sub, String status) {
		return obj("id", sub.id(), "status", status, "type", sub.type(), "version", sub.version(), "condition", sub.condition(),
				"transport", obj("method", "websocket", "session_id", session.id, "connected_at", session.connectedAt),
				"created_at", sub.createdAt(), "cost", 0);
	}
}
