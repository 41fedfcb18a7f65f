/*
 * Feeds a received text message to the app while the car's Bluetooth audio is connected, and
 * checks that the popup opens and reads the sender aloud. The audio system is shadowed so that one
 * output device reports connected. The launcher is started so the app creates its speech engine,
 * whose init is then completed by hand. The SMS broadcast is handed directly to SMSReceiver, built
 * by pdu() from the message text.
 */
package com.telvitor.dashlinq.ui;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRouter;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.receiver.SMSReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi", shadows = SMSActivityTest.CarBluetoothAudio.class)
public class SMSActivityTest {

    /** The phone's audio system with the car's Bluetooth A2DP output connected (Robolectric has none). */
    @Implements(className = "android.media.AudioSystem", isInAndroidSdk = false)
    public static class CarBluetoothAudio extends ShadowAudioSystem {
        @Implementation
        protected static int getDeviceConnectionState(int device, String address) {
            // Reports state 1 for this one device value and 0 for every other device, whatever the
            // address.
            return device == 0x80 ? 1 : 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /** A GSM SMS-DELIVER PDU from +15551234567 with a UCS-2 text, as the radio hands it in. */
    public static byte[] pdu(String text) {
        // UTF-16BE gives two bytes per character with no byte-order mark.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // The last field is the body length as two hex digits. For example, "On my way" is 9
        // characters, which is 18 bytes, written "12"; the body must stay within 255 bytes for the
        // field to keep two digits.
        String hex = "00" + "04" + "0B91" + "5155214365F7" + "00" + "08" + "62101012000000"
                + String.format("%02X", body.length);
        byte[] head = new byte[hex.length() / 2];
        for (int i = 0; i < head.length; i++) {
            // Each pair of hex characters becomes one byte, so the header has half as many bytes
            // as the string has characters.
            head[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        byte[] all = new byte[head.length + body.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(body, 0, all, head.length, body.length);
        return all;
    }

    @Test
    public void smsWhileDrivingWithBluetoothOpensThePopup() {
        Robolectric.buildActivity(Launcher.class).setup();
        // One second of the fake clock lets the launcher's start-up posts run before the system
        // state is changed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // a phone paired with the car: the Bluetooth audio route is there and selected
        shadowOf((MediaRouter) app.getSystemService(Context.MEDIA_ROUTER_SERVICE)).addBluetoothRoute();
        // Runs the tasks the route change posted, then drains the intents queued so far, so the
        // popup is the next started activity.
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        // the speech engine the app started reports it is ready
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Completes the engine's init by hand with SUCCESS, since Robolectric never calls the
        // listener itself.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu("On my way")}).putExtra("format", "3gpp");
        // Called directly with the "3gpp" format and one PDU, the same extras a real delivery
        // carries.
        new SMSReceiver().onReceive(app, sms);
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(SMSActivity.class.getName(), popup.getComponent().getClassName());

        // created only: Robolectric's speech engine finishes each utterance at once, which the popup
        // takes for text it could not speak, so the looper is not run on
        SMSActivity screen = Robolectric.buildActivity(SMSActivity.class, popup).create().get();
        assertFalse(screen.isFinishing());
        assertEquals("+15551234567", ((TextView) screen.findViewById(R.id.smsContactName)).getText().toString());
        // the sender is read out on arrival
        assertTrue(shadowOf(engine).getSpokenTextList().toString(), shadowOf(engine).getSpokenTextList().toString().contains("5"));
    }
}
