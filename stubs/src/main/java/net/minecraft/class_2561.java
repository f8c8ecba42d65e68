// Stand-in for Minecraft's Text (yarn name), intermediary net.minecraft.class_2561.
package net.minecraft;

import com.mojang.brigadier.Message;
import java.util.function.BiConsumer;

public interface class_2561 extends Message {
    static class_5250 method_43470(String text) {
        return new class_5250(text, null);
    }

    static class_5250 method_43471(String key) {
        return new class_5250(null, key);
    }

    static class_5250 method_43473() {
        return new class_5250("", null);
    }

    class_2583 method_10866();

    class_5250 method_27661();

    /** Walks the content and then the siblings, each with its style merged onto the parent's. */
    void visit(BiConsumer<String, class_2583> visitor, class_2583 parent);

    @Override
    default String getString() {
        StringBuilder text = new StringBuilder();
        visit((part, style) -> text.append(part), class_2583.field_24360);
        return text.toString();
    }
}
