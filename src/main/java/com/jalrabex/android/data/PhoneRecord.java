/*
 * Immutable phone number entry storing type, id, raw number and its formatted form, with a hash
 * built from id, type and number.
 */
package com.jalrabex.android.data;

import android.telephony.PhoneNumberUtils;

public class PhoneRecord {

	public final int mType;
	public final long mId;
	public final String mNumber;
	public final String mFormattedNumber;

	public PhoneRecord(int type, long id, String number) {
		mType = type;
		mId = id;
		mNumber = number;
		mFormattedNumber = PhoneNumberUtils.formatNumber(mNumber);
	}
	
	@Override
	public int hashCode() {
		
		int hash = 0;
		
		// Each step adds the next field and multiplies by the same constant, so field order
		// affects the result; int overflow simply wraps.
		hash = (int) (1610612741 * (hash + mId));
		hash = 1610612741 * (hash + mType);
		hash = 1610612741 * (hash + mNumber.hashCode());
		
		return hash;
	}

}
