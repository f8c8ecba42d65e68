// Stand-in for Minecraft's Random (yarn name), intermediary net.minecraft.class_5819.
package net.minecraft;

public interface class_5819 {
}
