/*
 * Builds a GSM SMS-DELIVER PDU holding the code the backend generated and broadcasts it as a
 * received SMS. The code then goes through the app's SmsReceiver into the register screen's code
 * field. The test first presses "get code" so that the backend stores a code for the phone, then
 * polls the field until it shows that code.
 */
package com.velvivo.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.provider.Telephony;
import android.widget.EditText;

import com.velvivo.R;
import com.velvivo.TestUtil;
import com.velvivo.activity.RegisterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import server.BackendServer;

/**
 * The code SMS the backend sends after "get code" reaches the register screen through the
 * manifest's SmsReceiver: its 6 digits fill the code field.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {

    private static final String PHONE = "13900000009";

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void codeOfTheSmsFillsTheCodeField() throws Exception {
        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) register.findViewById(R.id.et_phoneNumber)).setText(PHONE);
        register.findViewById(R.id.get_sms_code).performClick();
        // The code is made when the backend handles the request, so the test polls for it before
        // building the SMS.
        TestUtil.waitFor(() -> server.lastSmsCode(PHONE) != null);
        String code = server.lastSmsCode(PHONE);
        assertNotNull(code);

        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // The received-SMS intent carries its PDUs as an Object array under "pdus", with the
        // format stating that they are 3GPP PDUs.
        sms.putExtra("pdus", new Object[] {deliverPdu("1069", "您的验证码是" + code + "，10分钟内有效。")});
        sms.putExtra("format", "3gpp");
        register.sendBroadcast(sms);
        TestUtil.waitFor(() -> code.equals(text(register)));
        assertEquals(code, text(register));
    }

    private static String text(Activity register) {
        return ((EditText) register.findViewById(R.id.sms_code)).getText().toString();
    }

    /** A GSM SMS-DELIVER PDU from the sender, with the text in UCS-2, as the radio hands it over. */
    private static byte[] deliverPdu(String sender, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        // Per GSM 03.40, the address length counts digits, not bytes, so "1069" gives 4.
        pdu.write(sender.length());
        // The type-of-address octet that comes before the sender's digits.
        pdu.write(0x81);
        // Digits go two to a byte with each pair swapped, and an odd count is padded with F;
        // "1069" becomes the bytes 0x01 and 0x96.
        String digits = sender.length() % 2 == 0 ? sender : sender + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0x00); // protocol
        pdu.write(0x08); // UCS-2
        byte[] time = {0x51, 0x30, 0x10, 0x21, 0x43, 0x65, 0x23};
        pdu.write(time, 0, time.length);
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // The user data length for UCS-2 counts bytes, two for each UTF-16 unit of the text.
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }
}
