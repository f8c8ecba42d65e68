// Stand-in for Minecraft's MessageIndicator (yarn name), intermediary net.minecraft.class_7591.
package net.minecraft;

public record class_7591(int indicatorColor, class_7591.class_7592 icon, class_2561 text, String comp_902) {
    public enum class_7592 {
    }
}
