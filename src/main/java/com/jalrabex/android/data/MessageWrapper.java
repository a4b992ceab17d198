/*
 * Abstract view of an incoming message giving its origin, body and display name, plus a public
 * contact field that subclasses can use for naming.
 */
package com.jalrabex.android.data;

public abstract class MessageWrapper {

    public abstract String getOrigin();
    public abstract String getMessageBody();
    public abstract String getDisplayName();
    
    public Contact contact;
}
