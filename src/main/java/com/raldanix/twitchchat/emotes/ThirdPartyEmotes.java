/*
 * Loads emote metadata from 7TV, BetterTTV and FrankerFaceZ, both the shared global sets and the
 * sets of each Twitch channel id, and resolves chat words to emotes. Each provider enabled in
 * ConfigManager when a load starts gets its own loader, which turns a failed request into an empty
 * map. merge combines the loaders' maps, and the earliest provider in the list keeps a name that
 * several of them share. loadGlobals shares a single future, loadChannel waits on it before
 * fetching the channel's sets, and find prefers channel emotes over globals. clear bumps a
 * generation counter so that keep discards the results of loads begun before it.
 */
package com.raldanix.twitchchat.emotes;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.raldanix.twitchchat.config.ConfigManager;
import com.raldanix.twitchchat.net.HttpJson;
import com.raldanix.twitchchat.twitch.ChannelInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Loads 7TV, BetterTTV and FrankerFaceZ emote metadata asynchronously.
 */
@Environment(EnvType.CLIENT)
public final class ThirdPartyEmotes {

  private static final Duration METADATA_MAX_AGE = Duration.ofHours(6);

  /**
   * key is a provider prefix plus the provider's id, e.g. "bttv:" + id; url points at the 1x
   * image; provider is a display label.
   */
  @Environment(EnvType.CLIENT)
  public record Emote(String key, String url, boolean animated, String provider) {}

  private final HttpJson http;
  /**
   * Channel id to a map of emote names; an entry, even an empty one left by a failed load,
   * prevents refetching until clear.
   */
  private final Map<String, Map<String, Emote>> channelEmotes = new ConcurrentHashMap<>();
  /**
   * Replaced as a whole map when the global load finishes, so readers see either the old set or
   * the new one, never a partly filled map.
   */
  private volatile Map<String, Emote> globals = Map.of();
  private volatile CompletableFuture<Void> globalLoad;
  private volatile int generation;

  public ThirdPartyEmotes(HttpJson http) {
    this.http = http;
  }

  public synchronized CompletableFuture<Void> loadGlobals() {
    if (globalLoad != null) {
      return globalLoad;
    }
    List<CompletableFuture<Map<String, Emote>>> loads = new ArrayList<>();
    // Flags are read when the load starts; toggling a provider later leaves the maps already
    // stored unchanged until clear empties them.
    if (ConfigManager.get().enable7Tv) {
      loads.add(load7Tv("https://7tv.io/v3/emote-sets/global"));
    }
    if (ConfigManager.get().enableBttv) {
      loads.add(loadBttv("https://api.betterttv.net/3/cached/emotes/global", true));
    }
    if (ConfigManager.get().enableFfz) {
      loads.add(loadFfz("https://api.frankerfacez.com/v1/set/global"));
    }
    // Loaders are added in the order 7TV, BTTV, FFZ, and merge uses that order as its priority
    // when names clash.
    int loadGeneration = generation;
    globalLoad = merge(loads).thenAccept(map -> keep(loadGeneration, () -> globals = map));
    return globalLoad;
  }

  public CompletableFuture<Void> loadChannel(ChannelInfo channel) {
    if (channel == null || channel.id().isBlank()) {
      return CompletableFuture.completedFuture(null);
    }
    // A channel that is already present, including one holding an empty map from a failed load, is
    // not fetched again.
    if (channelEmotes.containsKey(channel.id())) {
      return CompletableFuture.completedFuture(null);
    }
    int loadGeneration = generation;
    // The global load is awaited first; because its future is shared, concurrent channel loads
    // trigger only one global request.
    return loadGlobals()
        .thenCompose(
            ignored -> {
              List<CompletableFuture<Map<String, Emote>>> loads = new ArrayList<>();
              if (ConfigManager.get().enable7Tv) {
                loads.add(load7Tv("https://7tv.io/v3/users/twitch/" + channel.id()));
              }
              if (ConfigManager.get().enableBttv) {
                loads.add(
                    loadBttv(
                        "https://api.betterttv.net/3/cached/users/twitch/"
                            + channel.id(),
                        false));
              }
              if (ConfigManager.get().enableFfz) {
                loads.add(loadFfz("https://api.frankerfacez.com/v1/room/id/" + channel.id()));
              }
              return merge(loads)
                  .thenAccept(
                      map -> keep(loadGeneration, () -> channelEmotes.put(channel.id(), map)));
            })
        .exceptionally(
            exception -> {
              // Records an empty map unless one is already stored, so a failed channel is not
              // retried until clear.
              keep(loadGeneration, () -> channelEmotes.putIfAbsent(channel.id(), Map.of()));
              return null;
            });
  }

