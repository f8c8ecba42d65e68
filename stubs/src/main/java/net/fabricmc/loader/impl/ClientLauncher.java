// Stand-in for Fabric Loader's start of the Minecraft client (mod discovery and entrypoints).
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.impl.command.client.ClientCommandInternals;
import net.minecraft.class_310;
import net.minecraft.class_7157;

public final class ClientLauncher {
    private static List<JsonObject> mods;
    private static class_310 client;

    /** Starts the client once per JVM: entrypoints, client commands, CLIENT_STARTED. */
    public static synchronized class_310 launch(String username) {
        if (client != null) return client;
        client = new class_310(username);
        // Only client entrypoints run here; Fabric Loader runs every main entrypoint before the
        // client ones.
        entrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
        CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
        ClientCommandInternals.setActiveDispatcher(dispatcher);
        // Fabric API fires this when a world is joined, with the game's registry access; here it
        // fires once at start with an anonymous class_7157.
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157() { });
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(client);
        return client;
    }

    /** Every fabric.mod.json on the class path. */
    public static synchronized List<JsonObject> mods() {
        if (mods == null) {
            mods = new ArrayList<>();
            try {
                // Mods come only from the class path here, not from a mods folder or nested jars
                // as in Fabric Loader.
                for (URL url : Collections.list(ClientLauncher.class.getClassLoader().getResources("fabric.mod.json"))) {
                    try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        mods.add(JsonParser.parseReader(reader).getAsJsonObject());
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return mods;
    }

    /** A new instance of each entrypoint under this key, in mod order. */
    public static <T> List<T> entrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        for (JsonObject mod : mods()) {
            JsonObject all = mod.getAsJsonObject("entrypoints");
            if (all == null || !all.has(key)) continue;
            for (JsonElement entry : all.getAsJsonArray(key)) {
                // Any adapter key is ignored and the value must name a class with a no-argument
                // constructor; Fabric Loader also takes Class::member references and other
                // language adapters.
                String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                try {
                    entrypoints.add(type.cast(Class.forName(name).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create entrypoint " + name, e);
                }
            }
        }
        return entrypoints;
    }
}
