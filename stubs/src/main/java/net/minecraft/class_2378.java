// Stand-in for Minecraft's Registry (yarn name), intermediary net.minecraft.class_2378.
package net.minecraft;

public interface class_2378<T> {
    T method_63535(class_2960 id);
}
