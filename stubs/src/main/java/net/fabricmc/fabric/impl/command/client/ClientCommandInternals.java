// Stand-in for Fabric API's net.fabricmc.fabric.impl.command.client.ClientCommandInternals.
package net.fabricmc.fabric.impl.command.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;

public final class ClientCommandInternals {
    private static final FabricClientCommandSource SOURCE = new FabricClientCommandSource() { };
    private static CommandDispatcher<FabricClientCommandSource> activeDispatcher;

    public static CommandDispatcher<FabricClientCommandSource> getActiveDispatcher() {
        return activeDispatcher;
    }

    public static void setActiveDispatcher(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        activeDispatcher = dispatcher;
    }

    /** Runs a command line without its slash; a failure is shown in chat in red. Returns whether it ran. */
    public static boolean executeCommand(String command) {
        try {
            activeDispatcher.execute(command, SOURCE);
            return true;
        } catch (CommandSyntaxException | RuntimeException e) {
            SOURCE.sendError(class_2561.method_43470(String.valueOf(e.getMessage())));
            return false;
        }
    }
}
