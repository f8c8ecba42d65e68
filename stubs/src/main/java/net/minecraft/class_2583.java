// Stand-in for Minecraft's Style (yarn name), intermediary net.minecraft.class_2583.
package net.minecraft;

public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null, null, null, null, null);
    private final Integer color;
    private final Boolean bold;
    private final Boolean strikethrough;
    private final class_2558 clickEvent;
    private final class_2568 hoverEvent;
    private final class_11719 font;

    private class_2583(Integer color, Boolean bold, Boolean strikethrough, class_2558 clickEvent,
            class_2568 hoverEvent, class_11719 font) {
        this.color = color;
        this.bold = bold;
        this.strikethrough = strikethrough;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
        this.font = font;
    }

    public class_2583 method_36139(int color) {
        return new class_2583(color, bold, strikethrough, clickEvent, hoverEvent, font);
    }

    /**
     * There is no reset case here, unlike Minecraft, where RESET gives the empty style.
     */
    public class_2583 method_10977(class_124 formatting) {
        if (formatting.color != null) return method_36139(formatting.color);
        return new class_2583(color, formatting == class_124.field_1067 ? Boolean.TRUE : bold,
                formatting == class_124.field_1055 ? Boolean.TRUE : strikethrough, clickEvent, hoverEvent, font);
    }

    public class_2583 method_10958(class_2558 clickEvent) {
        return new class_2583(color, bold, strikethrough, clickEvent, hoverEvent, font);
    }

    public class_2583 method_10949(class_2568 hoverEvent) {
        return new class_2583(color, bold, strikethrough, clickEvent, hoverEvent, font);
    }

    public class_2583 method_27704(class_11719 font) {
        return new class_2583(color, bold, strikethrough, clickEvent, hoverEvent, font);
    }

    /** This style with its unset parts taken from the parent. */
    public class_2583 withParent(class_2583 parent) {
        return new class_2583(or(color, parent.color), or(bold, parent.bold), or(strikethrough, parent.strikethrough),
                or(clickEvent, parent.clickEvent), or(hoverEvent, parent.hoverEvent), or(font, parent.font));
    }

    private static <T> T or(T value, T fallback) {
        return value != null ? value : fallback;
    }

    public Integer getColor() {
        return color;
    }

    public boolean isBold() {
        return bold == Boolean.TRUE;
    }

    public boolean isStrikethrough() {
        return strikethrough == Boolean.TRUE;
    }

    public class_2558 getClickEvent() {
        return clickEvent;
    }

    public class_2568 getHoverEvent() {
        return hoverEvent;
    }

    public class_11719 getFont() {
        return font;
    }
}
