// Stand-in for Minecraft's NativeImageBackedTexture (yarn name), intermediary net.minecraft.class_1043.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTextureView;
import java.util.function.Supplier;

public class class_1043 extends class_1044 {
    private final GpuTextureView view = new GpuTextureView();
    private final class_1011 image;

    /**
     * The name is ignored and nothing is uploaded to the GPU, unlike Minecraft.
     */
    public class_1043(Supplier<String> name, class_1011 image) {
        this.image = image;
    }

    public GpuTextureView method_71659() {
        return view;
    }

    public class_1011 getImage() {
        return image;
    }

    @Override
    public void close() {
        image.close();
    }
}
