// Stand-in for Minecraft's BakedGlyphImpl (yarn name), intermediary net.minecraft.class_382.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTextureView;

/**
 * Glyph stub keeping only the render texture and a rounded pixel size.
 */
public class class_382 implements class_11768 {
    public final class_2960 texture;
    public final int width;
    public final int height;

    public class_382(class_379 metrics, class_8538 renderTypes, GpuTextureView view, float u0, float u1, float v0,
            float v1, float minX, float maxX, float minY, float maxY) {
        texture = renderTypes.texture();
        width = Math.round(maxX - minX);
        height = Math.round(maxY - minY);
    }
}
