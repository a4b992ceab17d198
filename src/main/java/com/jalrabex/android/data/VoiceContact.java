/*
 * A contact holding at most one phone record per phone type, with an optional primary record;
 * VoiceContactDB fills it and ContactDB matches incoming numbers through ownsPhoneNumber.
 */
package com.jalrabex.android.data;

import android.telephony.PhoneNumberUtils;

import java.util.HashMap;

public class VoiceContact extends Contact {

    private final HashMap<Integer, PhoneRecord> mPhones = new HashMap<Integer, PhoneRecord>();
    private PhoneRecord mPrimaryPhone;
    
    public VoiceContact(long contactId, String name) {
        super(contactId, name);
    }

    public void addPhoneRecord(int type, long id, String number, boolean isPrimary) {
    
        PhoneRecord pr = new PhoneRecord(type, id, number);   
        // Keyed by type, so a second number of the same type replaces the first; the primary
        // reference is set separately and is not cleared when its record is replaced.
        mPhones.put(type, pr);
        if (isPrimary)
        
        mPrimaryPhone = pr;
        
    }

	@Override
	public int hashCode() {
		
		int hash = 0;
		
		// Adds the record hashes together, so the result does not depend on map iteration order.
		hash += super.hashCode();
		
		for (Integer pType : mPhones.keySet())
		{
		    PhoneRecord pr = mPhones.get(pType);
		    hash += pr.hashCode();
		}
		
		return hash;
	}
	
	public long getPrimaryPhoneId() {
		
		// -1 means no record was added with isPrimary set.
		return (mPrimaryPhone != null ? mPrimaryPhone.mId :-1);
	}

	public long getPhoneId(int type) {
		
		return (mPhones.containsKey(Integer.valueOf(type)) ? mPhones.get(Integer.valueOf(type)).mId : -1);
	}
	
    public boolean ownsPhoneNumber(final String number) {
    	
                
        // PhoneNumberUtils.compare compares loosely, so a stored number with separators can still
        // match a bare incoming address.
        for (Integer pType : mPhones.keySet())
        {
            PhoneRecord pr = mPhones.get(pType);
            if (PhoneNumberUtils.compare(pr.mNumber, number))
            {
                return true;
            }
        }
        
        return false;
    }
    
}
