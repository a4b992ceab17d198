/*
 * Tests that SMSReader turns an SmsWrapper into a list of Utterances. The list is empty before a
 * message is set. With a message it holds a header naming the sender's contact followed by the
 * body. Once the header is turned off, it holds the body alone.
 */
package com.jalrabex.android.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.telephony.SmsMessage;

import com.jalrabex.android.data.Contact;
import com.jalrabex.android.data.SmsWrapper;
import com.jalrabex.android.ui.MessagingTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SMSReaderTest {
	@Test
	public void headerWithFullStopPauseThenBodyWithPauseAfter() throws Exception {
		SMSReader reader = new SMSReader();
		assertTrue(reader.getSpeech().isEmpty());
		SmsWrapper sms = new SmsWrapper(SmsMessage.createFromPdu(MessagingTest.pdu("+15551230001", "Hi")));
		// The contact is set on the wrapper so the header reads the contact's name instead of the
		// sender's number.
		sms.contact = new Contact(7, "Ann");
		reader.setMessage(sms);
		// The pause set here lands on the last utterance, the body. The header keeps its
		// FULLSTOP_PAUSE.
		reader.setPauseAfter(Utterance.COMMA_PAUSE);
		List<Utterance> speech = reader.getSpeech();
		assertEquals(2, speech.size());
		assertEquals("SMS from Ann", speech.get(0).text);
		assertEquals(Utterance.FULLSTOP_PAUSE, speech.get(0).pause);
		assertEquals("Hi", speech.get(1).text);
		assertEquals(Utterance.COMMA_PAUSE, speech.get(1).pause);

		// Turning the header off after the message is set still drops it from the next getSpeech,
		// so the speech reflects the current settings on each call.
		reader.setReadHeader(false);
		assertEquals("Hi", reader.getSpeech().get(0).text);
		assertEquals(1, reader.getSpeech().size());
	}
}
