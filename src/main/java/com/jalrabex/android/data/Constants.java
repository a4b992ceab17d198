/*
 * Holds shared constants: the package prefix, two service UUIDs with a service name, a nanosecond
 * unit, and broadcast action strings built by appending a suffix to that prefix.
 */
package com.jalrabex.android.data;

import java.util.UUID;

public interface Constants {

    public String PACKAGE = "com.jalrabex.android";

    public UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public UUID UAP_UUID = UUID.fromString("A4F36241-DCC3-0C82-CAC8-DA88A255395A");
    public String UAP_NAME = "babt_userservice";

    /**
     * Equals 1,000,000,000; the literal fits in an int and is widened to long on assignment.
     */
    public long ONE_SECOND_IN_NANOS = 1000000000;


    //
    // Action IDs for broadcasts
    //

    public String ACTION_SVC_ACCEPTED_CONNECTION = Constants.PACKAGE + ".ACTION_SVC_ACCEPTED_CONNECTION";
    public String ACTION_SVC_OUTGOING_CONNECTION = Constants.PACKAGE + ".ACTION_SVC_OUTGOING_CONNECTION";
    public String ACTION_SVC_CLOSED_CONNECTION   = Constants.PACKAGE + ".ACTION_SVC_CLOSED_CONNECTION";
    public String ACTION_SVC_COMMS_OPEN          = Constants.PACKAGE + ".ACTION_SVC_COMMS_OPEN";
    public String ACTION_SVC_START_LISTENING     = Constants.PACKAGE + ".ACTION_SVC_START_LISTENING";
    public String ACTION_SVC_STOP_LISTENING      = Constants.PACKAGE + ".ACTION_SVC_STOP_LISTENING";
    public String ACTION_SVC_DEVICE_CONNECTED    = Constants.PACKAGE + ".ACTION_SVC_DEVICE_CONNECTED";
    public String ACTION_SVC_DEVICE_DISCONNECTED = Constants.PACKAGE + ".ACTION_SVC_DEVICE_DISCONNECTED";
    /**
     * The string suffix ends in _REQUEST while the constant's name ends in _REQUESTED; broadcasts
     * match on the string value, so senders and filters must both use this constant rather than a
     * retyped name.
     */
    public String ACTION_SVC_VOICECONF_REQUESTED = Constants.PACKAGE + ".ACTION_SVC_VOICECONF_REQUEST";
    public String ACTION_SVC_VOICECONF_GRANTED   = Constants.PACKAGE + ".ACTION_SVC_VOICECONF_GRANTED";
    public String ACTION_SVC_VOICECONF_DENIED    = Constants.PACKAGE + ".ACTION_SVC_VOICECONF_DENIED";
    
    /**
     * The only action with the APP prefix; every other action here uses SVC.
     */
    public String ACTION_APP_SMS_READBACK_REQUEST = Constants.PACKAGE + ".ACTION_APP_SMS_READBACK_REQUEST";

}
