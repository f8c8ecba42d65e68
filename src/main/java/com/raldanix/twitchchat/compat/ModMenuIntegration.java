/*
 * Registers the Twitch chat configuration screen with Mod Menu; the constructor reference serves
 * as the factory, receiving the parent screen Mod Menu passes when opening it.
 */
package com.raldanix.twitchchat.compat;

import com.raldanix.twitchchat.gui.TwitchChatConfigScreen;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class ModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return TwitchChatConfigScreen::new;
    }
}
