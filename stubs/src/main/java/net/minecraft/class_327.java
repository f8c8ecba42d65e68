// Stand-in for Minecraft's TextRenderer (yarn name), intermediary net.minecraft.class_327.
package net.minecraft;

public class class_327 {
    private static final class_11768 GLYPH = new class_11768() { };
    private static final class_11768 MISSING = new class_11768() { };
    private static final class_11603 DEFAULT = new class_11603() {
        @Override
        public class_11768 method_72736(int codepoint) {
            return GLYPH;
        }

        @Override
        public class_11768 method_72737(class_5819 random, int width) {
            return MISSING;
        }
    };

    public class_11603 method_72732(class_11719 font) {
        // The font is ignored, so every font and codepoint gets GLYPH; Minecraft gives missing
        // glyphs for unknown ones.
        return DEFAULT;
    }
}
