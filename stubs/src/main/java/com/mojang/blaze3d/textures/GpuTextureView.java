// Stand-in for Minecraft's GpuTextureView (Blaze3D), com.mojang.blaze3d.textures.GpuTextureView.
package com.mojang.blaze3d.textures;

/**
 * This class is empty here, while Blaze3D's GpuTextureView has methods.
 */
public class GpuTextureView {
}
