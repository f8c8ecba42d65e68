// Stand-in for Minecraft's TextureManager (yarn name), intermediary net.minecraft.class_1060.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_1060 {
    private final Map<class_2960, class_1044> textures = new ConcurrentHashMap<>();

    public void method_4616(class_2960 id, class_1044 texture) {
        class_1044 old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public void method_4615(class_2960 id) {
        class_1044 old = textures.remove(id);
        if (old != null) old.close();
    }

    /** The texture registered under this id, or null. */
    public class_1044 getTexture(class_2960 id) {
        // Unregistered ids give null; Minecraft loads the texture from resources.
        return textures.get(id);
    }
}