  public Emote find(String channelId, String name) {
    Map<String, Emote> channel = channelEmotes.get(channelId);
    Emote result = channel == null ? null : channel.get(name);
    // Channel emotes shadow global emotes of the same name; a channel that was never loaded falls
    // through to the globals.
    return result == null ? globals.get(name) : result;
  }

  public synchronized void clear() {
    generation++;
    channelEmotes.clear();
    globals = Map.of();
    globalLoad = null;
  }

  /** Stores a load's result unless clear was called after the load began. */
  private synchronized void keep(int loadGeneration, Runnable store) {
    if (loadGeneration == generation) {
      store.run();
    }
  }

  private CompletableFuture<Map<String, Emote>> load7Tv(String url) {
    return http.getCached(url, Map.of(), METADATA_MAX_AGE)
        .handle(
            (json, error) -> {
              // A failed request or a null body gives an empty map, so the other providers'
              // results stay usable in merge.
              if (error != null || json == null) {
                return Map.of();
              }
              // When an emote_set object is present the emotes are read from it; otherwise they
              // are read from the root object.
              JsonObject set =
                  json.has("emote_set") && json.get("emote_set").isJsonObject()
                      ? json.getAsJsonObject("emote_set")
                      : json;
              JsonArray list = array(set, "emotes");
              Map<String, Emote> result = new HashMap<>();
              for (JsonElement element : list) {
                if (!element.isJsonObject()) {
                  continue;
                }
                JsonObject emote = element.getAsJsonObject();
                JsonObject data = object(emote, "data");
                JsonObject host = object(data, "host");
                boolean animated = bool(data, "animated");
                // Empty when the host does not list the wanted 1x file, and the emote is then
                // dropped below.
                String file = pick7TvFile(array(host, "files"), animated);
                String base = string(host, "url");
                String name = string(emote, "name");
                String id = string(emote, "id");
                if (!name.isBlank() && !base.isBlank() && !file.isBlank()) {
                  result.put(
                      name,
                      new Emote(
                          "7tv:" + id,
                          secure(base) + '/' + file,
                          animated,
                          "7TV"));
                }
              }
              return result;
            });
  }

  private CompletableFuture<Map<String, Emote>> loadBttv(String url, boolean global) {
    return http.getCached(url, Map.of(), METADATA_MAX_AGE)
        .handle(
            (json, error) -> {
              if (error != null || json == null) {
                return Map.of();
              }
              List<JsonElement> elements = new ArrayList<>();
              // The global request reads the _array key of the response object, while channel
              // responses combine channelEmotes and then sharedEmotes; on a duplicate name within
              // one response, the later element wins through put.
              if (global && json.has("_array")) {
                json.getAsJsonArray("_array").forEach(elements::add);
              } else {
                array(json, "channelEmotes").forEach(elements::add);
                array(json, "sharedEmotes").forEach(elements::add);
              }
              Map<String, Emote> result = new HashMap<>();
              for (JsonElement element : elements) {
                if (!element.isJsonObject()) {
                  continue;
                }
                JsonObject emote = element.getAsJsonObject();
                String id = string(emote, "id");
                String name = string(emote, "code");
                // Only an imageType of "gif", in any letter case, counts as animated.
                boolean animated = "gif".equalsIgnoreCase(string(emote, "imageType"));
                if (!id.isBlank() && !name.isBlank()) {
                  // The image URL is built from the id alone, so an emote without an id is skipped
                  // above.
                  result.put(
                      name,
                      new Emote(
                          "bttv:" + id,
                          "https://cdn.betterttv.net/emote/" + id + "/1x",
                          animated,
                          "BTTV"));
                }
              }
              return result;
            });
  }

