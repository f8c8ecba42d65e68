// Stand-in for Minecraft's SoundInstance (yarn name), intermediary net.minecraft.class_1113.
package net.minecraft;

public interface class_1113 {
    class_3414 sound();

    float volume();

    float pitch();
}
