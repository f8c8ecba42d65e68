// Stand-in for Minecraft's DrawContext (yarn name), intermediary net.minecraft.class_332.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    /** The strings drawn, in order. */
    public final List<String> drawn = new ArrayList<>();

    public void method_27534(class_327 renderer, class_2561 text, int x, int y, int color) {
        drawn.add(text.getString());
    }

    public void method_25300(class_327 renderer, String text, int x, int y, int color) {
        drawn.add(text);
    }

    public int method_51433(class_327 renderer, String text, int x, int y, int color, boolean shadow) {
        drawn.add(text);
        // Takes 6 per character here, whereas Minecraft measures each glyph's width.
        return x + 6 * text.length();
    }
}
