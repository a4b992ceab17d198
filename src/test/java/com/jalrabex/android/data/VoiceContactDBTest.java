/*
 * Tests VoiceContactDB against fake Contacts and CallLog providers, built by TableProvider from a
 * column list and rows. The checks cover how phone rows become VoiceContacts (custom labels mapped
 * to phone types, row grouping, primary flags), matching a number written in another format, and
 * picking the redial number.
 */
package com.jalrabex.android.data;

import static android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
import static android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
import static android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
import static android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.jalrabex.android.TableProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceContactDBTest {
	private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

	@Test
	public void customLabelsMapToTypesAndOnlyConsecutiveRowsGroup() {
		// data2 is the phone type, where 0 means custom. data3 is its label, and data1 is the
		// number. Ann's rows 1 and 2 group together and Bob's row 3 splits them from row 4, which
		// becomes a second Ann. Cy's row 5 follows, and Dee's row 6 has no number and drops out,
		// giving 4 contacts.
		Robolectric.setupContentProvider(TableProvider.class, ContactsContract.AUTHORITY)
				.table("_id, data2, is_primary, data3, display_name, data1, contact_id, last_time_contacted")
				.row(1, 0, 1, "Home phone", "Ann", "555-0001", 7, 100)
				.row(2, 0, 0, "Office", "Ann", "555-0002", 7, 99)
				.row(3, 0, 0, "Other", "Bob", "555-0003", 8, 98)
				.row(4, 0, 0, "Cell", "Ann", "555-0004", 7, 97)
				.row(5, 0, 0, "Boat", "Cy", "555-0005", 9, 96)
				.row(6, TYPE_HOME, 0, null, "Dee", null, 10, 95);
		List<VoiceContact> contacts = VoiceContactDB.getVoiceContacts(cr);
		assertEquals(4, contacts.size());
		VoiceContact ann = contacts.get(0);
		assertEquals("Ann", ann.mName);
		// The label "Home phone" maps to TYPE_HOME and "Office" to TYPE_WORK. Below, "Other" maps
		// to TYPE_OTHER and "Cell" to TYPE_MOBILE, while "Boat" keeps type 0.
		assertEquals(1, ann.getPhoneId(TYPE_HOME));
		assertEquals(2, ann.getPhoneId(TYPE_WORK));
		assertEquals(1, ann.getPrimaryPhoneId());
		assertEquals(3, contacts.get(1).getPhoneId(TYPE_OTHER));
		assertEquals(7, contacts.get(2).mContactId);
		assertEquals(4, contacts.get(2).getPhoneId(TYPE_MOBILE));
		// The second Ann's only row has is_primary 0, so there is no primary phone and the id is
		// -1.
		assertEquals(-1, contacts.get(2).getPrimaryPhoneId());
		assertEquals(5, contacts.get(3).getPhoneId(0));
	}

	@Test
	public void neverContactedContactsKeepAllTheirNumbers() {
		// Every row has last_time_contacted 0. Here Ann's rows 1 and 3 end up in one contact even
		// though Bob's row lies between them, so there are 2 contacts and Ann's holds mobile id 3.
		Robolectric.setupContentProvider(TableProvider.class, ContactsContract.AUTHORITY)
				.table("_id, data2, is_primary, data3, display_name, data1, contact_id, last_time_contacted")
				.row(1, TYPE_HOME, 0, null, "Ann", "555-0001", 7, 0)
				.row(2, TYPE_HOME, 0, null, "Bob", "555-0002", 8, 0)
				.row(3, TYPE_MOBILE, 0, null, "Ann", "555-0003", 7, 0);
		List<VoiceContact> contacts = VoiceContactDB.getVoiceContacts(cr);
		assertEquals(2, contacts.size());
		assertEquals(3, contacts.get(0).getPhoneId(TYPE_MOBILE));
	}

	@Test
	public void contactOwnsANumberWrittenAnotherWay() {
		VoiceContact ann = new VoiceContact(7, "Ann");
		// The stored number has spaces, parentheses and a dash. It matches the same digits written
		// with only a plus sign, but not a number with a different last digit.
		ann.addPhoneRecord(TYPE_MOBILE, 1, "+1 (555) 123-0001", true);
		assertTrue(ann.ownsPhoneNumber("+15551230001"));
		assertFalse(ann.ownsPhoneNumber("+15551230002"));
	}

	@Test
	public void redialNumberIsTheNewestOutgoingCall() {
		// The newest outgoing call wins: 333 at date 200 beats 111 at date 100, and 222 is newer
		// but incoming.
		Robolectric.setupContentProvider(TableProvider.class, CallLog.AUTHORITY)
				.table("number, type, date")
				.row("111", CallLog.Calls.OUTGOING_TYPE, 100)
				.row("222", CallLog.Calls.INCOMING_TYPE, 300)
				.row("333", CallLog.Calls.OUTGOING_TYPE, 200);
		assertEquals("333", VoiceContactDB.getRedialNumber(cr));
	}
}
