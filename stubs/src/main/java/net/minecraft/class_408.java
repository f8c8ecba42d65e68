// Stand-in for Minecraft's ChatScreen (yarn name), intermediary net.minecraft.class_408.
package net.minecraft;

import net.fabricmc.fabric.impl.command.client.ClientCommandInternals;

/**
 * Chat screen stub: send runs a leading-slash line as a client command and otherwise only adds it
 * to the local chat HUD, then closes.
 */
public class class_408 extends class_437 {
    private final String originalChatText;
    protected class_342 field_2382;

    public class_408(String originalChatText, boolean draft) {
        super(class_2561.method_43470("Chat screen"));
        this.originalChatText = originalChatText;
    }

    @Override
    protected void method_25426() {
        field_2382 = new class_342(field_22793, 4, field_22790 - 12, field_22789 - 4, 12, class_2561.method_43470("Chat"));
        field_2382.method_1880(256);
        field_2382.method_1852(originalChatText);
        method_37063(field_2382);
    }

    /** Types the text after what the field holds, then sends the line and closes. */
    public void send(String typed) {
        String line = (field_2382.method_1882() + typed).trim();
        if (line.startsWith("/")) {
            ClientCommandInternals.executeCommand(line.substring(1));
        } else if (!line.isEmpty()) {
            field_22787.field_1705.method_1743().method_1812(
                    class_2561.method_43470("<" + field_22787.method_1548().method_1676() + "> " + line));
        }
        field_22787.method_1507(null);
    }
}
