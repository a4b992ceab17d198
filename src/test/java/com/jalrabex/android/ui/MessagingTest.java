/*
 * Drives SMS read-back end to end under Robolectric. A SMS_RECEIVED broadcast carrying hand-built
 * GSM PDUs should start MessagingActivity, which speaks a header and each message body while a
 * headset is connected. setUp accepts the EULA, enables Bluetooth, seeds a contacts provider with
 * one mobile number for Ann and starts the real BABTService. Each test may connect a headset, then
 * delivers PDUs with smsArrives and builds the started activity with startMessaging. Speech is
 * recorded asynchronously, so spoken polls the text-to-speech shadow before the assertions read
 * it.
 */
package com.jalrabex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;
import com.jalrabex.android.Host;
import com.jalrabex.android.R;
import com.jalrabex.android.TableProvider;
import com.jalrabex.android.core.BABTService;
import com.jalrabex.android.core.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
	/**
	 * Same digits as the contact row's formatted number; the tests expect the header to name Ann,
	 * so the sender must match that row.
	 */
	static final String ANN = "+15551230001";
	private Application app;
	private Prefs prefs;
	private ServiceController<BABTService> service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = new Prefs(app);
		prefs.setEulaAccepted(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Values follow the column order: _id 1, mobile type, primary, no label, display name Ann,
		// the number, contact 7 and a last-contacted time of 0.
		Robolectric.setupContentProvider(TableProvider.class, ContactsContract.AUTHORITY)
				.table("_id, data2, is_primary, data3, display_name, data1, contact_id, last_time_contacted")
				.row(1, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, 1, null, "Ann", "+1 555-123-0001", 7, 0);
		service = Host.bindRealService();
		// Runs onStartCommand once with start id 1; the confirmation-denied test later sends a
		// second start with id 2.
		service.startCommand(0, 1);
	}

	private void connectHeadset() {
		// Tests that skip this call check that nothing is read aloud without a headset.
		BluetoothDevice t1 = Host.device("00:11:22:33:44:01", "JalraBex T1");
		Host.broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, t1), service);
	}

	/** A GSM SMS-DELIVER PDU from an international number, as a phone receives it. */
	public static byte[] pdu(String from, String body) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Drops the '+' and pads with F when the remaining digit count is odd, so the digits fill
		// whole octets: ANN has 12 characters, giving 11 digits plus F.
		String digits = from.substring(1) + ((from.length() % 2 == 0) ? "F" : "");
		out.write(0x00);
		out.write(0x04);
		// The length counts digits only, so the F pad is not counted: 11 for ANN.
		out.write(from.length() - 1);
		out.write(0x91);
		// Each pair is written with its two digits swapped, so "15" becomes 0x51 and the closing
		// "1F" becomes 0xF1.
		for (int i = 0; i < digits.length(); i += 2) {
			out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		out.write(0x00);
		out.write(0x00);
		out.writeBytes(new byte[] { 0x62, 0x21, 0x61, 0x21, 0x43, 0x00, 0x00 });
		// The packed result begins with its septet count, followed by the packed text.
		out.writeBytes(GsmAlphabet.stringToGsm7BitPacked(body));
		return out.toByteArray();
	}

	private void smsArrives(byte[]... pdus) {
		// Several PDUs in one broadcast arrive as one delivery; idling the main looper runs the
		// receiver before the caller looks at started activities.
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", (Object[]) pdus));
		ShadowLooper.idleMainLooper();
	}

	private ActivityController<MessagingActivity> controller;

	/** Starts what the SMS started, and lets text-to-speech come up and the service bind. */
	private MessagingActivity startMessaging() throws InterruptedException {
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MessagingActivity.class.getName(), started.getComponent().getClassName());
		controller = Robolectric.buildActivity(MessagingActivity.class, started);
		MessagingActivity messaging = controller.setup().get();
		// The test reports SUCCESS to the listener the activity gave text-to-speech, then idles
		// the looper so work posted after init runs.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		ShadowLooper.idleMainLooper();
		return messaging;
	}

	private static List<String> spoken(int atLeast) throws InterruptedException {
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Polls every 20 ms for up to 1000 rounds, about 20 seconds, until atLeast utterances are
		// recorded; if fewer arrive it still returns the list, and the caller's size checks fail.
		for (int i = 0; i < 1000 && shadowOf(tts).getSpokenTextList().size() < atLeast; i++) {
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
		return shadowOf(tts).getSpokenTextList();
	}

	private static String text(MessagingActivity messaging, int id) {
		return ((TextView) messaging.findViewById(id)).getText().toString();
	}

	/**
	 * One header covers both messages from Ann. After the last message the status reads 2 of 2,
	 * the screen shows that message, and the activity finishes on its own.
	 */
	@Test
	public void twoMessagesFromAContactAreReadWithOneHeader() throws Exception {
		connectHeadset();
		smsArrives(pdu(ANN, "Running late"), pdu(ANN, "See you at 8"));
		MessagingActivity messaging = startMessaging();
		// text-to-speech reports each utterance done, and the next message follows
		List<String> speech = spoken(3);
		assertEquals("SMS from Ann", speech.get(0));
		assertEquals("Running late", speech.get(1));
		assertEquals("See you at 8", speech.get(2));
		assertEquals(3, speech.size());
		assertEquals("2 of 2", text(messaging, R.id.txtStatus));
		assertEquals("Ann", text(messaging, R.id.txtFrom));
		assertEquals("See you at 8", text(messaging, R.id.txtMessage));
		assertTrue(messaging.isFinishing());
		controller.destroy();
		// Destroying the activity must shut down its threadPool, which the test reads by
		// reflection.
		assertTrue(ReflectionHelpers.<ExecutorService>getField(messaging, "threadPool").isShutdown());
	}

	@Test
	public void unknownSenderAfterAContactIsReadByNumberWithItsHeader() throws Exception {
		connectHeadset();
		// The header repeats only when the sender changes. +15559990000 matches no contact, so the
		// speech runs: header, Hi, Again, a header naming the raw number, then Hello, five
		// utterances in all.
		smsArrives(pdu(ANN, "Hi"), pdu(ANN, "Again"), pdu("+15559990000", "Hello"));
		startMessaging();
		List<String> speech = spoken(5);
		assertEquals("Again", speech.get(2));
		assertEquals("SMS from +15559990000", speech.get(3));
		assertEquals("Hello", speech.get(4));
	}

	@Test
	public void readBackOffStartsNothing() throws Exception {
		prefs.setReadbackSMSEnabled(false);
		smsArrives(pdu(ANN, "Hi"));
		// With read-back off, the broadcast starts no activity at all.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void withoutHeadsetTheMessageIsNotRead() throws Exception {
		// Without a headset the activity still starts, but it finishes silently; the 200 ms sleep
		// gives any stray speech time to be recorded before the test asserts there was none.
		smsArrives(pdu(ANN, "Hi"));
		MessagingActivity messaging = startMessaging();
		Thread.sleep(200);
		ShadowLooper.idleMainLooper();
		assertTrue(messaging.isFinishing());
		assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().isEmpty());
	}

	@Test
	public void requiredConfirmationGoesThroughTheServiceBeforeReading() throws Exception {
		prefs.setReadbackSMSConfirmationRequired(true);
		connectHeadset();
		smsArrives(pdu(ANN, "Hi"));
		startMessaging();
		List<String> speech = spoken(3);
		// With confirmation required, the tts_read_messages prompt comes first, and the header and
		// body follow it.
		assertEquals(app.getString(R.string.tts_read_messages), speech.get(0));
		assertEquals("SMS from Ann", speech.get(1));
		assertEquals("Hi", speech.get(2));
	}

	@Test
	public void confirmationDeniedByTheHeadsetEndsTheReading() throws Exception {
		prefs.setReadbackSMSConfirmationRequired(true);
		connectHeadset();
		// a plain start, as the app's own, makes the service listen for the headset's UAP link
		service.withIntent(new Intent(app, BABTService.class)).startCommand(0, 2);
		// The headset link answers the AT+VC query with AT+VC=0. The activity must then finish
		// having spoken one utterance, the prompt.
		Host.answer(Host.uapLink(service), "AT+VC", "AT+VC=0\r");
		smsArrives(pdu(ANN, "Hi"));
		MessagingActivity messaging = startMessaging();
		// Waits up to 500 rounds of 20 ms, idling the looper each round so that replies posted
		// back to the main thread are handled.
		for (int i = 0; i < 500 && !messaging.isFinishing(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(messaging.isFinishing());
		assertEquals(1, spoken(1).size());
	}

	@Test
	public void messagesDuringACallAreHeldAndReplayedWhenIdle() throws Exception {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// While off-hook, both messages are held rather than read. No activity starts, the count
		// reaches 2, and the second message is saved as PendingSMS_1, so stored files are numbered
		// from 0.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		smsArrives(pdu(ANN, "First"));
		smsArrives(pdu(ANN, "Second"));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(2, prefs.getPendingSMSCount());
		assertTrue(new File(app.getFilesDir(), "PendingSMS_1").exists());

		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// The receiver learns of idle from the PHONE_STATE broadcast, so one is sent after the
		// shadow's call state changes.
		app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		ShadowLooper.idleMainLooper();
		// Robolectric hands back the most recently started activity first
		for (String body : new String[] { "Second", "First" }) {
			// Each replayed start carries its message in the pdus extra, which SmsMessage parses
			// back into the body.
			Object[] pdus = (Object[]) shadowOf(app).getNextStartedActivity().getExtras().get("pdus");
			assertEquals(body, android.telephony.SmsMessage.createFromPdu((byte[]) pdus[0]).getMessageBody());
		}
		// After replay the files, count, next id and pending flag are all cleared, so a later call
		// numbers from 0 again.
		assertFalse(new File(app.getFilesDir(), "PendingSMS_0").exists());
		assertEquals(0, prefs.getPendingSMSCount());
		assertEquals(0, prefs.getNextPendingSMSId());
		assertFalse(prefs.isReadbackSMSPending());
	}
}
