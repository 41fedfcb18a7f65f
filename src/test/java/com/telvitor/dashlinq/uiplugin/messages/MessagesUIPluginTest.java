/*
 * Before each test, headUnit sets the stage: it installs the voice host, grants the SMS
 * permissions, stores the app choices, starts the launcher with a Bluetooth route and switches
 * reading on through the real settings screens. Each test then feeds a message in, either as an
 * SMS broadcast or as a notification posted to the listener. It waits for the MessageActivity the
 * plugin starts and drives it with the up and down containers. Spoken output is checked by polling
 * the speech engine for exact phrases. MessagesQueue is a singleton that outlives the test, so
 * closeHome empties it.
 */
package com.telvitor.dashlinq.uiplugin.messages;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaRouter;
import android.os.LocaleList;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.SmsManager;

import androidx.preference.PreferenceFragment;

import com.telvitor.dashlinq.HeadUnitApp;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.speechtotext.SpeechToTextVoiceControlActivity;
import com.telvitor.dashlinq.speechtotext.VoiceHost;
import com.telvitor.dashlinq.tts.SpeechEngine;
import com.telvitor.dashlinq.ui.Launcher;
import com.telvitor.dashlinq.ui.SMSActivityTest;
import com.telvitor.dashlinq.ui.preference.activity.AppPreferencesActivity;
import com.telvitor.dashlinq.ui.preference.activity.MessagesPreferenceActivity;
import com.telvitor.dashlinq.uiplugin.messages.activity.MessageActivity;
import com.telvitor.dashlinq.uiplugin.messages.tts.MessagesQueue;
import com.telvitor.notificationservice.NotificationServiceCtrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The messages plugin of the head unit: a message that arrives by SMS or in a messenger's notification is read aloud
 * on the car's speakers and answered by voice. The plugin runs on the head unit only (HeadUnitApp: Config reads the
 * model) and subscribes when its setting is switched on; the phone is linked to the car by Bluetooth.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi", application = HeadUnitApp.class, shadows = SMSActivityTest.CarBluetoothAudio.class)
