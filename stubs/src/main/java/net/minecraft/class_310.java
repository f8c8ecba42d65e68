// Stand-in for Minecraft's MinecraftClient (yarn name), intermediary net.minecraft.class_310.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public class class_310 {
    private static class_310 instance;
    public final class_329 field_1705 = new class_329();
    public final class_309 field_1774 = new class_309();
    public final class_327 field_1772 = new class_327();
    public class_437 field_1755;
    /** Ticks run so far. */
    public int ticks;
    private final class_1060 textureManager = new class_1060();
    private final class_1144 soundManager = new class_1144();
    private final class_320 session;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public class_310(String username) {
        session = new class_320(username);
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public void method_1507(class_437 screen) {
        field_1755 = screen;
        // The size is fixed at 427 by 240 and the old screen is not told it was removed; Minecraft
        // uses the scaled window size and calls removed() on it.
        if (screen != null) screen.method_25423(this, 427, 240);
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    public class_1144 method_1483() {
        return soundManager;
    }

    public class_320 method_1548() {
        return session;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One game tick: the queued tasks, then END_CLIENT_TICK. */
    public void method_1574() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        ticks++;
    }
}