  private CompletableFuture<Map<String, Emote>> loadFfz(String url) {
    return http.getCached(url, Map.of(), METADATA_MAX_AGE)
        .handle(
            (json, error) -> {
              if (error != null || json == null) {
                return Map.of();
              }
              Map<String, Emote> result = new HashMap<>();
              // Every set under "sets" is scanned; a missing "sets" object becomes an empty one
              // and yields no emotes.
              JsonObject sets = object(json, "sets");
              for (Map.Entry<String, JsonElement> entry : sets.entrySet()) {
                if (!entry.getValue().isJsonObject()) {
                  continue;
                }
                for (JsonElement element : array(entry.getValue().getAsJsonObject(), "emoticons")) {
                  if (!element.isJsonObject()) {
                    continue;
                  }
                  JsonObject emote = element.getAsJsonObject();
                  String id = string(emote, "id");
                  String name = string(emote, "name");
                  JsonObject animatedUrls = object(emote, "animated");
                  String animated = string(animatedUrls, "1");
                  String statik = string(object(emote, "urls"), "1");
                  // The animated 1x URL is preferred and the static one is used only when there is
                  // none; the animated flag follows that choice.
                  String chosen = animated.isBlank() ? statik : animated;
                  if (!name.isBlank() && !chosen.isBlank()) {
                    result.put(
                        name,
                        new Emote(
                            "ffz:" + id,
                            secure(chosen),
                            !animated.isBlank(),
                            "FFZ"));
                  }
                }
              }
              return result;
            });
  }

  private CompletableFuture<Map<String, Emote>> merge(
      List<CompletableFuture<Map<String, Emote>>> loads) {
    // With every provider disabled the result is an empty map right away.
    if (loads.isEmpty()) {
      return CompletableFuture.completedFuture(Map.of());
    }
    return CompletableFuture.allOf(loads.toArray(CompletableFuture[]::new))
        .thenApply(
            ignored -> {
              Map<String, Emote> merged = new HashMap<>();
              for (CompletableFuture<Map<String, Emote>> load : loads) {
                // allOf has already completed, so join returns without waiting; putIfAbsent keeps
                // the entry from the earliest loader, e.g. a name found in both 7TV and FFZ keeps
                // the 7TV emote.
                for (Map.Entry<String, Emote> entry : load.join().entrySet()) {
                  merged.putIfAbsent(entry.getKey(), entry.getValue());
                }
              }
              return merged;
            });
  }

  private static String pick7TvFile(JsonArray files, boolean animated) {
    // Returns the name only when the host lists that exact file; an animated emote needs a
    // "1x.gif" entry, and a listed "1x.png" does not stand in for it.
    String desired = animated ? "1x.gif" : "1x.png";
    for (JsonElement element : files) {
      if (element.isJsonObject()
          && desired.equals(string(element.getAsJsonObject(), "name"))) {
        return desired;
      }
    }
    return "";
  }

  private static JsonObject object(JsonObject parent, String name) {
    // A null parent, a missing value or a non-object value gives a fresh empty object, so chained
    // lookups such as object(data, "host") never see null.
    return parent != null && parent.has(name) && parent.get(name).isJsonObject()
        ? parent.getAsJsonObject(name)
        : new JsonObject();
  }

  /**
   * Missing or non-array values give an empty array, so callers can loop over the result without
   * checks.
   */
  private static JsonArray array(JsonObject parent, String name) {
    if (parent != null && parent.has(name) && parent.get(name).isJsonArray()) {
      return parent.getAsJsonArray(name);
    }
    if (parent != null
        && "_array".equals(name)
        && parent.has("_array")
        && parent.get("_array").isJsonArray()) {
      return parent.getAsJsonArray("_array");
    }
    return new JsonArray();
  }

  private static String string(JsonObject object, String name) {
    try {
      // An absent key or a JSON null gives "", and a value that cannot be read as a string throws
      // and is caught as "".
      return object != null && object.has(name) && !object.get(name).isJsonNull()
          ? object.get(name).getAsString()
          : "";
    } catch (Exception ignored) {
      return "";
    }
  }

  private static boolean bool(JsonObject object, String name) {
    try {
      // Missing values, or values that cannot be read as a boolean, give false.
      return object != null && object.has(name) && object.get(name).getAsBoolean();
    } catch (Exception ignored) {
      return false;
    }
  }

  private static String secure(String url) {
    // A protocol-relative URL such as "//h/x" gets "https:" prepended; any other value is returned
    // unchanged.
    return url.startsWith("//") ? "https:" + url : url;
  }
}
