/*
 * Marks or removes bridged Twitch messages in the shadowed field_2061 list of class_338. An entry
 * belongs to the bridge when its comp_894 tag text starts with "TCB:", and the rest of that text
 * is the message id matched against the given set. Matching entries are either dropped or rebuilt
 * with a " [removed by Twitch]" suffix, and method_1817 runs once afterwards, only if at least one
 * entry changed.
 */
package com.raldanix.twitchchat.mixin;

import com.raldanix.twitchchat.chat.TwitchChatHistory;
import com.raldanix.twitchchat.config.TwitchChatConfig;

import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_303;
import net.minecraft.class_338;
import net.minecraft.class_7591;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Environment(EnvType.CLIENT)
@Mixin(class_338.class)
public abstract class ChatComponentMixin implements TwitchChatHistory {
	@Shadow
	@Final
	private List<class_303> field_2061;

	@Shadow
	public abstract void method_1817();

	@Override
	public void twitchChatBridge$moderate(Set<String> messageIds, TwitchChatConfig.ModerationMode mode) {
		// A null or empty id set, or LEAVE_ALONE, returns before the list is read and without
		// calling method_1817.
		if (messageIds == null || messageIds.isEmpty() || mode == TwitchChatConfig.ModerationMode.LEAVE_ALONE) {
			return;
		}
		boolean changed = false;
		// Walking from the end keeps removal safe: removing index 3 shifts only later entries
		// down, and those have already been visited.
		for (int index = field_2061.size() - 1; index >= 0; index--) {
			class_303 message = field_2061.get(index);
			String id = twitchMessageId(message.comp_894());
			if (id == null || !messageIds.contains(id)) {
				continue;
			}
			if (mode == TwitchChatConfig.ModerationMode.REMOVE) {
				field_2061.remove(index);
			} else {
				// Already marked as removed, leave it as it is
				if (message.comp_893().getString().contains("[removed by Twitch]")) {
					continue;
				}
				class_2561 crossed = class_2561.method_43473()
					.method_27695(class_124.field_1063, class_124.field_1055)
					.method_10852(message.comp_893().method_27661())
					.method_10852(class_2561.method_43470(" [removed by Twitch]").method_27692(class_124.field_1063));
				// The rebuilt entry keeps comp_892, comp_915 and the original tag, so a later call
				// still finds its id and the check above stops it being wrapped twice.
				field_2061.set(index, new class_303(message.comp_892(), crossed, message.comp_915(), message.comp_894()));
			}
			changed = true;
		}
		if (changed) {
			method_1817();
		}
	}

	/**
	 * "TCB:abc123" gives "abc123"; a null tag, null text or any other prefix gives null, and the
	 * entry is skipped.
	 */
	private static String twitchMessageId(class_7591 tag) {
		return tag != null && tag.comp_902() != null && tag.comp_902().startsWith("TCB:") ? tag.comp_902().substring(4) : null;
	}
}
