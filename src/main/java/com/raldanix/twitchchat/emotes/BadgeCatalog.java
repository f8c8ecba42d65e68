/*
 * Maps Twitch chat badges, identified by set id and version id, to 1x image URLs fetched from the
 * Helix global and per-channel badge endpoints through HttpJson's cache with a six-hour max age.
 * loadGlobal fetches the global badges and hands every caller the same pending future, and
 * loadChannel waits on that future before fetching one channel's badges. imageUrl reads both maps
 * and prefers the channel's entry. clear bumps a generation counter, and keep then drops the
 * results of any load begun before it.
 */
package com.raldanix.twitchchat.emotes;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.raldanix.twitchchat.net.HttpJson;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class BadgeCatalog {

  private static final Duration METADATA_MAX_AGE = Duration.ofHours(6);
  private final HttpJson http;
  private final Supplier<Map<String, String>> headerSupplier;
  /**
   * Keyed "setId/versionId", e.g. set "subscriber" version "12" gives "subscriber/12"; the value
   * is the image URL.
   */
  private final Map<String, String> global = new ConcurrentHashMap<>();
  /**
   * One map per channel id; a key being present, even with an empty map after a failed load, stops
   * loadChannel from fetching that channel again until clear.
   */
  private final Map<String, Map<String, String>> channels = new ConcurrentHashMap<>();
  /**
   * Pending or finished global load; null means the next loadGlobal call starts a new request.
   */
  private volatile CompletableFuture<Void> globalLoad;
  /**
   * Incremented by clear; each load captures it when it starts and keep compares against it before
   * storing.
   */
  private volatile int generation;

  public BadgeCatalog(HttpJson http, Supplier<Map<String, String>> headerSupplier) {
    this.http = http;
    this.headerSupplier = headerSupplier;
  }

  public synchronized CompletableFuture<Void> loadGlobal() {
    // Repeat callers get the same future, so the global endpoint is requested once until that load
    // fails or clear runs.
    if (globalLoad != null) {
      return globalLoad;
    }
    int loadGeneration = generation;
    globalLoad =
        http.getCached(
                "https://api.twitch.tv/helix/chat/badges/global",
                headerSupplier.get(),
                METADATA_MAX_AGE)
            .thenAccept(json -> keep(loadGeneration, () -> global.putAll(parse(json))))
            .exceptionally(
                error -> {
                  // Forget the failed load so that the next one asks again
                  keep(loadGeneration, () -> globalLoad = null);
                  return null;
                });
    return globalLoad;
  }

  public CompletableFuture<Void> loadChannel(String channelId) {
    if (channelId == null || channelId.isBlank() || channels.containsKey(channelId)) {
      return CompletableFuture.completedFuture(null);
    }
    int loadGeneration = generation;
    // loadGlobal turns a failure into a normal completion, so the channel request still runs after
    // a failed global load.
    return loadGlobal()
        .thenCompose(
            ignored ->
                http.getCached(
                    "https://api.twitch.tv/helix/chat/badges?broadcaster_id="
                        + HttpJson.encode(channelId),
                    headerSupplier.get(),
                    METADATA_MAX_AGE))
        .thenAccept(json -> keep(loadGeneration, () -> channels.put(channelId, parse(json))))
        .exceptionally(
            error -> {
              // putIfAbsent keeps any map already stored and otherwise records an empty one, so a
              // failing channel is not requested again until clear.
              keep(loadGeneration, () -> channels.putIfAbsent(channelId, Map.of()));
              return null;
            });
  }

  public String imageUrl(String channelId, String setId, String versionId) {
    String key = setId + '/' + versionId;
    Map<String, String> channel = channels.get(channelId);
    String result = channel == null ? null : channel.get(key);
    // Falls back to the global badge when the channel has no map or no entry for the key.
    return result == null ? global.get(key) : result;
  }

  public synchronized void clear() {
    generation++;
    global.clear();
    channels.clear();
    globalLoad = null;
  }

  /** Stores a load's result unless clear was called after the load began. */
  private synchronized void keep(int loadGeneration, Runnable store) {
    if (loadGeneration == generation) {
      store.run();
    }
  }

  private Map<String, String> parse(JsonObject json) {
    Map<String, String> result = new HashMap<>();
    // Missing or non-array data becomes an empty array, which yields an empty map.
    JsonArray data =
        json.has("data") && json.get("data").isJsonArray()
            ? json.getAsJsonArray("data")
            : new JsonArray();
    for (JsonElement setElement : data) {
      if (!setElement.isJsonObject()) {
        continue;
      }
      JsonObject set = setElement.getAsJsonObject();
      String setId = value(set, "set_id");
      JsonArray versions =
          set.has("versions") && set.get("versions").isJsonArray()
              ? set.getAsJsonArray("versions")
              : new JsonArray();
      for (JsonElement versionElement : versions) {
        if (!versionElement.isJsonObject()) {
          continue;
        }
        JsonObject version = versionElement.getAsJsonObject();
        String id = value(version, "id");
        String url = value(version, "image_url_1x");
        // Versions lacking a set id, a version id or a URL are skipped.
        if (!setId.isBlank() && !id.isBlank() && !url.isBlank()) {
          result.put(setId + '/' + id, url);
        }
      }
    }
    return result;
  }

  private static String value(JsonObject object, String key) {
    try {
      // An absent key or a JSON null gives ""; numbers come back as text, e.g. 12 as "12", and a
      // value that cannot be read as a string throws and is caught as "".
      return object.has(key) && !object.get(key).isJsonNull()
          ? object.get(key).getAsString()
          : "";
    } catch (Exception ignored) {
      return "";
    }
  }
}
