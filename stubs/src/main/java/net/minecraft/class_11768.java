// Stand-in for Minecraft's BakedGlyph (yarn name), intermediary net.minecraft.class_11768.
package net.minecraft;

public interface class_11768 {
}
