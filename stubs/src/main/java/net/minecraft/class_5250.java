// Stand-in for Minecraft's MutableText (yarn name), intermediary net.minecraft.class_5250.
package net.minecraft;

import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;
import net.fabricmc.loader.impl.ClientLauncher;

/**
 * Text stub holding a literal or a translation key, a style and siblings; visit hands each part
 * its style merged with its parent's.
 */
public class class_5250 implements class_2561 {
    private static Map<String, String> language;
    private final String text;
    private final String key;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    class_5250(String text, String key) {
        this.text = text;
        this.key = key;
    }

    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    public class_5250 method_10862(class_2583 style) {
        this.style = style;
        return this;
    }

    public class_5250 method_27694(UnaryOperator<class_2583> styler) {
        return method_10862(styler.apply(style));
    }

    public class_5250 method_27692(class_124 formatting) {
        return method_10862(style.method_10977(formatting));
    }

    public class_5250 method_27695(class_124... formattings) {
        for (class_124 formatting : formattings) method_27692(formatting);
        return this;
    }

    public class_5250 method_54663(int color) {
        return method_10862(style.method_36139(color));
    }

    @Override
    public class_2583 method_10866() {
        return style;
    }

    @Override
    public class_5250 method_27661() {
        class_5250 copy = new class_5250(text, key).method_10862(style);
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public void visit(BiConsumer<String, class_2583> visitor, class_2583 parent) {
        class_2583 merged = style.withParent(parent);
        visitor.accept(key == null ? text : translate(key), merged);
        for (class_2561 sibling : siblings) sibling.visit(visitor, merged);
    }

    /**
     * Translations come only from each loaded mod's en_us.json and are read once; a key that is
     * not found is returned as is.
     */
    private static synchronized String translate(String key) {
        if (language == null) {
            language = new HashMap<>();
            for (var mod : ClientLauncher.mods()) {
                var in = class_5250.class.getClassLoader().getResourceAsStream(
                        "assets/" + mod.get("id").getAsString() + "/lang/en_us.json");
                if (in == null) continue;
                JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                        .entrySet().forEach(entry -> language.put(entry.getKey(), entry.getValue().getAsString()));
            }
        }
        return language.getOrDefault(key, key);
    }
}
