/*
 * Checks how FacebookMessageParser turns a notification key, title and text into spoken text,
 * group detection and the ignore decision. PRIVATE and GROUP differ only in the tag field of the
 * key, which is what sets the two cases apart.
 */
package com.obnodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FacebookMessageParserTest extends Host {

    /**
     * Keys follow the StatusBarNotification key layout, with the tag as the fourth field.
     */
    static final String PRIVATE = "0|com.facebook.orca|3|ONE_TO_ONE:4|10001";
    static final String GROUP = "0|com.facebook.orca|3|GROUP:42|10001";

    FacebookMessageParser parse(String key, String title, String text) {
        return new FacebookMessageParser(title, text, key, app);
    }

    @Test
    public void privateAndGroupMessages() {
        // In a private chat the text is read whole, colons included.
        assertEquals("Message from Ann: hi: there", parse(PRIVATE, "Ann", "hi: there").textToSpeak);
        assertTrue(parse(GROUP, "Climbing", "Bob: hey").isGroupMessage());
        assertFalse(parse(PRIVATE, "Ann", "hey").isGroupMessage());
        // In a group, text with a "name: " prefix is read as "sender in group: rest"; without one
        // it is read as "group: text".
        assertEquals("Bob in Climbing: at nine", parse(GROUP, "Climbing", "Bob: at nine").textToSpeak);
        assertEquals("Climbing: Photo", parse(GROUP, "Climbing", "Photo").textToSpeak);
        // A text that is only a link is read as the word "website"; a link inside longer text is
        // read as written.
        assertEquals("Message from Cy: website", parse(PRIVATE, "Cy", "https://x.example").textToSpeak);
        assertEquals("Message from Cy: see https://x.example", parse(PRIVATE, "Cy", "see https://x.example").textToSpeak);
    }

    @Test
    public void ignoredKeyAndRepeats() {
        // A key whose tag is null is always ignored.
        assertTrue(parse("0|com.facebook.orca|3|null|10001", "Dan", "x").shouldIgnore());
        assertFalse(parse(PRIVATE, "Dan", "first").shouldIgnore());
        // The repeat check keeps state across parser instances: the same private text a second
        // time is ignored, while new text is read again.
        assertTrue(parse(PRIVATE, "Dan", "first").shouldIgnore());
        assertFalse(parse(PRIVATE, "Dan", "second").shouldIgnore());
    }
}
