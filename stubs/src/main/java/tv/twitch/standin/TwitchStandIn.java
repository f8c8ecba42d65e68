// Stand-in for Twitch (OAuth device flow, Helix, EventSub), 7TV, BetterTTV, FrankerFaceZ and their image hosts, on loopback.
package tv.twitch.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class TwitchStandIn implements AutoCloseable {
	static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	static final String EVENTSUB_HOST = "eventsub.wss.twitch.tv";
	static final List<String> HOSTS = List.of("id.twitch.tv", "api.twitch.tv", "static-cdn.jtvnw.net", "7tv.io", "cdn.7tv.app",
			"api.betterttv.net", "cdn.betterttv.net", "api.frankerfacez.com", "cdn.frankerfacez.com", "www.twitch.tv", "localhost");
	static final long TOKEN_MILLIS = 4 * 3600_000L;
	static final String ALNUM = "abcdefghijklmnopqrstuvwxyz0123456789";
	private static final String PASSWORD = "changeit";
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Map<String, Integer> ARITY = Map.of("approve", 2, "say", 3, "reply", 4, "shared", 4, "delete", 2,
			"clearuser", 2, "notice", 4, "redeem", 4);
	private static final String USAGE = """
			user LOGIN                                  make a user
			approve USER_CODE LOGIN                     approve a device login code as that user
			say CHANNEL CHATTER TEXT                    post a chat message
			reply CHANNEL CHATTER MESSAGE_ID TEXT       post a threaded reply
			shared CHANNEL SOURCE_CHANNEL CHATTER TEXT  shared chat: one source message to both channels
			delete CHANNEL MESSAGE_ID | clearuser CHANNEL LOGIN | clear CHANNEL
			notice CHANNEL CHATTER TYPE [TEXT]          TYPE sub, resub, announcement (TEXT: the message),
			  sub_gift (TEXT: the recipient's login) or raid (TEXT: the number of viewers)
			redeem CHANNEL USER COST TITLE [| INPUT]    a channel-point redemption
			expire LOGIN | reconnect | stall | revoke | messages CHANNEL | help | quit
			  (stall: the open EventSub connections go silent, as on a dropped network)""";

	record User(String id, String login, String name, String color, List<String> badges) {}

	record Emote(String id, String code, String setId, String ownerId, boolean animated) {}

	// A 7TV, BetterTTV or FrankerFaceZ emote.
	record Extra(String id, String name, boolean animated) {}

	// A chat message; thread is the first message of the reply thread it is in, or null.
	record Msg(String id, User chatter, String text, Msg thread) {}

	private record Seed(List<User> users, List<Emote> emotes, Map<String, Map<String, List<String>>> badges,
			Map<String, Map<String, List<Extra>>> extras) {
	}

	static final class Token {
		String access, refresh, clientId;
		User user;
		List<String> scopes;
		long expiresAt;
	}

	// A device login code, waiting until a user approves it.
	static final class Device {
		String code, userCode, clientId;
		User user;
		List<String> scopes;
		long expiresAt;
	}

	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, User> usersById = new HashMap<>();
	final Map<String, Map<String, List<String>>> badges = new HashMap<>();
	final Map<String, Map<String, List<Extra>>> extras = new HashMap<>();
	final Map<String, byte[]> images = new ConcurrentHashMap<>();
	final Map<String, Token> tokens = new HashMap<>();
	final Map<String, Token> refreshTokens = new HashMap<>();
	final Map<String, Device> devices = new HashMap<>();
	EventSub eventSub;
	private final Map<String, Emote> emotes = new HashMap<>();
	private final Map<String, LinkedHashMap<String, Msg>> chats = new HashMap<>();
	private final Map<String, Integer> subMonths = new HashMap<>();
	private int nextUserId = 1000;
	private HttpsServer https;

	private TwitchStandIn() {}

	public static TwitchStandIn start(Path dir) {
		TwitchStandIn twitch = new TwitchStandIn();
		try {
			twitch.open(dir.toAbsolutePath());
		} catch (Exception e) {
			twitch.close();
			throw new IllegalStateException("Twitch stand-in could not start: " + e, e);
		}
		return twitch;
	}

	private void open(Path dir) throws Exception {
		Files.createDirectories(dir);
		Path hosts = dir.resolve("hosts");
		Path keystore = dir.resolve("keystore.p12");
		Path truststore = dir.resolve("truststore.p12");
		if (Files.notExists(hosts))
			Files.writeString(hosts, "127.0.0.2 " + EVENTSUB_HOST + "\n127.0.0.1 " + String.join(" ", HOSTS) + "\n");
		if (Files.notExists(keystore)) {
			Files.deleteIfExists(truststore);
			keytool(keystore);
		}
		KeyStore keys = KeyStore.getInstance(keystore.toFile(), PASSWORD.toCharArray());
		if (Files.notExists(truststore)) {
			KeyStore trust = KeyStore.getInstance("PKCS12");
			trust.load(null, null);
			trust.setCertificateEntry("twitch", keys.getCertificate("twitch"));
			try (OutputStream out = Files.newOutputStream(truststore)) {
				trust.store(out, PASSWORD.toCharArray());
			}
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, PASSWORD.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		seed();
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
		https.createContext("/", new Api(this));
		https.start();
		eventSub = new EventSub(this, tls);
		eventSub.begin();
	}

	private static void keytool(Path keystore) throws IOException, InterruptedException {
		StringBuilder names = new StringBuilder("dns:" + EVENTSUB_HOST);
		HOSTS.forEach(host -> names.append(",dns:").append(host));
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "twitch", "-keyalg", "EC", "-validity", "3650", "-dname", "CN=Twitch stand-in",
				"-ext", "SAN=" + names + ",ip:127.0.0.1,ip:127.0.0.2", "-keystore", keystore.toString(),
				"-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
	}

	private void seed() throws IOException {
		Seed seed;
		try (Reader in = new InputStreamReader(TwitchStandIn.class.getResourceAsStream("/twitch-standin-seed.json"), StandardCharsets.UTF_8)) {
			seed = GSON.fromJson(in, Seed.class);
		}
		seed.users().forEach(this::add);
		for (Emote emote : seed.emotes()) {
			emotes.put(emote.code(), emote);
			for (String theme : List.of("/dark/1.0", "/light/1.0")) {
				image("https://static-cdn.jtvnw.net/emoticons/v2/" + emote.id() + "/static" + theme, 28, false);
				if (emote.animated()) image("https://static-cdn.jtvnw.net/emoticons/v2/" + emote.id() + "/animated" + theme, 28, true);
			}
		}
		badges.putAll(seed.badges());
		badges.forEach((scope, sets) -> sets.forEach((set, versions) -> versions.forEach(version ->
				image(badgeUrl(scope, set, version), 18, false))));
		extras.putAll(seed.extras());
		extras.forEach((provider, scopes) -> scopes.values().forEach(list -> list.forEach(emote -> {
			// The static picture, then the animated one; BetterTTV has one picture, a GIF for an animated emote.
			List<String> urls = switch (provider) {
				case "7tv" -> List.of("https://cdn.7tv.app/emote/" + emote.id() + "/1x.png", "https://cdn.7tv.app/emote/" + emote.id() + "/1x.gif");
				case "bttv" -> List.of("https://cdn.betterttv.net/emote/" + emote.id() + "/1x");
				default -> List.of("https://cdn.frankerfacez.com/emote/" + emote.id() + "/1",
						"https://cdn.frankerfacez.com/emote/" + emote.id() + "/animated/1");
			};
			image(urls.get(0), 28, urls.size() == 1 && emote.animated());
			if (emote.animated() && urls.size() > 1) image(urls.get(1), 28, true);
		})));
	}

	private User add(User user) {
		users.put(user.login(), user);
		usersById.put(user.id(), user);
		nextUserId = Math.max(nextUserId, Integer.parseInt(user.id()) + 1);
		image(avatarUrl(user), 70, false);
		return user;
	}

	private void image(String url, int size, boolean animated) {
		String key = url.substring("https://".length());
		images.put(key, animated ? Images.gif(key, size) : Images.png(key, size));
	}

	static String avatarUrl(User user) {
		// This address is built from the login. Twitch's own profile picture addresses carry an id
		// of their own.
		return "https://static-cdn.jtvnw.net/jtv_user_pictures/" + user.login() + "-profile_image-70x70.png";
	}

	static String badgeUrl(String scope, String set, String version) {
		// The id in this address is a name-based UUID taken from scope, set and version. Twitch's
		// badge addresses carry ids that Twitch assigns.
		return "https://static-cdn.jtvnw.net/badges/v1/"
				+ UUID.nameUUIDFromBytes((scope + "/" + set + "/" + version).getBytes(StandardCharsets.UTF_8)) + "/1";
	}

	static String random(int length, String alphabet) {
		StringBuilder out = new StringBuilder(length);
		for (int i = 0; i < length; i++) out.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
		return out.toString();
	}

	// A JSON object from name, value pairs.
	static JsonObject obj(Object... pairs) {
		JsonObject json = new JsonObject();
		for (int i = 0; i < pairs.length; i += 2) json.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
		return json;
	}

	// Adds <prefix>id, <prefix>login and <prefix>name for each prefix, user pair.
	static JsonObject named(JsonObject json, Object... pairs) {
		for (int i = 0; i < pairs.length; i += 2) {
			User user = (User) pairs[i + 1];
			json.addProperty(pairs[i] + "id", user == null ? null : user.id());
			json.addProperty(pairs[i] + "login", user == null ? null : user.login());
			json.addProperty(pairs[i] + "name", user == null ? null : user.name());
		}
		return json;
	}

	void log(String line) {
		System.out.println(line);
	}

	User userFor(String login) {
		String name = login.trim().replaceFirst("^[#@]", "");
		User user = users.get(name.toLowerCase(Locale.ROOT));
		if (user != null) return user;
		// Unlike Twitch, where an unknown login finds no user, any unknown name made of 1 to 25
		// word characters becomes a new user, with the next free numeric id and no colour or
		// badges.
		if (!name.matches("\\w{1,25}")) throw new IllegalArgumentException("not a Twitch login: " + login);
		user = add(new User(String.valueOf(nextUserId), name.toLowerCase(Locale.ROOT), name, "", List.of()));
		log("user " + user.login() + " made, id " + user.id());
		return user;
	}

	Token issue(String clientId, User user, List<String> scopes) {
		Token token = new Token();
		token.access = random(30, ALNUM);
		token.refresh = random(50, ALNUM);
		token.clientId = clientId;
		token.user = user;
		token.scopes = scopes;
		token.expiresAt = System.currentTimeMillis() + TOKEN_MILLIS;
		tokens.put(token.access, token);
		refreshTokens.put(token.refresh, token);
		log("token for " + user.login() + " (client " + clientId + ", scopes " + String.join(" ", scopes) + ")");
		return token;
	}

	LinkedHashMap<String, Msg> chat(User channel) {
		return chats.computeIfAbsent(channel.id(), id -> new LinkedHashMap<>());
	}

	private Msg find(User channel, String messageId) {
		Msg message = chat(channel).get(messageId);
		if (message == null) throw new IllegalArgumentException("no message " + messageId + " in #" + channel.login());
		return message;
	}

	public synchronized String user(String login) {
		return userFor(login).id();
	}

	public synchronized void approve(String userCode, String login) {
		Device device = devices.get(userCode.trim().toUpperCase(Locale.ROOT));
		if (device == null || device.expiresAt <= System.currentTimeMillis())
			throw new IllegalArgumentException("no waiting login code " + userCode);
		device.user = userFor(login);
		log("code " + device.userCode + " approved as " + device.user.login());
	}

	public synchronized String say(String channel, String chatter, String text) {
		return post(userFor(channel), userFor(chatter), text, null, null);
	}

	public synchronized String reply(String channel, String chatter, String parentMessageId, String text) {
		User broadcaster = userFor(channel);
		return post(broadcaster, userFor(chatter), text, find(broadcaster, parentMessageId), null);
	}

	// Shared chat: the source channel and the other channel each get the message, with the source's message id.
	public synchronized String shared(String channel, String sourceChannel, String chatter, String text) {
		User target = userFor(channel);
		User source = userFor(sourceChannel);
		String sourceId = UUID.randomUUID().toString();
		post(sourceId, source, userFor(chatter), text, null, null, source, sourceId);
		post(UUID.randomUUID().toString(), target, userFor(chatter), text, null, null, source, sourceId);
		return sourceId;
	}

	String post(User channel, User chatter, String text, Msg parent, String rewardId) {
		String id = UUID.randomUUID().toString();
		post(id, channel, chatter, text, parent, rewardId, null, null);
		return id;
	}

	private void post(String id, User channel, User chatter, String text, Msg parent, String rewardId, User source, String sourceId) {
		if (text.isBlank()) throw new IllegalArgumentException("empty message");
		Msg thread = parent == null ? null : parent.thread() == null ? parent : parent.thread();
		JsonObject reply = parent == null ? null : named(obj("parent_message_id", parent.id(), "parent_message_body", parent.text(),
				"thread_message_id", thread.id()), "parent_user_", parent.chatter(), "thread_user_", thread.chatter());
		JsonArray badgeList = badges(channel, chatter);
		// source_badges repeats the badges worked out for this channel. Twitch sends the chatter's
		// badges in the source channel, so the two differ, for example, when the chatter is this
		// channel's broadcaster.
		JsonObject event = named(obj("message_id", id, "message", message(text), "color", chatter.color(), "badges", badgeList,
				"message_type", "text", "cheer", null, "reply", reply, "channel_points_custom_reward_id", rewardId,
				"source_message_id", sourceId, "source_badges", source == null ? null : badgeList),
				"broadcaster_user_", channel, "chatter_user_", chatter, "source_broadcaster_user_", source);
		LinkedHashMap<String, Msg> chat = chat(channel);
		chat.put(id, new Msg(id, chatter, text, thread));
		// Only the latest 100 messages of each channel are kept. Older ones can no longer be
		// replied to or deleted here, though Twitch still knows them.
		if (chat.size() > 100) chat.remove(chat.keySet().iterator().next());
		publish("channel.chat.message", channel, event, chatter.login() + ": " + text + "  [" + id + "]");
	}

	// Twitch emote codes become emote fragments and @login of a known user a mention fragment.
	private JsonObject message(String text) {
		JsonArray fragments = new JsonArray();
		StringBuilder plain = new StringBuilder();
		String[] words = text.split(" ", -1);
		for (int i = 0; i < words.length; i++) {
			if (i > 0) plain.append(' ');
			Emote emote = emotes.get(words[i]);
			User mentioned = words[i].startsWith("@") ? users.get(words[i].substring(1).toLowerCase(Locale.ROOT)) : null;
			if (emote == null && mentioned == null) {
				plain.append(words[i]);
				continue;
			}
			if (!plain.isEmpty()) fragments.add(fragment("text", plain.toString(), null, null));
			plain.setLength(0);
			fragments.add(emote != null
					? fragment("emote", words[i], obj("id", emote.id(), "emote_set_id", emote.setId(), "owner_id", emote.ownerId(),
							"format", emote.animated() ? List.of("static", "animated") : List.of("static")), null)
					: fragment("mention", words[i], null, named(new JsonObject(), "user_", mentioned)));
		}
		if (!plain.isEmpty()) fragments.add(fragment("text", plain.toString(), null, null));
		return obj("text", text, "fragments", fragments);
	}

	private static JsonObject fragment(String type, String text, JsonObject emote, JsonObject mention) {
		return obj("type", type, "text", text, "cheermote", null, "emote", emote, "mention", mention);
	}

	private static JsonArray badges(User channel, User chatter) {
		List<String> all = new ArrayList<>(chatter.equals(channel) ? List.of("broadcaster/1") : List.of());
		all.addAll(chatter.badges());
		JsonArray list = new JsonArray();
		for (String badge : all) {
			String[] parts = badge.split("/");
			list.add(obj("set_id", parts[0], "id", parts[1], "info", parts[0].equals("subscriber") ? parts[1] : ""));
		}
		return list;
	}

	private void publish(String type, User channel, JsonObject event, String what) {
		int count = eventSub.notify(type, channel.id(), event);
		log("-> #" + channel.login() + " " + type + " " + what + " (" + count + " subscription" + (count == 1 ? ")" : "s)"));
	}

	/** Whether a session receives this channel's chat messages, notices, deletions and clears. */
	public synchronized boolean subscribed(String channel) {
		String id = user(channel);
		return Stream.of("message", "notification", "message_delete", "clear_user_messages", "clear")
				.allMatch(type -> eventSub.subscribed("channel.chat." + type, id));
	}

	/** Whether a session receives this channel's events of this type. */
	public synchronized boolean subscribed(String channel, String type) {
		return eventSub.subscribed(type, user(channel));
	}

	public synchronized void delete(String channel, String messageId) {
		User broadcaster = userFor(channel);
		Msg message = find(broadcaster, messageId);
		chat(broadcaster).remove(message.id());
		publish("channel.chat.message_delete", broadcaster, named(obj("message_id", message.id()),
				"broadcaster_user_", broadcaster, "target_user_", message.chatter()), message.id());
	}

	public synchronized void clearUser(String channel, String login) {
		User broadcaster = userFor(channel);
		User target = userFor(login);
		chat(broadcaster).values().removeIf(message -> message.chatter().equals(target));
		publish("channel.chat.clear_user_messages", broadcaster,
				named(new JsonObject(), "broadcaster_user_", broadcaster, "target_user_", target), target.login());
	}

	public synchronized void clear(String channel) {
		User broadcaster = userFor(channel);
		chat(broadcaster).clear();
		publish("channel.chat.clear", broadcaster, named(new JsonObject(), "broadcaster_user_", broadcaster), "");
	}

	// TEXT is the message for sub, resub and announcement, the recipient for sub_gift and the viewer count for raid.
	public synchronized void notice(String channel, String chatter, String type, String text) {
		User broadcaster = userFor(channel);
		User user = userFor(chatter);
		String body = text == null ? "" : text.trim();
		String key = broadcaster.id() + "/" + user.id();
		JsonObject detail;
		String system;
		switch (type) {
			case "sub" -> {
				subMonths.put(key, 1);
				// Every sub, resub and gift here is Tier 1, not Prime and one month long. Twitch
				// also sends tiers 2000 and 3000 and Prime subs.
				detail = obj("sub_tier", "1000", "is_prime", false, "duration_months", 1);
				system = user.name() + " subscribed at Tier 1.";
			}
			case "resub" -> {
				int months = Math.max(2, subMonths.merge(key, 1, Integer::sum));
				subMonths.put(key, months);
				detail = obj("cumulative_months", months, "duration_months", 1, "streak_months", months, "sub_tier", "1000",
						"is_prime", false, "is_gift", false);
				system = user.name() + " subscribed at Tier 1. They've subscribed for " + months + " months!";
			}
			case "sub_gift" -> {
				if (body.isEmpty()) throw new IllegalArgumentException("sub_gift needs the recipient's login as TEXT");
				User recipient = userFor(body);
				body = "";
				detail = named(obj("duration_months", 1, "cumulative_total", null, "sub_tier", "1000", "community_gift_id", null),
						"recipient_user_", recipient);
				system = user.name() + " gifted a Tier 1 sub to " + recipient.name() + "!";
			}
			case "raid" -> {
				int viewers = body.isEmpty() ? 1 : Integer.parseInt(body);
				body = "";
				detail = named(obj("viewer_count", viewers, "profile_image_url", avatarUrl(user)), "user_", user);
				system = viewers + " raiders from " + user.name() + " have joined!";
			}
			case "announcement" -> {
				// Announcements always carry the colour PRIMARY, while Twitch also sends BLUE,
				// GREEN, ORANGE and PURPLE.
				detail = obj("color", "PRIMARY");
				system = "";
			}
			default -> throw new IllegalArgumentException("notice types: sub, resub, sub_gift, raid, announcement");
		}
		JsonObject event = named(obj("chatter_is_anonymous", false, "color", user.color(), "badges", badges(broadcaster, user),
				"system_message", system, "message_id", UUID.randomUUID().toString(), "message", message(body), "notice_type", type),
				"broadcaster_user_", broadcaster, "chatter_user_", user);
		for (String kind : List.of("sub", "resub", "sub_gift", "raid", "announcement")) event.add(kind, kind.equals(type) ? detail : null);
		publish("channel.chat.notification", broadcaster, event, type + " " + user.login() + " " + system + " " + body);
	}

	// With an input Twitch also posts it as a chat message that names the reward.
	public synchronized void redeem(String channel, String user, int cost, String title, String inputOrNull) {
		User broadcaster = userFor(channel);
		User redeemer = userFor(user);
		String input = inputOrNull == null ? "" : inputOrNull.trim();
		String rewardId = UUID.nameUUIDFromBytes((broadcaster.id() + "/" + title).getBytes(StandardCharsets.UTF_8)).toString();
		// Every redemption here is unfulfilled with an empty prompt. Twitch reports fulfilled for
		// a reward that skips the request queue and sends the reward's own prompt.
		JsonObject event = named(obj("id", UUID.randomUUID().toString(), "user_input", input, "status", "unfulfilled",
				"reward", obj("id", rewardId, "title", title, "cost", cost, "prompt", ""), "redeemed_at", Instant.now().toString()),
				"broadcaster_user_", broadcaster, "user_", redeemer);
		publish("channel.channel_points_custom_reward_redemption.add", broadcaster, event,
				redeemer.login() + " redeemed " + title + " (" + cost + ")");
		if (!input.isEmpty()) post(broadcaster, redeemer, input, null, rewardId);
	}

	public synchronized void expire(String login) {
		User user = userFor(login);
		long now = System.currentTimeMillis();
		int count = 0;
		for (Token token : tokens.values()) {
			if (token.user.equals(user) && token.expiresAt > now) {
				token.expiresAt = now;
				count++;
			}
		}
		log(count + " access token(s) of " + user.login() + " expired");
	}

	public synchronized void reconnect() {
		log("session_reconnect sent to " + eventSub.reconnectAll() + " session(s)");
	}

	public synchronized void stall() {
		log(eventSub.stallAll() + " EventSub connection(s) went silent");
	}

	/** How many EventSub connections have opened, moved sessions included. */
	public synchronized int connections() {
		return eventSub.connections;
	}

	/** How many EventSub sessions are open now. */
	public synchronized int sessions() {
		return eventSub.sessions.size();
	}

	public synchronized void revoke() {
		log(eventSub.revokeAll() + " subscription(s) revoked");
	}

	public synchronized List<String> messages(String channel) {
		return List.copyOf(chat(userFor(channel)).keySet());
	}

	@Override
	public void close() {
		if (eventSub != null) eventSub.end();
		if (https != null) https.stop(0);
	}

	public static void main(String[] args) throws IOException {
		System.setProperty("java.awt.headless", "true");
		Path dir = Path.of(args.length > 0 ? args[0] : "run/twitch").toAbsolutePath();
		try (TwitchStandIn twitch = start(dir)) {
			System.out.println("Twitch stand-in: HTTPS on 127.0.0.1:443, EventSub on wss://" + EVENTSUB_HOST + "/ws (127.0.0.2:443)");
			System.out.println("Start the game with -Djdk.net.hosts.file=" + dir.resolve("hosts") + " -Djavax.net.ssl.trustStore="
					+ dir.resolve("truststore.p12") + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
			System.out.println("Users: " + String.join(", ", twitch.users.keySet()) + ". Commands:\n" + USAGE);
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
				try {
					twitch.command(line.trim());
				} catch (IndexOutOfBoundsException e) {
					System.out.println("missing arguments; type help");
				} catch (RuntimeException e) {
					System.out.println("error: " + e.getMessage());
				}
			}
		}
	}

	private synchronized void command(String line) {
		String[] words = line.split("\\s+", 2);
		String[] a = words.length < 2 ? new String[0] : words[1].split("\\s+", ARITY.getOrDefault(words[0], 1));
		switch (words[0]) {
			case "" -> {}
			case "user" -> log(a[0] + " has id " + user(a[0]));
			case "approve" -> approve(a[0], a[1]);
			case "say" -> say(a[0], a[1], a[2]);
			case "reply" -> reply(a[0], a[1], a[2], a[3]);
			case "shared" -> shared(a[0], a[1], a[2], a[3]);
			case "delete" -> delete(a[0], a[1]);
			case "clearuser" -> clearUser(a[0], a[1]);
			case "clear" -> clear(a[0]);
			case "notice" -> notice(a[0], a[1], a[2], a.length > 3 ? a[3] : null);
			case "redeem" -> {
				String[] title = a[3].split("\\|", 2);
				redeem(a[0], a[1], Integer.parseInt(a[2]), title[0].trim(), title.length > 1 ? title[1] : null);
			}
			case "expire" -> expire(a[0]);
			case "reconnect" -> reconnect();
			case "stall" -> stall();
			case "revoke" -> revoke();
			case "messages" -> chat(userFor(a[0])).values().forEach(message -> log(message.id() + "  " + message.chatter().login() + ": " + message.text()));
			case "help" -> log(USAGE);
			default -> log("unknown command " + words[0] + "; type help");
		}
	}
}
