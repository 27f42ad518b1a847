/*
 * Tests WhatsAppMessageParser on four things: how titles become a spoken prefix, how a message is
 * taken as a group one, the text rules, and which notifications are skipped. It also checks how
 * Utils.findLastWhatsappAudioFile picks the newest voice note through the VoiceNotesFolder
 * provider. Keys carry the conversation id in the fourth field, a personal address for PRIVATE and
 * a "@g.us" id for GROUP.
 */
package com.obnodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class WhatsAppMessageParserTest extends Host {

    static final String PRIVATE = "0|com.whatsapp|1|ann@s.whatsapp.net|10001";
    static final String GROUP = "0|com.whatsapp|1|1203-99@g.us|10001";

    WhatsAppMessageParser parse(String key, String title, String text) {
        return new WhatsAppMessageParser(title, text, key, app);
    }

    @Test
    public void privateAndGroupTitles() {
        assertEquals("Message from Ann: hi", parse(PRIVATE, "Ann", "hi").textToSpeak);
        // A message count in brackets after the name is dropped.
        assertEquals("Message from Ann: hi", parse(PRIVATE, "Ann (2 messages)", "hi").textToSpeak);
        // A phone number, even wrapped in direction marks, is spoken as "unknown contact".
        assertEquals("Message from unknown contact: hi", parse(PRIVATE, "\u202A+55 11 98765-4321\u202C", "hi").textToSpeak);
        assertEquals("Bob in Team: hi", parse(GROUP, "Team (3 messages): Bob", "hi").textToSpeak);
        assertEquals("Bob in Team: hi", parse(GROUP, "Bob @ Team", "hi").textToSpeak);
        // An "@" with no spaces around it is part of the name, not the "Bob @ Team" form.
        assertEquals("bob@home in Team: hi", parse(GROUP, "Team: bob@home", "hi").textToSpeak);
        assertEquals("unknown contact in Team: hi", parse(GROUP, "Team: +55 11 98765-4321", "hi").textToSpeak);
        assertEquals("Team: hi", parse(GROUP, "Team", "hi").textToSpeak);
    }

    @Test
    public void groupsAreToldByKeyOrTitle() {
        assertTrue(parse(GROUP, "Team", "a").isGroupMessage());
        // A "Group: Sender" title makes it a group message even under a private key.
        assertTrue(parse(PRIVATE, "Team: Bob", "a").isGroupMessage());
        assertFalse(parse(PRIVATE, "Ann", "a").isGroupMessage());
    }

    @Test
    public void textRules() {
        assertEquals("Message from Cy: website", parse(PRIVATE, "Cy", "look https://x.example").textToSpeak);
        // 450 characters are cut to 400.
        assertEquals("Message from Cy: " + "a".repeat(400), parse(PRIVATE, "Cy", "a".repeat(450)).textToSpeak);
        // Three identical emoji in a row become one.
        assertEquals("Message from Cy: ok \uD83D\uDE00!", parse(PRIVATE, "Cy", "ok \uD83D\uDE00\uD83D\uDE00\uD83D\uDE00!").textToSpeak);
        assertEquals("Message from Cy: ok \uE000", parse(PRIVATE, "Cy", "ok \uE000").textToSpeak);
        // A voice-message body leaves the spoken text empty after the prefix.
        assertEquals("Message from Cy: ", parse(PRIVATE, "Cy", "\uD83C\uDFA4 Voice message (0:07)").textToSpeak);
    }

    @Test
    public void ignoredNotificationsAndRepeats() {
        assertTrue(parse(PRIVATE, "WhatsApp", "3 new messages").shouldIgnore());
        // A key whose conversation field is "null" is ignored.
        assertTrue(parse("0|com.whatsapp|1|null|10001", "Dan", "x").shouldIgnore());
        assertFalse(parse(PRIVATE, "Dan", "first").shouldIgnore());
        assertTrue(parse(PRIVATE, "Dan", "first").shouldIgnore());
        assertFalse(parse(PRIVATE, "Dan", "second").shouldIgnore());
        // "first" is read again once "second" came in between, so only an immediate repeat is
        // skipped.
        assertFalse(parse(PRIVATE, "Dan", "first").shouldIgnore());
    }

    @Test
    public void newestVoiceNoteIsChosen() throws Exception {
        File notes = VoiceNotesFolder.install();
        // With no tree URI saved there is nothing to search, so null.
        assertNull(Utils.findLastWhatsappAudioFile(app));
        SharedPreferencesHandler.saveWhatsappUri(app, VoiceNotesFolder.treeUri());
        VoiceNotesFolder.add(notes, "202349/PTT-20231209-WA0099.opus");
        // A newer note in Sent is passed over.
        VoiceNotesFolder.add(notes, "Sent/PTT-20231212-WA0001.opus");
        VoiceNotesFolder.add(notes, "202350/PTT-20231210-WA0007.opus");
        VoiceNotesFolder.add(notes, "202350/PTT-20231211-WA0001.opus");
        VoiceNotesFolder.add(notes, "202350/PTT-20231211-WA0003.opus");
        // WA0003 wins over WA0002 even though WA0002 was added later, so the choice goes by date
        // and then number in the name, not by creation order; notes.txt is not a candidate.
        VoiceNotesFolder.add(notes, "202350/PTT-20231211-WA0002.opus");
        VoiceNotesFolder.add(notes, "202350/notes.txt");

        // In the document URI the slashes of the document id are encoded as %2F.
        assertTrue(Utils.findLastWhatsappAudioFile(app).toString().endsWith("%2F202350%2FPTT-20231211-WA0003.opus"));
    }
}
