// Stand-in for Minecraft's ClickEvent (yarn name), intermediary net.minecraft.class_2558.
package net.minecraft;

public interface class_2558 {
    record class_10609(String command) implements class_2558 {
    }

    record class_10610(String command) implements class_2558 {
    }
}
