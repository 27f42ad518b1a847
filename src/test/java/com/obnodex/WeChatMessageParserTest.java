/*
 * Tests WeChatMessageParser, whose title is always "WeChat", so the sender and text come from the
 * "Name: text" body; links become "website" and an identical repeat is skipped.
 */
package com.obnodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WeChatMessageParserTest extends Host {

    WeChatMessageParser parse(String text) {
        return new WeChatMessageParser("WeChat", text, "0|com.tencent.mm|3|msg|10001", app);
    }

    @Test
    public void senderAndTextComeFromTheBody() {
        assertEquals("Message from Ann: hi there", parse("Ann: hi there").textToSpeak);
        // A "[3] " count prefix is dropped; the pattern allows one or more spaces before Bob.
        assertTrue(parse("[3] Bob: hi").textToSpeak.matches("Message from +Bob: hi"));
        assertEquals("Message from Cy: website", parse("Cy: https://x.example").textToSpeak);
    }

    @Test
    public void repeatsAreSkipped() {
        assertFalse(parse("Dan: first").shouldIgnore());
        assertTrue(parse("Dan: first").shouldIgnore());
        assertFalse(parse("Dan: second").shouldIgnore());
    }
}
