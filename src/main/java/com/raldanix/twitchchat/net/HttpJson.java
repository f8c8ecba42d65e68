/*
 * Asynchronous JSON over HTTP: get, postJson and postForm each build a request with a 20-second
 * timeout and a fixed User-Agent, then hand it to send. send parses the body, wraps a top-level
 * array under "_array", and turns any non-2xx status into HttpException. getCached adds a
 * DiskCache layer on top of get: it returns a fresh cached copy without a request, otherwise
 * fetches and stores the result, and falls back to a stale copy when the fetch fails. One
 * HttpClient and the given executor serve every request.
 */
package com.raldanix.twitchchat.net;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.raldanix.twitchchat.cache.DiskCache;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class HttpJson {
	private static final Gson GSON = new Gson();
	private final HttpClient client;
	private final Executor executor;
	private final DiskCache cache;

	public HttpJson(Executor executor, DiskCache cache) {
		this.executor = executor;
		this.cache = cache;
		// Async client work runs on the supplied executor. The 12-second connect timeout is
		// separate from the 20-second per-request timeout, and NORMAL redirects are followed
		// except from HTTPS to HTTP.
		this.client = HttpClient.newBuilder()
			.executor(executor)
			.connectTimeout(Duration.ofSeconds(12))
			.followRedirects(HttpClient.Redirect.NORMAL)
			.build();
	}

	public HttpClient client() {
		return client;
	}

	public CompletableFuture<JsonObject> get(String url, Map<String, String> headers) {
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
			.timeout(Duration.ofSeconds(20))
			.header("User-Agent", "TwitchChatBridge/1.0")
			.GET();
		// headers must be non-null; an empty map sends only the User-Agent.
		headers.forEach(builder::header);
		return send(builder.build());
	}

	public CompletableFuture<JsonObject> getCached(String url, Map<String, String> headers, Duration maxAge) {
		// The disk read runs on the executor rather than the caller's thread, and entry is an
		// Optional that is empty when nothing is cached.
		return CompletableFuture.supplyAsync(() -> cache.readMetadata(url, maxAge), executor).thenCompose(entry -> {
			// Only an entry flagged fresh whose bytes parse counts as a hit; unparseable bytes
			// fall through to a network request.
			JsonObject fresh = entry.filter(DiskCache.MetadataEntry::fresh).map(DiskCache.MetadataEntry::bytes).map(HttpJson::parseCached).orElse(null);
			if (fresh != null) {
				return CompletableFuture.completedFuture(fresh);
			}
			return get(url, headers)
				.thenApply(json -> {
					// What is stored is the object after wrapping, so an array response is saved
					// as {"_array":[...]} and parseCached reads it back in the same shape.
					cache.writeMetadata(url, GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
					return json;
				})
				// Fall back to a stale cached copy when the request fails
				.exceptionallyCompose(error -> {
					// This is also reached if writeMetadata throws. The freshness flag is ignored
					// here, and when no entry exists or it fails to parse, the original error is
					// passed on.
					JsonObject stale = entry.map(DiskCache.MetadataEntry::bytes).map(HttpJson::parseCached).orElse(null);
					return stale == null ? CompletableFuture.failedFuture(error) : CompletableFuture.completedFuture(stale);
				});
		});
	}

	public CompletableFuture<JsonObject> postJson(String url, JsonObject body, Map<String, String> headers) {
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
			.timeout(Duration.ofSeconds(20))
			.header("User-Agent", "TwitchChatBridge/1.0")
			.header("Content-Type", "application/json")
			.POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)));
		headers.forEach(builder::header);
		return send(builder.build());
	}

	public CompletableFuture<JsonObject> postForm(String url, Map<String, String> form) {
		// Pairs are joined in the map's iteration order, and URLEncoder turns spaces into '+'. For
		// example, {"a b":"x&y"} becomes "a+b=x%26y", and an empty map sends an empty body.
		String body = form.entrySet().stream()
			.map(entry -> encode(entry.getKey()) + "=" + encode(entry.getValue()))
			.reduce((left, right) -> left + "&" + right)
			.orElse("");
		HttpRequest request = HttpRequest.newBuilder(URI.create(url))
			.timeout(Duration.ofSeconds(20))
			.header("User-Agent", "TwitchChatBridge/1.0")
			.header("Content-Type", "application/x-www-form-urlencoded")
			.POST(HttpRequest.BodyPublishers.ofString(body))
			.build();
		return send(request);
	}

	private CompletableFuture<JsonObject> send(HttpRequest request) {
		return client.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
			.thenApply(response -> {
				final JsonElement parsed;
				try {
					// Malformed JSON becomes HttpException with the real status, even for error
					// responses. An empty body parses to null and yields an empty object.
					parsed = GSON.fromJson(response.body(), JsonElement.class);
				} catch (Exception exception) {
					throw new HttpException(response.statusCode(), "Invalid JSON response");
				}
				// Top-level arrays are wrapped under "_array"
				final JsonObject object;
				if (parsed != null && parsed.isJsonObject()) {
					object = parsed.getAsJsonObject();
				} else {
					object = new JsonObject();
					if (parsed != null && parsed.isJsonArray()) {
						object.add("_array", parsed.getAsJsonArray());
					}
				}
				// A 3xx that was not followed also fails here. A 404 with {"message":"Not Found"}
				// throws HttpException(404, "Not Found"), and a 404 with neither "message" nor
				// "error" throws "HTTP 404".
				if (response.statusCode() / 100 != 2) {
					String message = object.has("message") ? object.get("message").getAsString()
						: object.has("error") ? object.get("error").getAsString()
						: "HTTP " + response.statusCode();
					throw new HttpException(response.statusCode(), message);
				}
				return object;
			});
	}

	/**
	 * Uses the same wrapping as send, but any failure returns null, which callers treat as a cache
	 * miss.
	 */
	private static JsonObject parseCached(byte[] bytes) {
		try {
			JsonElement parsed = GSON.fromJson(new String(bytes, StandardCharsets.UTF_8), JsonElement.class);
			if (parsed != null && parsed.isJsonObject()) {
				return parsed.getAsJsonObject();
			}
			if (parsed != null && parsed.isJsonArray()) {
				JsonObject wrapped = new JsonObject();
				wrapped.add("_array", parsed.getAsJsonArray());
				return wrapped;
			}
		} catch (Exception ignored) {
		}
		return null;
	}

	public static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	@Environment(EnvType.CLIENT)
	public static final class HttpException extends RuntimeException {
		private final int status;

		public HttpException(int status, String message) {
			super(message);
			this.status = status;
		}

		public int status() {
			return status;
		}
	}
}
