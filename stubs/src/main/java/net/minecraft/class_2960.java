// Stand-in for Minecraft's Identifier (yarn name), intermediary net.minecraft.class_2960.
package net.minecraft;

public record class_2960(String namespace, String path) {
    public class_2960 {
        // Throws IllegalArgumentException here; Minecraft throws its own
        // InvalidIdentifierException.
        if (!valid(namespace, path)) throw new IllegalArgumentException("Invalid identifier: " + namespace + ":" + path);
    }

    public static class_2960 method_60655(String namespace, String path) {
        return new class_2960(namespace, path);
    }

    public static class_2960 method_60656(String path) {
        return new class_2960("minecraft", path);
    }

    public static class_2960 method_12829(String id) {
        int colon = id.indexOf(':');
        String namespace = colon > 0 ? id.substring(0, colon) : "minecraft";
        String path = id.substring(colon + 1);
        return valid(namespace, path) ? new class_2960(namespace, path) : null;
    }

    private static boolean valid(String namespace, String path) {
        return namespace.matches("[a-z0-9_.-]*") && path.matches("[a-z0-9_.\\-/]*");
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
