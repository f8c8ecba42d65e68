// Stand-in for Minecraft's TextRenderLayerSet (yarn name), intermediary net.minecraft.class_8538.
package net.minecraft;

public record class_8538(class_2960 texture) {
    public static class_8538 method_51643(class_2960 texture) {
        return new class_8538(texture);
    }
}
