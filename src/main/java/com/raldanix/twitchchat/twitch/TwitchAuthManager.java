/*
 * Manages Twitch OAuth for the client: signing in by the device-code flow, checking a saved access
 * token, refreshing it and scheduling the next refresh before it expires. Tokens, expiry and the
 * signed-in user live in the shared config from ConfigManager and are saved after each change,
 * while state, status text and granted scopes sit in volatile fields for callers to read.
 * ensureValidToken validates the saved token and falls back to refresh on a 401; beginDeviceLogin
 * starts polling that ends in storeTokens; token responses pass through updateExpiration, which
 * schedules autoRefresh ahead of expiry.
 */
package com.raldanix.twitchchat.twitch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.raldanix.twitchchat.config.ConfigManager;
import com.raldanix.twitchchat.config.TwitchChatConfig;
import com.raldanix.twitchchat.net.HttpJson;

import java.time.Instant;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class TwitchAuthManager implements AutoCloseable {
    public static final String REDEMPTIONS_SCOPE = "channel:read:redemptions";
    private static final String SCOPES =
            "user:read:chat user:write:chat " + REDEMPTIONS_SCOPE;
    /**
     * The refresh is scheduled this many seconds, five minutes, before the token expires.
     */
    private static final long AUTO_REFRESH_LEAD_SECONDS = 5 * 60;
    private static final long REFRESH_RETRY_SECONDS = 60;

    private final HttpJson http;
    private final ScheduledExecutorService scheduler;
    private volatile AuthState state = AuthState.DISCONNECTED;
    private volatile String statusText = "Not connected";
    private volatile DeviceAuthorization deviceAuthorization;
    /**
     * Filled only from validate and token responses and not saved, so after start it stays empty
     * until one of those arrives.
     */
    private volatile Set<String> grantedScopes = Set.of();
    /**
     * Run only when a device login completes, not after ensureValidToken or a refresh.
     */
    private volatile Runnable connectedCallback = () -> {};
    private volatile ScheduledFuture<?> refreshTask;
    /**
     * Guarded by this object's monitor; lets overlapping refresh requests share one HTTP call.
     */
    private CompletableFuture<String> refreshInFlight;

    public TwitchAuthManager(HttpJson http, ScheduledExecutorService scheduler) {
        this.http = http;
        this.scheduler = scheduler;
    }

    public void onConnected(Runnable callback) {
        this.connectedCallback = callback == null ? () -> {} : callback;
    }

    public CompletableFuture<String> ensureValidToken() {
        TwitchChatConfig config = ConfigManager.get();
        if (config.clientId.isBlank())
            return CompletableFuture.failedFuture(new IllegalStateException("Enter a Twitch Client ID"));
        if (config.accessToken.isBlank())
            return CompletableFuture.failedFuture(new IllegalStateException("Connect your Twitch account"));
        state = AuthState.CONNECTING;
        statusText = "Checking Twitch login...";
        // handle sees both outcomes and returns a future in every case, and thenCompose unwraps
        // it, so an invalid token can be replaced by the refresh result. Only a 401 leads to
        // refresh; a network error or other status fails as is.
        CompletableFuture<String> result = validate(config.accessToken).handle((token, error) -> {
            if (error == null) return CompletableFuture.completedFuture(token);
            if (!isInvalidToken(error)) return CompletableFuture.<String>failedFuture(rootCause(error));
            if (config.refreshToken.isBlank())
                return CompletableFuture.<String>failedFuture(new IllegalStateException("Twitch login expired"));
            return refresh();
        }).thenCompose(future -> future).thenApply(token -> {
            state = AuthState.CONNECTED;
            updateConnectedStatus();
            return token;
        });
        // The failure is recorded on a separate stage, so the returned future still carries the
        // original error to the caller.
        result.whenComplete((token, error) -> {
            if (error != null) {
                state = AuthState.ERROR;
                statusText = friendly(error);
            }
        });
        return result;
    }

    public CompletableFuture<DeviceAuthorization> beginDeviceLogin() {
        TwitchChatConfig config = ConfigManager.get();
        if (config.clientId.isBlank())
            return CompletableFuture.failedFuture(new IllegalStateException("Enter a Twitch Client ID first"));
        // Stops any scheduled refresh during the new login; storing the new tokens schedules a
        // fresh one.
        cancelAutoRefresh();
        state = AuthState.WAITING_FOR_USER;
        statusText = "Requesting Twitch login code...";
        return http.postForm("https://id.twitch.tv/oauth2/device",
                Map.of("client_id", config.clientId, "scopes", SCOPES)).thenApply(json -> {
            String deviceCode = string(json, "device_code");
            String userCode = string(json, "user_code");
            String verificationUri = string(json, "verification_uri");
            // Missing numbers fall back to a 600-second code lifetime and a 5-second poll; the
            // interval is at least 1 second.
            int expiresIn = integer(json, "expires_in", 600);
            int interval = Math.max(1, integer(json, "interval", 5));
            if (deviceCode.isBlank() || userCode.isBlank() || verificationUri.isBlank())
                throw new IllegalStateException("Twitch did not return a login code");
            DeviceAuthorization authorization = new DeviceAuthorization(deviceCode, userCode,
                    verificationUri, Instant.now().plusSeconds(expiresIn), interval);
            // Publishing the authorization makes it the one poll keeps working on; an older poll
            // loop sees a different object and stops.
            deviceAuthorization = authorization;
            statusText = "Enter code " + userCode + " on Twitch";
            // Polling starts before the caller gets the code, with the first request one interval
            // from now.
            poll(authorization, interval);
            return authorization;
        }).exceptionally(error -> {
            state = AuthState.ERROR;
            statusText = friendly(error);
            // Rethrows so the caller's future still fails after the state is updated.
            throw new CompletionException(error);
        });
    }

    private void poll(DeviceAuthorization authorization, int intervalSeconds) {
        scheduler.schedule(() -> {
            // Compared by identity: a newer login, logout or close replaces or clears the field,
            // and the old loop then ends silently; only the current authorization reports expiry.
            if (deviceAuthorization != authorization || Instant.now().isAfter(authorization.expiresAt())) {
                if (deviceAuthorization == authorization) {
                    state = AuthState.ERROR;
                    statusText = "Twitch login code expired";
                }
                return;
            }
            TwitchChatConfig config = ConfigManager.get();
            http.postForm("https://id.twitch.tv/oauth2/token", Map.of(
                    "client_id", config.clientId, "scopes", SCOPES,
                    "device_code", authorization.deviceCode(),
                    "grant_type", "urn:ietf:params:oauth:grant-type:device_code")).thenAccept(json -> {
                storeTokens(json);
                deviceAuthorization = null;
                state = AuthState.CONNECTED;
                updateConnectedStatus();
                connectedCallback.run();
            }).exceptionally(error -> {
                // Twitch's error codes are read from the exception message, so matching is on
                // lowercase substrings.
                String message = friendly(error).toLowerCase();
                // Any message containing pending keeps polling at the same interval; slow_down
                // adds 5 seconds each time, so 5 becomes 10, then 15.
                if (message.contains("authorization_pending") || message.contains("pending"))
                    poll(authorization, intervalSeconds);
                else if (message.contains("slow_down"))
                    poll(authorization, intervalSeconds + 5);
                else {
                    // Any other error ends the login and drops the code.
                    deviceAuthorization = null;
                    state = AuthState.ERROR;
                    statusText = friendly(error);
                }
                return null;
            });
        }, intervalSeconds, TimeUnit.SECONDS);
    }

    private CompletableFuture<String> validate(String token) {
        return http.get("https://id.twitch.tv/oauth2/validate",
                Map.of("Authorization", "OAuth " + token)).thenApply(json -> {
            TwitchChatConfig config = ConfigManager.get();
            String clientId = string(json, "client_id");
            // A response without client_id is accepted; one naming a different Client ID fails
            // before anything in the config changes.
            if (!clientId.isBlank() && !clientId.equals(config.clientId))
                throw new IllegalStateException("Saved Twitch token belongs to another Client ID");
            // Each successful validation updates the stored user id, login, scopes and expiry,
            // then saves.
            config.authenticatedUserId = string(json, "user_id");
            config.authenticatedLogin = string(json, "login");
            updateGrantedScopes(json);
            updateExpiration(longValue(json, "expires_in", 0));
            ConfigManager.save();
            return token;
        });
    }

    private synchronized CompletableFuture<String> refresh() {
        // A refresh still running is handed to every caller, so overlapping calls from
        // ensureValidToken and autoRefresh make one HTTP request.
        if (refreshInFlight != null && !refreshInFlight.isDone()) return refreshInFlight;
        TwitchChatConfig config = ConfigManager.get();
        String refreshToken = config.refreshToken;
        String clientId = config.clientId;
        if (refreshToken.isBlank())
            return CompletableFuture.failedFuture(new IllegalStateException("Twitch login expired"));
        statusText = "Refreshing Twitch login...";
        CompletableFuture<String> created = http.postForm("https://id.twitch.tv/oauth2/token", Map.of(
                "grant_type", "refresh_token", "refresh_token", refreshToken, "client_id", clientId))
                .thenApply(json -> {
                    storeTokens(json);
                    // Reads the token back from the config, which storeTokens has just set.
                    return ConfigManager.get().accessToken;
                });
        // Assigned before whenComplete is attached: if the request has already finished, the
        // callback runs at once and can still clear it.
        refreshInFlight = created;
        created.whenComplete((token, error) -> {
            synchronized (TwitchAuthManager.this) {
                // Clears only its own future, leaving a newer one in place.
                if (refreshInFlight == created) refreshInFlight = null;
            }
        });
        return created;
    }

    private void storeTokens(JsonObject json) {
        TwitchChatConfig config = ConfigManager.get();
        String access = string(json, "access_token");
        // Throwing here fails the surrounding future, so an empty response never replaces a
        // working token.
        if (access.isBlank()) throw new IllegalStateException("Twitch did not return an access token");
        config.accessToken = access;
        String refresh = string(json, "refresh_token");
        // A response without a refresh token keeps the old one.
        if (!refresh.isBlank()) config.refreshToken = refresh;
        updateGrantedScopes(json);
        updateExpiration(longValue(json, "expires_in", 0));
        ConfigManager.save();
    }

    private void updateExpiration(long expiresInSeconds) {
        // A missing or non-positive expires_in leaves the stored expiry and any scheduled refresh
        // unchanged.
        if (expiresInSeconds <= 0) return;
        long expiresAt = Instant.now().getEpochSecond() + expiresInSeconds;
        ConfigManager.get().accessTokenExpiresAtEpochSeconds = expiresAt;
        scheduleAutoRefresh(expiresAt);
    }

    private synchronized void scheduleAutoRefresh(long expiresAtEpochSeconds) {
        cancelAutoRefresh();
        if (ConfigManager.get().refreshToken.isBlank() || expiresAtEpochSeconds <= 0) return;
        // For expires_in of 14400 the refresh runs 14100 seconds from now; a token with less than
        // five minutes left, say 200 seconds, gives a negative value and runs after 1 second.
        long delay = Math.max(1L, expiresAtEpochSeconds - Instant.now().getEpochSecond()
                - AUTO_REFRESH_LEAD_SECONDS);
        refreshTask = scheduler.schedule(this::autoRefresh, delay, TimeUnit.SECONDS);
    }

    private void autoRefresh() {
        if (ConfigManager.get().refreshToken.isBlank()) return;
        // On success storeTokens has already scheduled the next refresh through updateExpiration.
        refresh().thenAccept(token -> {
            state = AuthState.CONNECTED;
            statusText = hasScope(REDEMPTIONS_SCOPE)
                    ? "Twitch login refreshed automatically"
                    : "Connected — upgrade login for silent redemptions";
        }).exceptionally(error -> {
            state = AuthState.ERROR;
            // A 400 or 401 means the refresh token itself was rejected, so there is no retry; any
            // other failure retries in 60 seconds.
            if (isPermanentRefreshFailure(error)) {
                statusText = "Twitch login expired; connect Twitch again";
            } else {
                statusText = "Automatic Twitch refresh failed; retrying...";
                scheduleRefreshRetry();
            }
            return null;
        });
    }

    private synchronized void scheduleRefreshRetry() {
        // Replacing any pending task keeps at most one refresh queued.
        cancelAutoRefresh();
        if (!ConfigManager.get().refreshToken.isBlank())
            refreshTask = scheduler.schedule(this::autoRefresh, REFRESH_RETRY_SECONDS, TimeUnit.SECONDS);
    }

    private synchronized void cancelAutoRefresh() {
        ScheduledFuture<?> existing = refreshTask;
        refreshTask = null;
        if (existing != null) existing.cancel(false);
    }

    /**
     * Clears credentials only in the local config and saves them; nothing is sent to Twitch.
     */
    public void logout() {
        deviceAuthorization = null;
        cancelAutoRefresh();
        TwitchChatConfig config = ConfigManager.get();
        config.accessToken = "";
        config.refreshToken = "";
        config.accessTokenExpiresAtEpochSeconds = 0;
        config.authenticatedUserId = "";
        config.authenticatedLogin = "";
        grantedScopes = Set.of();
        ConfigManager.save();
        state = AuthState.DISCONNECTED;
        statusText = "Not connected";
    }

    public AuthState state() { return state; }
    public String statusText() { return statusText; }
    public boolean hasScope(String scope) { return scope != null && grantedScopes.contains(scope); }
    public boolean canReadRedemptions() { return hasScope(REDEMPTIONS_SCOPE); }
    public DeviceAuthorization deviceAuthorization() { return deviceAuthorization; }

    @Override
    public void close() {
        // Stops polling and automatic refresh but keeps the saved tokens, unlike logout.
        deviceAuthorization = null;
        cancelAutoRefresh();
    }

    private static boolean isInvalidToken(Throwable throwable) {
        Throwable cause = rootCause(throwable);
        // Only HTTP 401 counts as an invalid token; other statuses and network errors lead to no
        // refresh.
        return cause instanceof HttpJson.HttpException http && http.status() == 401;
    }

    private static boolean isPermanentRefreshFailure(Throwable throwable) {
        Throwable cause = rootCause(throwable);
        if (cause instanceof HttpJson.HttpException http) {
            return http.status() == 400 || http.status() == 401;
        }
        return false;
    }

    private static Throwable rootCause(Throwable throwable) {
        Throwable cause = throwable;
        // Unwraps nested CompletionException and ExecutionException layers, stopping at the first
        // other exception or at a wrapper with no cause.
        while ((cause instanceof CompletionException
                || cause instanceof ExecutionException) && cause.getCause() != null)
            cause = cause.getCause();
        return cause;
    }

    private static String friendly(Throwable throwable) {
        Throwable cause = rootCause(throwable);
        String message = cause.getMessage();
        // Falls back to a generic text when the cause has no message.
        return message == null || message.isBlank() ? "Twitch connection failed" : message;
    }

    private static String string(JsonObject json, String key) {
        try { return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : ""; }
        catch (Exception ignored) { return ""; }
    }

    private static int integer(JsonObject json, String key, int fallback) {
        // Unlike string, null is not checked first; getAsInt throws on it, and the catch returns
        // the fallback.
        try { return json.has(key) ? json.get(key).getAsInt() : fallback; }
        catch (Exception ignored) { return fallback; }
    }

    private static long longValue(JsonObject json, String key, long fallback) {
        try { return json.has(key) ? json.get(key).getAsLong() : fallback; }
        catch (Exception ignored) { return fallback; }
    }

    private void updateConnectedStatus() {
        // The text differs only in whether the redemptions scope is among the granted scopes.
        statusText = canReadRedemptions()
                ? "Twitch account connected"
                : "Connected — upgrade login for silent redemptions";
    }

    private void updateGrantedScopes(JsonObject json) {
        JsonArray values = array(json, "scopes");
        // Accepts the list under either scopes or scope; if neither has entries, the previous set
        // is kept.
        if (values.isEmpty()) values = array(json, "scope");
        if (values.isEmpty()) return;
        HashSet<String> scopes = new HashSet<>();
        for (JsonElement value : values) {
            // Non-primitive entries are skipped and blank names dropped.
            if (!value.isJsonPrimitive()) continue;
            String scope = value.getAsString().trim();
            if (!scope.isBlank()) scopes.add(scope);
        }
        // Replaced by an unmodifiable copy, so readers of the volatile field never see a set while
        // it is being filled.
        grantedScopes = Set.copyOf(scopes);
    }

    private static JsonArray array(JsonObject json, String key) {
        return json != null && json.has(key) && json.get(key).isJsonArray()
                ? json.getAsJsonArray(key)
                : new JsonArray();
    }

    @Environment(EnvType.CLIENT)
    public enum AuthState { DISCONNECTED, CONNECTING, WAITING_FOR_USER, CONNECTED, ERROR }

    @Environment(EnvType.CLIENT)
    public record DeviceAuthorization(String deviceCode, String userCode, String verificationUri, Instant expiresAt,
                                      int intervalSeconds) {}
}
