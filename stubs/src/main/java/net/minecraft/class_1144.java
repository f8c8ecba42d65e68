// Stand-in for Minecraft's SoundManager (yarn name), intermediary net.minecraft.class_1144.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_1144 {
    /** Every sound played, in order. */
    public final List<class_1113> played = new CopyOnWriteArrayList<>();

    public void method_4873(class_1113 sound) {
        // Records and prints; plays nothing.
        played.add(sound);
        System.out.println("[sound " + sound.sound().id() + " " + sound.volume() + " " + sound.pitch() + "]");
    }
}
