// Stand-in for Minecraft's MessageSignatureData (yarn name), intermediary net.minecraft.class_7469.
package net.minecraft;

public interface class_7469 {
}
