/*
 * Robolectric tests that drive the app's SMS remote control end to end by building raw 3GPP
 * SMS-DELIVER PDUs and broadcasting them as SMS_RECEIVED intents. The app's reply is read back
 * from ShadowSmsManager, and started or stopped services from the shadow application. setUp stores
 * the control flag, code and allowed sender that every accepted command here depends on. The sms
 * helper clears the last sent message before each delivery, so a null result means this message
 * got no reply. A last test checks InputValidator's rules directly.
 */
package com.selrania.gpstrackergtsfree.sms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.selrania.gpstrackergtsfree.R;
import com.selrania.gpstrackergtsfree.database.LocationDatabase;
import com.selrania.gpstrackergtsfree.location.GPSStartService;
import com.selrania.gpstrackergtsfree.utilities.DateFormatter;
import com.selrania.gpstrackergtsfree.utilities.InputValidator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

/** SMS commands, each delivered as a GSM deliver PDU through the manifest's receiver. */
@RunWith(RobolectricTestRunner.class)
public class SmsCommandsTest {
    private static final String FROM = "5551234";
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Enables SMS control, sets the code that the third comma field of each command must
        // match, and sets the allowed sender; all of these are in place before any broadcast.
        prefs.edit().putBoolean("EnableSMSControl", true).putString("SMSCode", "4321")
                .putString("SMSFrom", FROM).commit();
    }

    /** SMS-DELIVER PDU: no SMSC, unknown-type address, PID 0, DCS 0 (GSM 7-bit; ASCII subset). */
    static byte[] pdu(String from, String text) {
        // ud is the packed user-data size in octets; for the 28-character START command, ud = (196
        // + 7) / 8 = 25, and with the 7-digit sender the array is 4 + 4 + 2 + 7 + 1 + 25 = 43
        // bytes.
        int n = from.length(), ud = (text.length() * 7 + 7) / 8, p = 0;
        byte[] b = new byte[4 + (n + 1) / 2 + 2 + 7 + 1 + ud];
        // The address length counts digits, not octets, so "5551234" gives 7 here while its digits
        // take 4 octets.
        b[p++] = 0; b[p++] = 0x04; b[p++] = (byte) n; b[p++] = (byte) 0x81;
        // Digits are written as swapped semi-octets, and an odd count pads the last high nibble
        // with 0xF, so "5551234" becomes 0x55 0x15 0x32 0xF4; only digit characters encode
        // correctly.
        for (int i = 0; i < n; i += 2) {
            int hi = i + 1 < n ? from.charAt(i + 1) - '0' : 0xF;
            b[p++] = (byte) (hi << 4 | (from.charAt(i) - '0'));
        }
        b[p++] = 0; b[p++] = 0;
        for (int v : new int[] {0x42, 0x50, 0x60, 0x21, 0x43, 0x65, 0x00}) b[p++] = (byte) v; // 24-05-06 12:34:56
        // For 7-bit data the user-data length counts septets (characters), not the ud octets.
        b[p++] = (byte) text.length();
        for (int i = 0; i < text.length(); i++) {
            // Character i starts at bit 7*i; its low bits go into byte bit/8 shifted by bit%8, and
            // the cast drops whatever overflows.
            int bit = i * 7, s = text.charAt(i) & 0x7F;
            b[p + bit / 8] |= (byte) (s << (bit % 8));
            // A septet starting at bit offset 0 or 1 fits in one byte, while from offset 2 upwards
            // its top bits spill into the next byte; for i = 1 (bit 7) only the lowest bit lands
            // in byte 0 and the other six land in byte 1.
            if (bit % 8 > 1) b[p + bit / 8 + 1] |= (byte) (s >> (8 - bit % 8));
        }
        return b;
    }

    /** Delivers the text and returns the reply sent (null if none). */
    private String sms(String from, String text) {
        byte[] pdu = pdu(from, text);
        // Parsing with the platform first shows that the builder produced the intended body and
        // sender, so a failure here points at pdu() rather than at the app.
        SmsMessage parsed = SmsMessage.createFromPdu(pdu, "3gpp");
        assertEquals(text, parsed.getMessageBody());
        assertEquals(from, parsed.getOriginatingAddress());
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // Without this reset, a reply left over from an earlier call would be returned as this
        // message's answer.
        sms.clearLastSentTextMessageParams();
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new byte[][] {pdu}).putExtra("format", "3gpp");
        app.sendBroadcast(intent);
        // Runs the receiver and anything it posts to the main looper before the reply is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
        if (sent == null) return null;
        // The reply must go back to the number the command came from.
        assertEquals(from, sent.getDestinationAddress());
        return sent.getText();
    }

    private void assertService(Intent intent) {
        assertNotNull(intent);
        assertEquals(GPSStartService.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void startStartsServiceAndReplies() {
        assertTrue(sms(FROM, "GPSTRACKERGTS,START,4321,1,1").endsWith("GPSTrackerGTS started successfully"));
        assertService(shadowOf(app).getNextStartedService());
    }

    @Test
    public void stopStopsServiceAndReplies() {
        assertTrue(sms(FROM, "GPSTRACKERGTS,STOP,4321,1,1").endsWith("stopped successfully"));
        assertService(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void sendRepliesLatestLocationOrNone() {
        // With an empty database the reply is exactly this string, with no prefix.
        assertEquals(app.getString(R.string.no_location_found_please_try_later),
                sms(FROM, "GPSTRACKERGTS,SEND,4321,1,1"));
        // Stored below as the epoch-millisecond field, then formatted with DateFormatter to build
        // the expected date suffix.
        long time = 1700000000000L;
        LocationDatabase db = new LocationDatabase(app);
        db.open();
        db.insertLocation("59.3293", "18.0686", "5.0", "20.0", "0.0", "0.0", "", "GPS", String.valueOf(time),
                "2023-11-14", "22:13:20", "No", "", "No", "", "No", "", "50", "7", "Still", "80");
        db.close();
        String reply = sms(FROM, "GPSTRACKERGTS,SEND,4321,1,1");
        assertTrue(reply, reply.contains("59.3293") && reply.contains("18.0686"));
        // Comparing against DateFormatter's own output, not a fixed string, keeps the check
        // independent of how that formatter renders the time.
        assertTrue(reply, reply.endsWith(app.getString(R.string.date_) + new DateFormatter().format(time)));
    }

    @Test
    public void confSavesSettingsStartsServiceAndReplies() {
        // After this command the preferences hold the host, port, path and device id, the SSL and
        // accept-all-certificates flags, and autostart, and the service has been started.
        String reply = sms(FROM, "GPSTRACKERGTS,CONF,4321,127.0.0.1,8080,/gprmc/Data,dev1,1,AS,1,1");
        assertTrue(reply, reply.endsWith("configured successfully"));
        assertEquals("127.0.0.1", prefs.getString("OpenGTSServer", null));
        assertEquals("8080", prefs.getString("OpenGTSServerPort", null));
        assertEquals("/gprmc/Data", prefs.getString("OpenGTSServerPath", null));
        assertEquals("dev1", prefs.getString("OpenGTSServerdeviceId", null));
        assertTrue(prefs.getBoolean("UseSSL", false) && prefs.getBoolean("UseSSLAllCert", false));
        assertTrue(prefs.getBoolean("AutostartService", false));
        assertService(shadowOf(app).getNextStartedService());
    }

    @Test
    public void invalidCommandsAreRefusedAndChangeNothing() {
        String conf = "GPSTRACKERGTS,CONF,4321,%s,%s,/gprmc/Data,dev1,1,%s,1,%s";
        String[][] cases = {
            {"GPSTRACKERGTS,START,4321,1,1,1", "Not valid command number of section is 5"},
            {"GPSTRACKERGTS,SEND,4321,1", "Not valid command number of section is 3"},
            {"GPSTRACKERGTS,STOP,4321,1,2", "Not a valid version"},
            {"GPSTRACKERGTS,START,4321,1,", "Not a valid version"},
            {String.format(conf, "127.0.0.1", "8080", "AS", "2"), "Not a valid version"},
            {String.format(conf, "bad!host", "8080", "AS", "1"), "Not a valid IP or DNS name"},
            {String.format(conf, "127.0.0.1", "65536", "AS", "1"), "Not a valid port"},
            {String.format(conf, "127.0.0.1", "8080", "XS", "1"), "Not a valid service command"},
        };
        // Each refused command must reply with exactly the prefix plus its reason; c[0] names the
        // failing case in the assertion message.
        for (String[] c : cases) assertEquals(c[0], "SMS from GPSTrackerGTS " + c[1], sms(FROM, c[0]));
        // A wrong sender, a wrong code or disabled control all give no reply at all, not an error
        // message.
        assertNull(sms("5559999", "GPSTRACKERGTS,START,4321,1,1"));
        assertNull(sms(FROM, "GPSTRACKERGTS,START,1111,1,1"));
        prefs.edit().putBoolean("EnableSMSControl", false).commit();
        assertNull(sms(FROM, "GPSTRACKERGTS,START,4321,1,1"));
        // No command in this test, valid or refused, may have started the service.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(prefs.getString("OpenGTSServer", null));
    }

    @Test
    public void inputValidatorRules() {
        InputValidator v = new InputValidator();
        assertTrue(v.isValidIp("127.0.0.1") && v.isValidIp("255.255.255.255") && v.isValidIp("0.0.0.0"));
        // Out-of-range octets, too few octets, a leading zero and null are all refused.
        assertFalse(v.isValidIp("256.0.0.1") || v.isValidIp("1.2.3") || v.isValidIp("01.2.3.4") || v.isValidIp(null));
        assertTrue(v.isValidHostname("localhost") && v.isValidHostname("gts.example-1.org"));
        // Underscores, a leading hyphen, an empty label, a dotted numeric address and null are
        // refused as hostnames.
        assertFalse(v.isValidHostname("bad_host") || v.isValidHostname("-a.org") || v.isValidHostname("a..b")
                || v.isValidHostname("127.0.0.1") || v.isValidHostname(null));
        // The port is trimmed before checking and must be in 1..65535.
        assertTrue(v.isValidPort("1") && v.isValidPort("65535") && v.isValidPort(" 8080 "));
        assertFalse(v.isValidPort("0") || v.isValidPort("65536") || v.isValidPort("x") || v.isValidPort(null));
        assertTrue(v.isValidServiceCommand("AS") && v.isValidServiceCommand("MS"));
        // The check is case-sensitive: "AS" and "MS" pass while "as" and "XS" fail.
        assertFalse(v.isValidServiceCommand("as") || v.isValidServiceCommand("XS") || v.isValidServiceCommand(null));
    }
}
