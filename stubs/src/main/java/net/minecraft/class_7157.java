// Stand-in for Minecraft's CommandRegistryAccess (yarn name), intermediary net.minecraft.class_7157.
package net.minecraft;

public interface class_7157 {
}
