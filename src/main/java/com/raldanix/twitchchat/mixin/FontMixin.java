/*
 * Hooks the start of class_327.method_72732. When the class_11719 description is a class_11721
 * whose comp_4590 equals ImageGlyphRegistry.FONT_ID, it returns TwitchChatBridgeClient.images()
 * and the original body is skipped; any other description runs unchanged.
 */
package com.raldanix.twitchchat.mixin;

import com.raldanix.twitchchat.TwitchChatBridgeClient;
import com.raldanix.twitchchat.render.ImageGlyphRegistry;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11603;
import net.minecraft.class_11719;
import net.minecraft.class_327;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_327.class)
public abstract class FontMixin {
	/**
	 * cancellable = true is required here, because setReturnValue on a non-cancellable callback
	 * throws instead of returning early.
	 */
	@Inject(method = "method_72732", at = @At("HEAD"), cancellable = true)
	private void twitchChatBridge$remoteImageGlyphs(class_11719 description, CallbackInfoReturnable<class_11603> cir) {
		if (description instanceof class_11719.class_11721 resource
			&& resource.comp_4590().equals(ImageGlyphRegistry.FONT_ID)) {
			cir.setReturnValue(TwitchChatBridgeClient.images());
		}
	}
}
