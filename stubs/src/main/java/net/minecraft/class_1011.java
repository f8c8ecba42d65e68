// Stand-in for Minecraft's NativeImage (yarn name), intermediary net.minecraft.class_1011.
package net.minecraft;

public class class_1011 implements AutoCloseable {
    public final int width;
    public final int height;
    private int[] pixels;

    public class_1011(int width, int height, boolean useStb) {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
    }

    /**
     * No bounds check: an x past the width wraps into the next row, where NativeImage throws.
     */
    public void method_61941(int x, int y, int argb) {
        pixels[y * width + x] = argb;
    }

    public int getColorArgb(int x, int y) {
        return pixels[y * width + x];
    }

    @Override
    public void close() {
        pixels = null;
    }
}
