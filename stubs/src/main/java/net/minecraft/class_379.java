// Stand-in for Minecraft's GlyphMetrics (yarn name), intermediary net.minecraft.class_379.
package net.minecraft;

public record class_379(float advance) {
    public static class_379 method_73329(float advance) {
        return new class_379(advance);
    }
}
