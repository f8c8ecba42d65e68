// Stand-in for Minecraft's GlyphSource (yarn name), intermediary net.minecraft.class_11603.
package net.minecraft;

public interface class_11603 {
    class_11768 method_72736(int codepoint);

    class_11768 method_72737(class_5819 random, int width);
}
