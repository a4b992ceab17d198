/*
 * Pairs an address-book contact's id with its display name.
 */
package com.jalrabex.android.data;

/**
 * A contact of the phone's address book: its id and display name.
 */
public class Contact {
	public long mContactId;
	public String mName;

	public Contact(long contactId, String name) {
		mContactId = contactId;
		mName = name;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits by XOR of its two halves, multiplies by 31 and adds the
		// name's hash, with a null name counting as 0.
		return 31 * (int) (mContactId ^ (mContactId >>> 32)) + (mName != null ? mName.hashCode() : 0);
	}
}