public class MessagesUIPluginTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The launcher is started in setup and kept open through the test; closeHome destroys it.
     */
    private ActivityController<Launcher> home;

    @Before
    public void headUnit() throws Exception {
        VoiceHost.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.SEND_SMS);
        // the user writes English and German
        LocaleList.setDefault(new LocaleList(Locale.US, Locale.GERMANY));
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY);
        // WhatsApp is installed; the settings: SMS and WhatsApp read aloud, WhatsApp answered by voice
        shadowOf(app.getPackageManager()).addPackage("com.whatsapp");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("supported_apps_key", new HashSet<>(Arrays.asList("0", "3"))).putString("app_3", "2").commit();

        home = Robolectric.buildActivity(Launcher.class).setup();
        // Bluetooth is switched on and a Bluetooth media route is added once the launcher is up.
        // The idle lets the app react to the route before the speech engine is reported ready.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((MediaRouter) app.getSystemService(Context.MEDIA_ROUTER_SERVICE)).addBluetoothRoute();
        shadowOf(Looper.getMainLooper()).idle();
        VoiceHost.speechEngineReady();
        // Activities started during setup are drained, so messageScreen only sees starts that
        // follow a message.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        // the user switches reading on: the settings' messages entry, then its switch
        tap(Robolectric.buildActivity(AppPreferencesActivity.class).setup().get(), "messages_settings");
        // The messages screen is built from the intent the first tap started.
        tap(Robolectric.buildActivity(MessagesPreferenceActivity.class, shadowOf(app).getNextStartedActivity()).setup().get(), "enable_sms_read_key");
    }

    /** Taps the entry with this key on a settings screen. */
    private static void tap(Activity settings, String key) {
        ((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content)).findPreference(key).performClick();
    }

    @After
    public void closeHome() {
        home.pause().stop().destroy();
        // Queued messages would otherwise be read again in the next test, because the queue is a
        // singleton.
        while (MessagesQueue.getInstance().remove() != null) {
        }
    }

    private void sms(String text) {
        // The message arrives as the platform's SMS_RECEIVED broadcast carrying one PDU in 3GPP
        // format, the way the radio delivers it.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{SMSActivityTest.pdu(text)}).putExtra("format", "3gpp"));
    }

    /** The message screen the plugin opens once the stream service grants it the car's audio. */
    private MessageActivity messageScreen() throws Exception {
        // A one-element array lets the anonymous Callable hand the found intent back.
        final Intent[] message = new Intent[1];
        VoiceHost.waitFor("the message screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll drains every started activity and keeps the last MessageActivity
                // intent; other activities started in between are dropped.
                for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                    if (next.getComponent().getClassName().equals(MessageActivity.class.getName())) {
                        message[0] = next;
                    }
                }
                return message[0] != null;
            }
        });
        return Robolectric.buildActivity(MessageActivity.class, message[0]).create().start().resume().get();
    }

    private static void spoken(final String text) throws Exception {
        VoiceHost.waitFor("\"" + text + "\"", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The text must match one synthesized phrase exactly, spaces and punctuation
                // included. Earlier phrases are never removed, so a phrase spoken before still
                // matches unless the engine is cleared.
                return SpeechEngine.synthesized().contains(text);
            }
        });
    }

    private static void finished(final Activity screen) throws Exception {
        VoiceHost.waitFor("the screen to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // isFinishing turns true as soon as finish() is called, before the activity is
                // destroyed.
                return screen.isFinishing();
            }
        });
    }

    @Test
    public void anSmsIsReadAloudAndAnsweredByVoice() throws Exception {
        sms("On my way, see you at noon");
        MessageActivity screen = messageScreen();
        spoken("SMS Message received from +15551234567.");
        spoken("Up to Listen. Down to Dismiss.");

        // Up moves from the announcement to the message text; after the text, up leads to a reply.
        screen.findViewById(R.id.container_up).performClick();
        spoken("On my way, see you at noon. ");
        spoken("Up to Reply. Down to Dismiss.");

        // reply: the speech screen asks and listens in the message's language
        screen.findViewById(R.id.container_up).performClick();
        ShadowActivity.IntentForResult stt = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(SpeechToTextVoiceControlActivity.class.getName(), stt.intent.getComponent().getClassName());
        // A three-letter language code is passed for an English message.
        assertEquals("eng", stt.intent.getStringExtra("preferred_language"));
        final SpeechToTextVoiceControlActivity reply = Robolectric.buildActivity(SpeechToTextVoiceControlActivity.class, stt.intent)
                .create().start().resume().get();
        spoken("What is your reply?");
        // say() is only useful once a recognizer is listening, so the test first waits for one
        // with a recognizer intent.
        VoiceHost.waitFor("the recognizer to listen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null
                        && shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent() != null;
            }
        });
        VoiceHost.say("I will be there");
        finished(reply);
        // The reply is handed to the message screen by hand. The screen then sends it by SMS to
        // the sender and closes.
        shadowOf(screen).receiveResult(stt.intent, shadowOf(reply).getResultCode(), shadowOf(reply).getResultIntent());
        spoken("Sending to  +15551234567.");
        finished(screen);
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+15551234567", sent.getDestinationAddress());
        assertEquals("I will be there", sent.getText());
        // A message that has been answered is removed from the queue.
        assertTrue(MessagesQueue.getInstance().isEmpty());
    }

    @Test
    public void aMessengerNotificationFromTheListenerIsReadAloud() throws Exception {
        // the listener the system binds, behind its permission
        ResolveInfo listener = app.getPackageManager().resolveService(
                new Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(app.getPackageName()), 0);
        // Declaring the listener with this permission means only the system can bind it.
        assertEquals(Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE, listener.serviceInfo.permission);

        Notification notification = new Notification.Builder(app, "chats").setSmallIcon(android.R.drawable.sym_action_chat)
                .setContentTitle("Anna").setContentText("Dinner is ready").build();
        // The notification names the messenger's package, which setup chose to have read aloud, so
        // the plugin accepts it.
        StatusBarNotification posted = new StatusBarNotification("com.whatsapp", "com.whatsapp", 1, "4915551234@s.whatsapp.net",
                Process.myUid(), 0, notification, Process.myUserHandle(), null, System.currentTimeMillis());
        // the system hands the notification to the listener the app bound at its start
        NotificationServiceCtrl.get().getNotificationService().onNotificationPosted(posted);

        MessageActivity screen = messageScreen();
        spoken("WhatsApp Message received from Anna.");
        screen.findViewById(R.id.container_up).performClick();
        spoken("Dinner is ready. ");
    }

    @Test
    public void aMessengerNotificationWithoutTextIsPassedOver() throws Exception {
        // A notification with a title but no text comes first. It must be skipped without opening
        // a screen, so the screen that opens announces the second notification.
        Notification photo = new Notification.Builder(app, "chats").setSmallIcon(android.R.drawable.sym_action_chat)
                .setContentTitle("Anna").build();
        NotificationServiceCtrl.get().getNotificationService().onNotificationPosted(new StatusBarNotification("com.whatsapp",
                "com.whatsapp", 1, "4915551234@s.whatsapp.net", Process.myUid(), 0, photo, Process.myUserHandle(), null,
                System.currentTimeMillis()));
        Notification notification = new Notification.Builder(app, "chats").setSmallIcon(android.R.drawable.sym_action_chat)
                .setContentTitle("Anna").setContentText("Dinner is ready").build();
        NotificationServiceCtrl.get().getNotificationService().onNotificationPosted(new StatusBarNotification("com.whatsapp",
                "com.whatsapp", 1, "4915551234@s.whatsapp.net", Process.myUid(), 0, notification, Process.myUserHandle(), null,
                System.currentTimeMillis()));

        MessageActivity screen = messageScreen();
        spoken("WhatsApp Message received from Anna.");
        screen.findViewById(R.id.container_up).performClick();
        spoken("Dinner is ready. ");
    }

    @Test
    public void queuedMessagesAreReadInTurn() throws Exception {
        sms("First");
        sms("Second");
        MessageActivity screen = messageScreen();
        // With a second message waiting, the prompt offers Next instead of Dismiss, and both
        // messages are in the queue.
        spoken("Up to Listen. Down to Next.");
        assertEquals(2, MessagesQueue.getInstance().size());

        // Clearing the engine makes the waits below match only phrases spoken for the second
        // message.
        SpeechEngine.clear();
        // Down skips the first message. "Second" becomes the head, and with nothing behind it the
        // prompt offers Dismiss.
        screen.findViewById(R.id.container_down).performClick();
        spoken("Up to Listen. Down to Dismiss.");
        assertEquals("Second", MessagesQueue.getInstance().peek().getText());
        screen.findViewById(R.id.container_up).performClick();
        spoken("Second. ");

        // Down on the last message dismisses it, which closes the screen and empties the queue.
        screen.findViewById(R.id.container_down).performClick();
        finished(screen);
        assertTrue(MessagesQueue.getInstance().isEmpty());
    }

    @Test
    public void eachLanguageOfAMessageIsReadInItsOwnVoice() throws Exception {
        // the speech engine's languages, offered in the settings as other languages for messages
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("sms_alternative_lang_valuses", "").contains(";de"));

        sms("I am on my way home now. Ich bin gleich zu Hause und koche das Abendessen.");
        MessageActivity screen = messageScreen();
        spoken("Up to Listen. Down to Dismiss.");
        screen.findViewById(R.id.container_up).performClick();
        spoken("Up to Reply. Down to Dismiss.");
        assertEquals("en", SpeechEngine.languageOf("I am on my way home now. ").getLanguage());
        assertEquals("de", SpeechEngine.languageOf("Ich bin gleich zu Hause und koche das Abendessen. ").getLanguage());
        assertEquals(Collections.singletonList(Locale.US), Collections.singletonList(SpeechEngine.languageOf("Up to Reply. Down to Dismiss.")));
    }
}
