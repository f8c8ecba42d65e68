/*
 * Decides whether a message mentions a name as a whole word, without regex: both strings are
 * lowercased with the root locale, and each occurrence found by indexOf counts only if no letter,
 * digit or underscore touches it on either side.
 */
package com.raldanix.twitchchat.chat;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Case-insensitive whole-name matching without using a regex.
 */
@Environment(EnvType.CLIENT)
public final class NameMentionMatcher {
    private NameMentionMatcher() {
    }

    public static boolean containsWholeName(String message, String name) {
        if (message == null || name == null || name.isBlank()) return false;
        String lowerMessage = message.toLowerCase(Locale.ROOT);
        String lowerName = name.toLowerCase(Locale.ROOT);
        // The loop's index++ restarts the search one past each rejected hit, e.g. "bob" in "bobby
        // bob" fails at 0 (next char 'b') and is then found at 6 with a space before it and the
        // message end after it.
        for (int index = 0; index <= lowerMessage.length() - lowerName.length(); index++) {
            index = lowerMessage.indexOf(lowerName, index);
            if (index < 0) return false;
            int end = index + lowerName.length();
            boolean leftBoundary = index == 0 || !isNameCharacter(lowerMessage.charAt(index - 1));
            boolean rightBoundary = end == lowerMessage.length() || !isNameCharacter(lowerMessage.charAt(end));
            if (leftBoundary && rightBoundary) return true;
        }
        return false;
    }

    private static boolean isNameCharacter(char character) {
        return Character.isLetterOrDigit(character) || character == '_';
    }
}
