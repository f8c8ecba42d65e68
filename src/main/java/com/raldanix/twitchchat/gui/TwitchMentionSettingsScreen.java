/*
 * Edits mention alert settings with two text fields, for aliases and the sound ID, and buttons
 * that flip or step the alert flag, volume, pitch and cooldown. Every button calls saveFields,
 * which also copies both text fields into the config and saves, so typed text is stored whenever
 * any button is used and again on close. The test button saves first and then asks the client
 * service to play the mention sound.
 */
package com.raldanix.twitchchat.gui;

import com.raldanix.twitchchat.TwitchChatBridgeClient;
import com.raldanix.twitchchat.config.ConfigManager;
import com.raldanix.twitchchat.config.TwitchChatConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
final class TwitchMentionSettingsScreen extends class_437 {
    /**
     * The sounds that the Cycle sound button steps through, in this order.
     */
    private static final String[] SOUNDS = {
            "minecraft:block.note_block.pling", "minecraft:entity.experience_orb.pickup",
            "minecraft:block.amethyst_block.chime", "minecraft:ui.button.click"
    };
    private final class_437 parent;
    private class_342 aliases;
    private class_342 sound;

    TwitchMentionSettingsScreen(class_437 parent) {
        super(class_2561.method_43470("Twitch Mention Alerts"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        TwitchChatConfig config = ConfigManager.get();
        int panelWidth = Math.min(420, this.field_22789 - 20);
        int left = (this.field_22789 - panelWidth) / 2;
        int gap = 4;
        int half = (panelWidth - gap) / 2;
        aliases = new class_342(this.field_22793, left, 42, panelWidth, 20, class_2561.method_43470("Aliases"));
        aliases.method_1880(300);
        aliases.method_1852(config.mentionAliases);
        aliases.method_47404(class_2561.method_43470("Aliases separated by commas"));
        method_37063(aliases);
        sound = new class_342(this.field_22793, left, 78, panelWidth, 20, class_2561.method_43470("Sound ID"));
        sound.method_1880(128);
        sound.method_1852(config.mentionSoundId);
        method_37063(sound);

        int y = 104;
        // Flips the flag, relabels from the config, then saves together with the text fields.
        method_37063(class_4185.method_46430(alertLabel(), button -> {
                    config.nameMentionAlerts = !config.nameMentionAlerts;
                    button.method_25355(alertLabel());
                    saveFields();
                })
                .method_46434(left, y, half, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Cycle sound"), button -> cycleSound())
                .method_46434(left + half + gap, y, half, 20).method_46431());
        y += 24;
        method_37063(class_4185.method_46430(volumeLabel(), button -> {
                    // Steps by 0.25 and wraps to 0.25 once the value is at or above 1.5, so 1.25
                    // becomes 1.5 and 1.5 becomes 0.25. A value off this grid, such as 0.1,
                    // becomes 0.35.
                    config.mentionSoundVolume = config.mentionSoundVolume >= 1.5f
                            ? 0.25f : config.mentionSoundVolume + 0.25f;
                    button.method_25355(volumeLabel());
                    saveFields();
                })
                .method_46434(left, y, half, 20).method_46431());
        method_37063(class_4185.method_46430(pitchLabel(), button -> {
                    // Steps pitch the same way between 0.5 and 2.0: 1.75 becomes 2.0, which then
                    // wraps to 0.5.
                    config.mentionSoundPitch = config.mentionSoundPitch >= 2.0f
                            ? 0.5f : config.mentionSoundPitch + 0.25f;
                    button.method_25355(pitchLabel());
                    saveFields();
                })
                .method_46434(left + half + gap, y, half, 20).method_46431());
        y += 24;
        method_37063(class_4185.method_46430(cooldownLabel(), button -> {
                    // Moves to the entry after the first one that is at or above the current
                    // value. So 3 gives 5, 30 wraps to 0, and 7 gives 30 because 10 is the first
                    // entry at or above 7. A value above 30 matches nothing and falls back to 0.
                    int[] values = {0, 1, 3, 5, 10, 30};
                    int next = values[0];
                    for (int i = 0; i < values.length; i++) {
                        if (config.mentionCooldownSeconds <= values[i]) {
                            next = values[(i + 1) % values.length];
                            break;
                        }
                    }
                    config.mentionCooldownSeconds = next;
                    button.method_25355(cooldownLabel());
                    saveFields();
                })
                .method_46434(left, y, half, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Test alert"), button -> {
                    // Saving first stores the sound ID being typed before the sound is requested.
                    saveFields();
                    TwitchChatBridgeClient.service().playMentionSound();
                })
                .method_46434(left + half + gap, y, half, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> method_25419())
                .method_46434(left, field_22790 - 28, panelWidth, 20).method_46431());
    }

    private void cycleSound() {
        // The whole list is scanned, so the last match wins. An ID that is not in the list, or an
        // empty field, moves to the first entry, and the last entry wraps back to the first.
        String current = sound.method_1882().trim();
        int next = 0;
        for (int i = 0; i < SOUNDS.length; i++) {
            if (SOUNDS[i].equals(current)) next = (i + 1) % SOUNDS.length;
        }
        sound.method_1852(SOUNDS[next]);
        saveFields();
    }

    private class_2561 alertLabel() {
        boolean on = ConfigManager.get().nameMentionAlerts;
        return class_2561.method_43470("Alerts: ").method_10852(class_2561.method_43470(on ? "ON" : "OFF")
                .method_27692(on ? class_124.field_1060 : class_124.field_1061));
    }

    private class_2561 volumeLabel() {
        // Shows two decimals, so 1.5 is shown as 1.50.
        return class_2561.method_43470(String.format("Volume: %.2f", ConfigManager.get().mentionSoundVolume));
    }

    private class_2561 pitchLabel() {
        return class_2561.method_43470(String.format("Pitch: %.2f", ConfigManager.get().mentionSoundPitch));
    }

    private class_2561 cooldownLabel() {
        return class_2561.method_43470("Cooldown: " + ConfigManager.get().mentionCooldownSeconds + "s");
    }

    private void saveFields() {
        // Aliases are stored as raw text, not split into a list as the filter screen does. The
        // sound ID is stored untrimmed, although cycleSound trims it when matching.
        ConfigManager.get().mentionAliases = aliases.method_1882();
        ConfigManager.get().mentionSoundId = sound.method_1882();
        ConfigManager.save();
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        super.method_25394(graphics, mouseX, mouseY, delta);
        graphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 14, 0xFFFFFFFF);
        // Captions are drawn 11 pixels above each field.
        graphics.method_51433(this.field_22793, "Names/aliases (message body only)", aliases.method_46426(), 31, 0xFFAAAAAA, false);
        graphics.method_51433(this.field_22793, "Minecraft sound ID", sound.method_46426(), 67, 0xFFAAAAAA, false);
    }

    @Override
    public void method_25419() {
        saveFields();
        this.field_22787.method_1507(parent);
    }
}
