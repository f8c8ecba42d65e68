/*
 * Checks containsWholeName. A name matches regardless of case only when no letter, digit or
 * underscore, accented letters included, touches it on either side; a blank name or a null message
 * never matches.
 */
package com.raldanix.twitchchat.chat;

import static com.raldanix.twitchchat.chat.NameMentionMatcher.containsWholeName;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class NameMentionMatcherTest {
    @Test
    void matchesWholeNamesIgnoringCase() {
        // The last message passes only because of its final "steve?", since "steve_" and "steve2"
        // are joined to word characters.
        for (String message : List.of("steve", "Hi STEVE!", "@Steve, look", "(steve)", "steve_ or steve2 or steve?"))
            assertTrue(containsWholeName(message, "Steve"), message);
        for (String message : List.of("steven", "_steve", "mrsteve", "steve2", "éSteve", "ste ve", "", "stev"))
            assertFalse(containsWholeName(message, "Steve"), message);
        assertTrue(containsWholeName("thanks Big Chief!", "big chief"));
        assertFalse(containsWholeName("steve", " "));
        assertFalse(containsWholeName(null, "steve"));
    }
}
