/*
 * Unit tests under Robolectric for the item classes, with no screens or server involved. They
 * cover password encryption, including text that was never encrypted, JSON round trips of chat
 * messages, contacts and safe zones, and the alarm's seven-character day mask with its day names.
 * Each test builds its objects directly and reads them back through getters or a second JSON form.
 */
package com.weldalia.mykijunior.items;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules the item classes keep for their callers: password encryption, the JSON forms of chat
 * messages and contacts, and the Monday-first alarm day mask.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemsRulesTest {

    @Test
    public void passwordRoundTrip() {
        // Each sample must change when encrypted and come back unchanged, covering Cyrillic,
        // accented letters, symbols and a space.
        CHandler c = CHandler.getInstance();
        for (String p : new String[]{"secret1", "Пароль-42", "pä$$ wörd"}) {
            String encrypted = c.encrypt(p);
            assertNotEquals(p, encrypted);
            assertEquals(p, c.decrypt(encrypted));
        }
        // Made by an earlier run: the key is the same in every process.
        assertEquals("Пароль-42", c.decrypt("vIHiUUn1J3oxIWJGuD6TPeUksf8MKiaPaNUWCKlf5a6ADKlYjPAbcm5SMA=="));
    }

    @Test
    public void plainPasswordIsSeenAsUnencrypted() {
        // Input that was never encrypted, including a 44-character one, must come back either
        // empty or as it was, never as other text.
        for (String plain : new String[]{"plainPass", "", "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGH"}) {
            String decrypted = CHandler.getInstance().decrypt(plain);
            assertTrue(decrypted.isEmpty() || decrypted.equals(plain));
        }
    }

    @Test
    public void chatMessageJsonRoundTrip() throws Exception {
        ChatMessage msg = new ChatMessage();
        msg.setMsgID("1700000000");
        msg.setMsgFrom("parent@example.com");
        msg.setMsgTo("watch1");
        msg.setMsgType("text");
        msg.setMsgText("Привет");
        msg.setMsgDirection("outgoing");
        msg.setMsgDlr("sending");
        // Rebuilds a message from its own toJSON output; the copy must be equal, keep the Cyrillic
        // text and not be flagged invalid.
        ChatMessage copy = new ChatMessage(msg.toJSON());
        assertEquals(msg, copy);
        assertEquals("Привет", copy.getMsgText());
        assertFalse(copy.invalid);

        // A history record uses other keys: xid becomes the sender, type and content sit under
        // data, and dlr and direction map to the delivery state and direction.
        ChatMessage history = new ChatMessage(new JSONObject("{\"msgid\":\"1700000001\",\"xid\":\"watch1\","
                + "\"wid\":\"parent@example.com\",\"data\":{\"type\":\"emoji\",\"content\":\"3\"},"
                + "\"dlr\":\"seen\",\"direction\":\"incoming\"}"));
        assertEquals("watch1", history.getMsgFrom());
        assertEquals("emoji", history.getMsgType());
        assertEquals("3", history.getMsgText());
        assertEquals("incoming", history.getMsgDirection());
        assertEquals("seen", history.getMsgDlr());

        // A record holding only a msgid of letters is built without throwing but is flagged
        // invalid.
        assertTrue(new ChatMessage(new JSONObject("{\"msgid\":\"abc\"}")).invalid);
    }

    @Test
    public void contactJsonRoundTrip() throws Exception {
        ContactItem contact = new ContactItem()
                .setContactID("1700000000")
                .setIndex(3)
                .setName("Бабушка")
                .setMsisdn("+3861234567")
                .setUsername("gran@example.com")
                .setGroup("Family")
                .setFavourite(2)
                .setImageUrl("http://127.0.0.1:8765/img/gran.jpg")
                .setImageTime(1700000123L);
        // toJSON nests the picture under an image object whose url key carries the address.
        JSONObject json = contact.toJSON();
        assertEquals("http://127.0.0.1:8765/img/gran.jpg", json.getJSONObject("image").getString("url"));
        // The id is passed apart from the JSON; the copy is compared through toString.
        ContactItem copy = new ContactItem("1700000000", json);
        assertEquals(contact.toString(), copy.toString());
        // A null JSON object still builds a contact, with an empty name rather than null.
        assertEquals("", new ContactItem("x", null).getName());
    }

    @Test
    public void safeZoneKeepsItsPositionInEveryHemisphere() throws Exception {
        SafeZone zone = new SafeZone();
        zone.setLat(-33.8568);
        zone.setLon(-58.3816);
        zone.setRadius(150);
        // A point with both coordinates negative goes through the string form and must come back
        // exactly, with a delta of 0, along with the radius.
        SafeZone copy = new SafeZone(new JSONObject(zone.toString()));
        assertEquals(-33.8568, copy.getLat(), 0);
        assertEquals(-58.3816, copy.getLon(), 0);
        assertEquals(150, copy.getRadius());
    }

    @Test
    public void alarmDayMaskIsMondayFirst() throws Exception {
        // dow is a seven-character mask starting at Monday: 1000001 sets index 0, Monday, and
        // index 6, Sunday, so the day string reads Mon, Sun.
        AlarmItem alarm = new AlarmItem(new JSONObject(
                "{\"id\":1700000000,\"time\":\"07:05\",\"dow\":\"1000001\",\"enabled\":true,\"snooze\":5}"));
        assertTrue(alarm.isEnabledForDay(0));
        assertFalse(alarm.isEnabledForDay(1));
        assertTrue(alarm.isEnabledForDay(6));
        assertEquals("07:05", alarm.getTime());
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals("Mon, Sun", alarm.getDayString(ctx));

        // 0000100 sets only index 4, Friday; toJSON writes the mask back as dow next to the
        // unchanged snooze of 5.
        alarm.setDays("0000100");
        JSONObject json = alarm.toJSON();
        assertEquals("0000100", json.getString("dow"));
        assertEquals(5, json.getInt("snooze"));
        assertEquals("Fri", alarm.getDayString(ctx));
    }
}
