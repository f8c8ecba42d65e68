// Stand-in for Minecraft's AbstractTexture (yarn name), intermediary net.minecraft.class_1044.
package net.minecraft;

public abstract class class_1044 implements AutoCloseable {
    @Override
    public void close() {
    }
}
