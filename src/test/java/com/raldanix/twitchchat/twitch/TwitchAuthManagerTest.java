/*
 * Builds a TwitchAuthManager over HttpJson and an executor subclass that records every scheduled
 * delay, task and future. One test walks a saved token through these steps: validation, refresh
 * after expiry, a scheduled refresh run by hand, a Client ID mismatch, a refused refresh, and
 * logout. refused() turns a failed ensureValidToken into its message.
 */
package com.raldanix.twitchchat.twitch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanix.twitchchat.Game;
import com.raldanix.twitchchat.TwitchChatBridgeClient;
import com.raldanix.twitchchat.config.ConfigManager;
import com.raldanix.twitchchat.config.TwitchChatConfig;
import com.raldanix.twitchchat.net.HttpJson;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TwitchAuthManagerTest {
    /**
     * Parallel lists filled by the executor below, one entry per schedule call: delay in seconds,
     * task and real future.
     */
    private final List<Long> delays = new ArrayList<>();
    private final List<ScheduledFuture<?>> scheduled = new ArrayList<>();
    private final List<Runnable> tasks = new ArrayList<>();
    private TwitchAuthManager auth;

    private String refused() {
        // join wraps the failure in CompletionException, so the message returned is the cause's.
        return assertThrows(CompletionException.class, () -> auth.ensureValidToken().join()).getCause().getMessage();
    }

    private void runScheduledRefresh(String status) throws Exception {
        // Runs the latest scheduled refresh now on the test thread instead of waiting out its
        // delay.
        tasks.getLast().run();
        Game.until(status, () -> auth.statusText().equals(status));
    }

    @Test
    void savedTokenIsValidatedRefreshedAndCleared() throws Exception {
        Game.connect("viewer");
        auth = new TwitchAuthManager(new HttpJson(ForkJoinPool.commonPool(), TwitchChatBridgeClient.cache()),
                new ScheduledThreadPoolExecutor(1) {
                    @Override
                    public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
                        // In seconds: for the four-hour token, 14,400 − 300 = 14,100 s is the
                        // upper bound asserted below.
                        delays.add(unit.toSeconds(delay));
                        tasks.add(task);
                        // Still scheduled for real so the future can be checked for cancellation
                        // after logout.
                        scheduled.add(super.schedule(task, delay, unit));
                        return scheduled.getLast();
                    }
                });
        TwitchChatConfig config = ConfigManager.get();
        config.authenticatedLogin = "";
        auth.ensureValidToken().join();
        assertEquals("viewer", config.authenticatedLogin);
        assertEquals(TwitchAuthManager.AuthState.CONNECTED, auth.state());
        assertTrue(auth.canReadRedemptions());
        // The four-hour token is refreshed five minutes before it ends
        assertTrue(delays.getLast() > 14_000 && delays.getLast() <= 14_100, "refresh in " + delays);

        String first = config.accessToken;
        // Expiring the token makes ensureValidToken refresh it into a new access token; the
        // scheduled refresh then gives a third one.
        Game.TWITCH.expire("viewer");
        auth.ensureValidToken().join();
        String second = config.accessToken;
        assertNotEquals(first, second);
        runScheduledRefresh("Twitch login refreshed automatically");
        assertNotEquals(second, config.accessToken);

        config.clientId = "another-client";
        assertEquals("Saved Twitch token belongs to another Client ID", refused());
        assertEquals(TwitchAuthManager.AuthState.ERROR, auth.state());
        config.refreshToken = "";
        // Only a refused token means an expired login; other failures show as they are
        assertEquals("Saved Twitch token belongs to another Client ID", refused());
        config.clientId = "bridge-client";
        Game.TWITCH.expire("viewer");
        // With the Client ID restored and no refresh token left, an expired token gives the
        // expired-login message.
        assertEquals("Twitch login expired", refused());
        config.refreshToken = "unknown";
        runScheduledRefresh("Twitch login expired; connect Twitch again");

        ScheduledFuture<?> pending = scheduled.getLast();
        auth.logout();
        assertTrue(pending.isCancelled());
        // Reloading from disk shows logout saved the cleared fields; the joined string is empty
        // only when all four are.
        ConfigManager.load();
        TwitchChatConfig saved = ConfigManager.get();
        assertEquals("", saved.accessToken + saved.refreshToken + saved.authenticatedLogin + saved.authenticatedUserId);
        assertEquals("Connect your Twitch account", refused());
    }
}
