/*
 * Tests SMSMessageParser on title and text cleanup and on which notifications are skipped: count
 * summaries, in English or Portuguese, and an identical repeat of the previous message.
 */
package com.obnodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SMSMessageParserTest extends Host {

    SMSMessageParser parse(String title, String text) {
        return new SMSMessageParser(title, text, "0|com.example.sms|3|sms|10001", app);
    }

    @Test
    public void titleAndTextRules() {
        assertEquals("Message from Ann: hi", parse(" Ann ", "hi").textToSpeak);
        assertFalse(parse("Bob (3)", "hi").textToSpeak.contains("(3)"));
        assertEquals("Message from Cy: website", parse("Cy", "http://x.example").textToSpeak);
    }

    @Test
    public void countSummariesAndRepeatsAreSkipped() {
        assertTrue(parse("3 new messages", "Ann, Bob").shouldIgnore());
        assertTrue(parse("2 novas mensagens", "Ann, Bob").shouldIgnore());
        assertFalse(parse("Dan", "first").shouldIgnore());
        // The same title and text a second time is ignored, so the parser remembers the previous
        // message across instances.
        assertTrue(parse("Dan", "first").shouldIgnore());
        assertFalse(parse("Dan", "second").shouldIgnore());
    }
}
