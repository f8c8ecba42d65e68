// Stand-in for the HTTPS side of Twitch (id.twitch.tv, api.twitch.tv, static-cdn.jtvnw.net), 7TV, BetterTTV and FrankerFaceZ.
package tv.twitch.standin;

import static tv.twitch.standin.TwitchStandIn.named;
import static tv.twitch.standin.TwitchStandIn.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import tv.twitch.standin.TwitchStandIn.Device;
import tv.twitch.standin.TwitchStandIn.Extra;
import tv.twitch.standin.TwitchStandIn.Msg;
import tv.twitch.standin.TwitchStandIn.Token;
import tv.twitch.standin.TwitchStandIn.User;

/**
 * Answers HTTPS calls for Twitch, 7TV, BetterTTV and FrankerFaceZ. handle serves a stored image
 * when a GET path matches one. Otherwise it routes on method, host and path while holding a lock
 * on the shared TwitchStandIn state, and writes the result as JSON. Fail carries an HTTP status,
 * and any other runtime error becomes a 500. Device login, token refresh, users, EventSub
 * subscriptions, chat sends, badges and emote sets all read and change the token, user, device and
 * extras maps kept in TwitchStandIn.
 */
final class Api implements HttpHandler {
	private static final List<String> CHAT_TYPES = List.of("channel.chat.message", "channel.chat.notification",
			"channel.chat.message_delete", "channel.chat.clear_user_messages", "channel.chat.clear");
	private static final String[] CHANNEL_ROUTES = {"7tv", "GET 7tv.io/v3/users/twitch/", "bttv", "GET api.betterttv.net/3/cached/users/twitch/",
			"ffz", "GET api.frankerfacez.com/v1/room/id/"};
	private final TwitchStandIn twitch;

	Api(TwitchStandIn twitch) {
		this.twitch = twitch;
	}

	private static final class Fail extends RuntimeException {
		final int status;

