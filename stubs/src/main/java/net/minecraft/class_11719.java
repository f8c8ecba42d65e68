// Stand-in for Minecraft's FontDescription (yarn name), intermediary net.minecraft.class_11719.
package net.minecraft;

public interface class_11719 {
    record class_11721(class_2960 comp_4590) implements class_11719 {
    }
}
