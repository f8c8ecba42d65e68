// Stand-in for Minecraft's Keyboard (yarn name), intermediary net.minecraft.class_309.
package net.minecraft;

public class class_309 {
    /**
     * Kept in memory, not on the system clipboard.
     */
    private volatile String clipboard = "";

    public void method_1455(String text) {
        clipboard = text;
    }

    public String method_1460() {
        return clipboard;
    }
}
