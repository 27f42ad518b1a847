/*
 * Tests TelegramMessageParser: how private and group titles become the spoken prefix, how text is
 * shortened and cleaned, and which notifications are skipped.
 */
package com.obnodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TelegramMessageParserTest extends Host {

    static final String PRIVATE = "0|org.telegram.messenger|7|chat|10001";
    /**
     * The two keys differ only in the id field, 7 for the private chat and -100123 for the group.
     */
    static final String GROUP = "0|org.telegram.messenger|-100123|chat|10001";

    TelegramMessageParser parse(String key, String title, String text) {
        return new TelegramMessageParser(title, text, key, app);
    }

    @Test
    public void privateAndGroupTitles() {
        assertEquals("Message from Ann: hi", parse(PRIVATE, "Ann", "hi").textToSpeak);
        assertFalse(parse(PRIVATE, "Ann", "hey").isGroupMessage());
        assertTrue(parse(GROUP, "Team: Bob", "hey").isGroupMessage());
        assertEquals("Bob in Team: hi", parse(GROUP, "Team: Bob", "hi").textToSpeak);
        // The "Bob @ Team" title form gives the same result as "Team: Bob".
        assertEquals("Bob in Team: hi", parse(GROUP, "Bob @ Team", "hi").textToSpeak);
        // A sender that is a phone number is spoken as "unknown contact".
        assertEquals("unknown contact in Team: hi", parse(GROUP, "Team: +55 11 98765-4321", "hi").textToSpeak);
        // A group title with no sender speaks just the group name as the prefix.
        assertEquals("Team: hi", parse(GROUP, "Team", "hi").textToSpeak);
    }

    @Test
    public void textRules() {
        assertEquals("Message from Cy: website", parse(PRIVATE, "Cy", "see http://x.example").textToSpeak);
        // A 200-character text is cut to its first 150 characters.
        assertEquals("Message from Cy: " + "a".repeat(150), parse(PRIVATE, "Cy", "a".repeat(200)).textToSpeak);
        // Two identical emoji in a row collapse to one, while the private-use character below is
        // kept.
        assertEquals("Message from Cy: ok \uD83D\uDE00!", parse(PRIVATE, "Cy", "ok \uD83D\uDE00\uD83D\uDE00!").textToSpeak);
        assertEquals("Message from Cy: ok \uE000", parse(PRIVATE, "Cy", "ok \uE000").textToSpeak);
    }

    @Test
    public void ignoredKeyAndRepeats() {
        // A key with id 1 is ignored whatever its text.
        assertTrue(parse("0|org.telegram.messenger|1|chat|10001", "Dan", "summary").shouldIgnore());
        assertFalse(parse(PRIVATE, "Dan", "first").shouldIgnore());
        assertTrue(parse(PRIVATE, "Dan", "first").shouldIgnore());
        assertFalse(parse(PRIVATE, "Dan", "second").shouldIgnore());
    }
}
