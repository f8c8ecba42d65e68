// Stand-in for Minecraft's Registries (yarn name), intermediary net.minecraft.class_7923.
package net.minecraft;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Registries stub holding only four sound events, looked up by id.
 */
public final class class_7923 {
    private static final Map<class_2960, class_3414> SOUNDS = Stream.of("block.note_block.pling",
                    "entity.experience_orb.pickup", "block.amethyst_block.chime", "ui.button.click")
            .map(path -> new class_3414(class_2960.method_60656(path)))
            .collect(Collectors.toMap(class_3414::id, Function.identity()));
    public static final class_2378<class_3414> field_41172 = SOUNDS::get;
}
