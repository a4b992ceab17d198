/*
 * Plain holder for one parsed contact entry: its country becomes a card header, and its call time,
 * time zone and phone number fill that card. Every field starts null and is set separately.
 */
package com.jalrabex.android.ui;

public class HelpCardItem {
    
    private String country;
    private String call_time;
    private String time_zone;
    private String phone_number;

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCallTime(String calltime) {
        this.call_time = calltime;
    }

    public void setTimeZone(String timezone) {
        this.time_zone = timezone;
    }
    
    public void setPhoneNumber(String phone) {
        this.phone_number = phone;
    }
    
    public String getCountry() {
        return country;
    }
    
    public String getCallTime() {
        return call_time;
    }
    
    public String getTimeZone() {
        return time_zone;
    }
    
    public String getPhoneNumber() {
        return phone_number;
    }
}