		Fail(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
		String call = exchange.getRequestMethod() + " " + host + exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		byte[] request = exchange.getRequestBody().readAllBytes();
		byte[] body = call.startsWith("GET ") ? twitch.images.get(call.substring(4)) : null;
		int status = call.endsWith("/helix/eventsub/subscriptions") ? 202 : 200;
		if (body != null) {
			exchange.getResponseHeaders().set("Content-Type", body[0] == 'G' ? "image/gif" : "image/png");
		} else {
			Object json;
			try {
				synchronized (twitch) {
					json = route(call, params(query, request), request, exchange.getRequestHeaders());
				}
			} catch (Fail fail) {
				status = fail.status;
				json = obj("error", switch (status) {
					case 401 -> "Unauthorized";
					case 403 -> "Forbidden";
					case 404 -> "Not Found";
					case 409 -> "Conflict";
					default -> "Bad Request";
				}, "status", status, "message", fail.getMessage());
			} catch (RuntimeException e) {
				e.printStackTrace();
				status = 500;
				json = obj("error", "Internal Server Error", "status", status, "message", e.toString());
			}
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			body = TwitchStandIn.GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
		twitch.log("<- " + call + (query == null ? "" : "?" + query) + " " + status);
	}

	private Object route(String call, Map<String, List<String>> params, byte[] request, Headers headers) {
		switch (call) {
			case "POST id.twitch.tv/oauth2/device":
				return device(params);
			case "POST id.twitch.tv/oauth2/token":
				return token(params);
			case "GET id.twitch.tv/oauth2/validate":
				String authorization = String.valueOf(headers.getFirst("Authorization"));
				Token token = authorization.startsWith("OAuth ") ? live(authorization.substring(6)) : null;
				if (token == null) throw new Fail(401, "invalid access token");
				return obj("client_id", token.clientId, "login", token.user.login(), "scopes", token.scopes, "user_id", token.user.id(),
						"expires_in", (token.expiresAt - System.currentTimeMillis()) / 1000);
			case "GET api.twitch.tv/helix/users":
				return users(auth(headers), params);
			case "POST api.twitch.tv/helix/eventsub/subscriptions":
				return subscribe(auth(headers), json(request));
			case "POST api.twitch.tv/helix/chat/messages":
				return send(auth(headers), json(request));
			case "GET api.twitch.tv/helix/chat/badges/global":
				auth(headers);
				return badges("global");
			case "GET api.twitch.tv/helix/chat/badges":
				auth(headers);
				User broadcaster = twitch.usersById.get(first(params, "broadcaster_id"));
				if (broadcaster == null) throw new Fail(400, "Invalid broadcaster_id");
				return badges(broadcaster.login());
			case "GET 7tv.io/v3/emote-sets/global":
				return sevenTvSet("global", extras("7tv", "global"));
			case "GET api.betterttv.net/3/cached/emotes/global":
				return bttv(extras("bttv", "global"));
			case "GET api.frankerfacez.com/v1/set/global":
				JsonObject global = ffz("3", extras("ffz", "global"));
				global.add("default_sets", TwitchStandIn.GSON.toJsonTree(List.of(3)));
				return global;
			default:
				for (int i = 0; i < CHANNEL_ROUTES.length; i += 2) {
					if (!call.startsWith(CHANNEL_ROUTES[i + 1])) continue;
					User user = twitch.usersById.get(call.substring(CHANNEL_ROUTES[i + 1].length()));
					List<Extra> list = user == null ? null : extras(CHANNEL_ROUTES[i], user.login());
					if (list == null) throw new Fail(404, "No emotes for this channel");
					return switch (CHANNEL_ROUTES[i]) {
						case "7tv" -> obj("id", user.id(), "platform", "TWITCH", "username", user.login(), "emote_set", sevenTvSet(user.id(), list));
						case "bttv" -> obj("id", user.id(), "channelEmotes", bttv(list), "sharedEmotes", List.of());
						default -> {
							JsonObject room = ffz(user.id(), list);
							room.add("room", obj("twitch_id", Long.parseLong(user.id()), "id", user.login(), "set", Long.parseLong(user.id())));
							yield room;
						}
					};
				}
				throw new Fail(404, "Not Found");
		}
	}

	private JsonObject device(Map<String, List<String>> params) {
		if (first(params, "client_id").isBlank()) throw new Fail(400, "missing client id");
		Device device = new Device();
		device.code = TwitchStandIn.random(40, TwitchStandIn.ALNUM);
		device.userCode = TwitchStandIn.random(8, "ABCDEFGHJKLMNPQRSTUVWXYZ");
		device.clientId = first(params, "client_id");
		device.scopes = Arrays.stream(first(params, "scopes").split("\\s+")).filter(scope -> !scope.isEmpty()).toList();
		device.expiresAt = System.currentTimeMillis() + 1800_000L;
		twitch.devices.put(device.code, device);
		twitch.devices.put(device.userCode, device);
		twitch.log("login code " + device.userCode + " is waiting: approve " + device.userCode + " LOGIN");
		return obj("device_code", device.code, "expires_in", 1800, "interval", 1, "user_code", device.userCode,
				"verification_uri", "https://www.twitch.tv/activate?public=true&device-code=" + device.userCode);
	}

	private JsonObject token(Map<String, List<String>> params) {
		Token token;
		// Only the device-code and refresh-token grants are accepted; Twitch also supports
		// authorization-code and client-credentials grants.
		if (first(params, "grant_type").equals("urn:ietf:params:oauth:grant-type:device_code")) {
			Device device = twitch.devices.get(first(params, "device_code"));
			if (device == null || device.expiresAt <= System.currentTimeMillis() || !device.clientId.equals(first(params, "client_id")))
				throw new Fail(400, "invalid device code");
			if (device.user == null) throw new Fail(400, "authorization_pending");
			twitch.devices.remove(device.code);
			twitch.devices.remove(device.userCode);
			token = twitch.issue(device.clientId, device.user, device.scopes);
		} else if (first(params, "grant_type").equals("refresh_token")) {
			Token old = twitch.refreshTokens.get(first(params, "refresh_token"));
			if (old == null || !old.clientId.equals(first(params, "client_id"))) throw new Fail(400, "Invalid refresh token");
			twitch.refreshTokens.remove(old.refresh);
			token = twitch.issue(old.clientId, old.user, old.scopes);
		} else {
			throw new Fail(400, "unsupported grant type");
		}
		return obj("access_token", token.access, "expires_in", TwitchStandIn.TOKEN_MILLIS / 1000, "refresh_token", token.refresh,
				"scope", token.scopes, "token_type", "bearer");
	}

	private Token live(String access) {
		Token token = twitch.tokens.get(access.trim());
		return token == null || token.expiresAt <= System.currentTimeMillis() ? null : token;
	}

	// Helix wants the Bearer token and the client id it was issued to.
	private Token auth(Headers headers) {
		String authorization = String.valueOf(headers.getFirst("Authorization"));
		Token token = authorization.startsWith("Bearer ") ? live(authorization.substring(7)) : null;
		if (token == null) throw new Fail(401, "Invalid OAuth token");
		if (!token.clientId.equals(headers.getFirst("Client-Id"))) throw new Fail(401, "Client ID and OAuth token do not match");
		return token;
	}

	private JsonObject users(Token token, Map<String, List<String>> params) {
		List<User> found = new ArrayList<>();
		// No cap on how many logins and ids are asked for, unlike Helix, which allows at most 100
		// per request.
		params.getOrDefault("login", List.of()).forEach(login -> found.add(twitch.users.get(login.toLowerCase(Locale.ROOT))));
		params.getOrDefault("id", List.of()).forEach(id -> found.add(twitch.usersById.get(id)));
		if (!params.containsKey("login") && !params.containsKey("id")) found.add(token.user);
		JsonArray data = new JsonArray();
		found.stream().filter(Objects::nonNull).forEach(user -> data.add(obj("id", user.id(), "login", user.login(),
				"display_name", user.name(), "profile_image_url", TwitchStandIn.avatarUrl(user))));
		return obj("data", data);
	}

	private JsonObject subscribe(Token token, JsonObject body) {
		String type = string(body, "type");
		JsonObject condition = body.get("condition") instanceof JsonObject object ? object : new JsonObject();
		JsonObject transport = body.get("transport") instanceof JsonObject object ? object : new JsonObject();
		EventSub.Session session = twitch.eventSub.sessions.get(string(transport, "session_id"));
		if (!string(transport, "method").equals("websocket") || session == null)
			throw new Fail(400, "websocket transport session does not exist or has already disconnected");
		User broadcaster = twitch.usersById.get(string(condition, "broadcaster_user_id"));
		if (broadcaster == null || !string(body, "version").equals("1")) throw new Fail(400, "invalid condition or version");
		boolean allowed;
		// Only the five chat types and reward redemptions are accepted, while Twitch EventSub
		// offers many more subscription types.
		if (CHAT_TYPES.contains(type)) {
			allowed = token.user.id().equals(string(condition, "user_id")) && token.scopes.contains("user:read:chat");
		} else if (type.equals("channel.channel_points_custom_reward_redemption.add")) {
			allowed = token.user.equals(broadcaster) && token.scopes.contains("channel:read:redemptions");
		} else {
			throw new Fail(400, "unsupported subscription type " + type);
		}
		if (!allowed) throw new Fail(403, "subscription missing proper authorization");
		if (session.subs.stream().anyMatch(sub -> sub.type().equals(type) && sub.condition().equals(condition)))
			throw new Fail(409, "subscription already exists");
		EventSub.Sub sub = new EventSub.Sub(UUID.randomUUID().toString(), type, "1", condition, Instant.now().toString());
		session.subs.add(sub);
		twitch.log("subscribed " + type + " #" + broadcaster.login() + " (session " + session.id + ")");
		return obj("data", List.of(EventSub.json(session, sub, "enabled")), "total", session.subs.size(), "total_cost", 0, "max_total_cost", 10);
	}

	private JsonObject send(Token token, JsonObject body) {
		if (!token.user.id().equals(string(body, "sender_id")))
			throw new Fail(403, "The sender must match the user ID in the access token");
		if (!token.scopes.contains("user:write:chat")) throw new Fail(401, "Missing scope: user:write:chat");
		User broadcaster = twitch.usersById.get(string(body, "broadcaster_id"));
		String text = string(body, "message");
		// Message length is not checked here, unlike Twitch, which limits chat messages to 500
		// characters.
		if (broadcaster == null || text.isBlank()) throw new Fail(400, "Missing broadcaster_id or message");
		String parentId = string(body, "reply_parent_message_id");
		Msg parent = parentId.isEmpty() ? null : twitch.chat(broadcaster).get(parentId);
		JsonObject result = !parentId.isEmpty() && parent == null
				? obj("message_id", "", "is_sent", false, "drop_reason", obj("code", "reply_parent_not_found", "message", "The message you replied to was not found."))
				: obj("message_id", twitch.post(broadcaster, token.user, text, parent, null), "is_sent", true, "drop_reason", null);
		return obj("data", List.of(result));
	}

	private JsonObject badges(String scope) {
		JsonArray data = new JsonArray();
		twitch.badges.getOrDefault(scope, Map.of()).forEach((set, versions) -> data.add(obj("set_id", set, "versions",
				versions.stream().map(version -> obj("id", version, "title", set + " " + version,
						"image_url_1x", TwitchStandIn.badgeUrl(scope, set, version))).toList())));
		return obj("data", data);
	}

	private List<Extra> extras(String provider, String scope) {
		return twitch.extras.getOrDefault(provider, Map.of()).get(scope);
	}

	private static JsonObject sevenTvSet(String id, List<Extra> list) {
		return obj("id", id, "emotes", list.stream().map(extra -> obj("id", extra.id(), "name", extra.name(), "data", obj("id", extra.id(),
				"name", extra.name(), "animated", extra.animated(), "host", obj("url", "//cdn.7tv.app/emote/" + extra.id(),
				"files", (extra.animated() ? List.of("png", "gif") : List.of("png")).stream()
						.map(format -> obj("name", "1x." + format, "width", 28, "height", 28, "format", format.toUpperCase(Locale.ROOT))).toList()))))
				.toList());
	}

	private static List<JsonObject> bttv(List<Extra> list) {
		return list.stream().map(extra -> obj("id", extra.id(), "code", extra.name(), "imageType", extra.animated() ? "gif" : "png",
				"animated", extra.animated())).toList();
	}

	private static JsonObject ffz(String setId, List<Extra> list) {
		List<JsonObject> emoticons = list.stream().map(extra -> {
			// FrankerFaceZ emotes also get a fixed 28x28 size and only a scale-1 URL.
			JsonObject emote = obj("id", Long.parseLong(extra.id()), "name", extra.name(), "width", 28, "height", 28,
					"urls", Map.of("1", "https://cdn.frankerfacez.com/emote/" + extra.id() + "/1"));
			if (extra.animated()) emote.add("animated", obj("1", "https://cdn.frankerfacez.com/emote/" + extra.id() + "/animated/1"));
			return emote;
		}).toList();
		return obj("sets", Map.of(setId, obj("id", Long.parseLong(setId), "emoticons", emoticons)));
	}

	// Query parameters, and the fields of a form body.
	private static Map<String, List<String>> params(String query, byte[] body) {
		Map<String, List<String>> params = new HashMap<>();
		String form = new String(body, StandardCharsets.UTF_8);
		for (String pair : ((query == null ? "" : query) + "&" + (form.trim().startsWith("{") ? "" : form)).split("&")) {
			if (pair.isEmpty()) continue;
			String[] parts = pair.split("=", 2);
			params.computeIfAbsent(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), key -> new ArrayList<>())
					.add(parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
		}
		return params;
	}

	private static String first(Map<String, List<String>> params, String key) {
		return params.getOrDefault(key, List.of("")).get(0);
	}

	private static JsonObject json(byte[] body) {
		try {
			JsonObject json = TwitchStandIn.GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
			return json == null ? new JsonObject() : json;
		} catch (JsonParseException e) {
			throw new Fail(400, "Malformed JSON body");
		}
	}

	private static String string(JsonObject json, String key) {
		return json.get(key) != null && json.get(key).isJsonPrimitive() ? json.get(key).getAsString() : "";
	}
}
