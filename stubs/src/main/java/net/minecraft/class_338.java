// Stand-in for Minecraft's ChatHud (yarn name), intermediary net.minecraft.class_338.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class class_338 {
    /** Told of each line as it is added. */
    public static Consumer<class_2561> listener = text -> { };
    private final List<class_303> field_2061 = new ArrayList<>();
    private final List<class_303> shown = new ArrayList<>();

    public void method_1812(class_2561 text) {
        method_44811(text, null, null);
    }

    public void method_44811(class_2561 text, class_7469 signature, class_7591 indicator) {
        field_2061.add(0, new class_303(class_310.method_1551().ticks, text, signature, indicator));
        while (field_2061.size() > 100) field_2061.removeLast();
        method_1817();
        listener.accept(text);
    }

    public void method_1817() {
        shown.clear();
        // Lines are not wrapped to the chat width.
        shown.addAll(field_2061.reversed());
    }

    /** The shown lines, oldest first. */
    public List<class_303> lines() {
        return List.copyOf(shown);
    }
}
