/*
 * Reads phone rows from the contacts provider and groups them into VoiceContact objects, and
 * separately reads the call log for the most recent outgoing number. getVoiceContacts queries only
 * rows that have a number, ordered by last contact time then contact id, and opens a new contact
 * whenever the contact id differs from the previous row's. Custom labels are mapped to standard
 * types before each row becomes a phone record. Both methods take a ContentResolver and close
 * their cursor before returning.
 */
package com.jalrabex.android.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class VoiceContactDB {

    
    private static final String TAG = VoiceContactDB.class.getSimpleName();
    
    public static List<VoiceContact> getVoiceContacts(ContentResolver cr)
    {
        Log.d(TAG, "VoiceContact.getVoiceContacts");

        
        List<VoiceContact> contacts = new ArrayList<VoiceContact>();
        
        // Selection clause keeping only rows whose number column is set.
        String phoneNumberAddress = ContactsContract.CommonDataKinds.Phone.NUMBER + " IS NOT NULL";
        // Rows are only grouped by contact when consecutive (see the check below), so contacts
        // with the same last-contacted time are kept apart by their id.
        String sortOrder = ContactsContract.CommonDataKinds.Phone.LAST_TIME_CONTACTED + " DESC, "
                + ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
        
        // The label is read only to remap TYPE_CUSTOM rows; the display name is taken from
        // whichever row opens a contact's group.
        String[] phonesProjection = new String[] { 
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.IS_PRIMARY, 
                ContactsContract.CommonDataKinds.Phone.LABEL,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER, 
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
        };
        

        // A null cursor is handled below by logging and returning the empty list.
        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phonesProjection, phoneNumberAddress, null, sortOrder);

        if (cursor != null) 
        { 
            final int phoneIdColumn    = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone._ID);
            final int typeColumn       = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.TYPE);
            final int isPrimaryColumn  = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.IS_PRIMARY);
            final int labelColumn      = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.LABEL);
            final int nameColumn       = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            final int numberColumn     = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
            final int personIdColumn   = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
            
            // moveToFirst returns false for an empty result, which leaves the list empty.
            if (cursor.moveToFirst())
            {
                VoiceContact currentContact = null;
                
                do 
                {
                    long   id             = cursor.getLong(phoneIdColumn);
                    int    type           = cursor.getInt(typeColumn);
                    long   is_primary     = cursor.getLong(isPrimaryColumn);
                    String label          = cursor.getString(labelColumn);
                    String contactName    = cursor.getString(nameColumn);
                    String contactNumber  = cursor.getString(numberColumn);
                    long contactPersonId  = cursor.getLong(personIdColumn);
                    
                    // Grouping relies on the sort order: a contact whose rows were not adjacent
                    // would appear as two VoiceContact entries.
                    if (currentContact == null || currentContact.mContactId != contactPersonId)
                    {
                        currentContact = new VoiceContact(contactPersonId, contactName);
                        contacts.add(currentContact);
                    }

                    // Map custom labels onto the standard phone types
                    if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM && label != null)
                    {
                    	// Checks run in order on the lowercased label and the first match wins:
                    	// 'Home Office' becomes 'home office', matches 'home' and maps to
                    	// TYPE_HOME, not TYPE_WORK. A custom label matching none of the words
                    	// keeps TYPE_CUSTOM.
                    	label = label.toLowerCase();
                    	if(label.contains("home") || label.contains("house")){
                    		type = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
                    	}
                    	else if(label.contains("mobile") || label.contains("cell")){
                    		type = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
                    	}
                    	else if(label.contains("work") || label.contains("office")){
                    		type = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
                    	}
                    	else if(label.contains("other")){
                    		type = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
                    	}
                    }

                    // Since VoiceContact keys records by type, two numbers of one contact that end
                    // up with the same type, such as two custom labels both mapping to mobile,
                    // leave only the later one.
                    currentContact.addPhoneRecord(type, id, contactNumber, is_primary != 0);
                        
                    
                } while (cursor.moveToNext());
            }
            // The logged size counts grouped contacts, not cursor rows.
            cursor.close();
            Log.d(TAG, "VoiceContact.getVoiceContacts " + contacts.size());

        } else {
            Log.d(TAG, "VoiceContact.getVoiceContacts: the query to the contacts has failed");
        }

        return contacts;
    }
    
    /**
     * Gets the number of the last outgoing call (redial).
     * 
     * @param cr
     * 
     * @return the most recently dialed number, or null if there is none
     */

    public static String getRedialNumber(ContentResolver cr)
    {
        // The sort argument carries a LIMIT clause after DESC, so at most one row, the newest
        // outgoing call, comes back.
        Cursor cursor = cr.query(CallLog.Calls.CONTENT_URI,
                new String[] { CallLog.Calls.NUMBER },
                CallLog.Calls.TYPE + "=" + CallLog.Calls.OUTGOING_TYPE, null,
                CallLog.Calls.DATE + " DESC LIMIT 1");

        // this returns data ordered by date in descending order
        // with the most recent dialed number at the top

        String number = null;

        // With no outgoing calls the count is zero and number stays null; moveToNext from the
        // initial position lands on the first row.
        if (cursor.getCount() >= 1) {
            cursor.moveToNext(); // data is order with most recent call at
                                 // the top
            final int typeIndex = cursor
                    .getColumnIndexOrThrow(CallLog.Calls.NUMBER);
            number = cursor.getString(typeIndex);
        }

        cursor.close();

        Log.d(TAG, "redialNumber " + number);
        return number;
    }
    

}
