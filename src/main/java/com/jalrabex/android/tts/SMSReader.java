/*
 * Turns one SMS into speech utterances: an optional "SMS from" header with a full-stop pause, then
 * the message body followed by a configurable pause. Set the message, the header flag and the
 * pause before calling getSpeech.
 */
package com.jalrabex.android.tts;

import com.jalrabex.android.data.SmsWrapper;

import java.util.ArrayList;
import java.util.List;

public class SMSReader {

	private SmsWrapper msg;
	private boolean readHeader = true;
	private long pauseAfter = 0l;

	public SMSReader() {
	}

	public List<Utterance> getSpeech() {
		List<Utterance> speech = new ArrayList<Utterance>(3);

		// The list stays empty when no message was set, or when it was set to null.
		if (msg != null) {
			if (readHeader) {
				speech.add(new Utterance("SMS from " + msg.getDisplayName(), Utterance.FULLSTOP_PAUSE));
			}

			speech.add(new Utterance(msg.getMessageBody(), pauseAfter));
		}

		return speech;
	}

	public void setReadHeader(boolean _readHeader) {
		readHeader = _readHeader;
	}

	public void setPauseAfter(long _pauseAfter) {
		pauseAfter = _pauseAfter;
	}

	public void setMessage(SmsWrapper _msg) {
		msg = _msg;
	}
}
