/*
 * Adapts an SmsMessage to MessageWrapper, delegating origin and body to the wrapped message.
 */
package com.jalrabex.android.data;

import android.telephony.SmsMessage;

public class SmsWrapper extends MessageWrapper {

	public SmsMessage sms;

	public SmsWrapper(SmsMessage sms) {
		super();
		this.sms = sms;
	}

	@Override
	public String getOrigin() {
		return sms.getOriginatingAddress();
	}

	@Override
	public String getMessageBody() {
		return sms.getMessageBody();
	}

	@Override
	public String getDisplayName() {
	    // Falls back to the raw originating address when no contact was attached.
	    return (contact != null ? contact.mName : getOrigin());
	}
}
