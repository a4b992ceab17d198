/*
 * Keeps a static list of contacts loaded by init and answers lookups by phone number, returning
 * the first contact in load order that owns a matching number, or null when none does.
 */
package com.jalrabex.android.data;

import android.content.ContentResolver;

import java.util.List;

public class ContactDB {

	private static List<VoiceContact> voiceContacts;
    
    /**
     * Linear scan in list order; init must run first, since the list stays null until then.
     */
    private static Contact lookupPhoneNumber(final String number){
        
        Contact record = null; 
        
        for (VoiceContact contact : voiceContacts)
        {
            if (contact.ownsPhoneNumber(number))
                return contact;
        }
        
        return record; 
    }
    
	public static Contact lookup(String origin) {
		return lookupPhoneNumber(origin);
	}

	public static void init(ContentResolver cr) {
		voiceContacts = VoiceContactDB.getVoiceContacts(cr);
	}


}
