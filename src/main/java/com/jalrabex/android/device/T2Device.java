/*
 * Supplies the T2 headset's device-specific resources to the shared Device base: drawable ids for
 * the list, home and manage screens, a discovery message, guide step layouts and the help menu.
 * getSections builds the help sections. It adds a tutorials entry first, but only when the default
 * locale language is English and an XML parse leaves a T2 tutorial link set. The other five
 * sections are added every time, in fixed order. Each section pairs an identifier type, icon,
 * title string and subtitle array with one layout-id array from the private T2_LAYOUTS table.
 */
package com.jalrabex.android.device;

import com.jalrabex.android.R;
import com.jalrabex.android.core.XMLfunctions;

import java.util.ArrayList;
import java.util.Locale;

public class T2Device extends Device {

    public T2Device(String deviceName) {
        super(deviceName);
    }

    public int getProductImageListItem() {
        return R.drawable.devicespecific_list_item_t2;
    }

    @Override
    public int getProductImageHomeConnected() {
        return R.drawable.devicespecific_home_connected_t2;
    }

    @Override
    public int getProductImageHomeDisconnected() {
        return R.drawable.devicespecific_disconnected_t2;
    }

    @Override
    public int getProductImageManageConnected() {
        return R.drawable.devicespecific_manage_connected_t2;
    }
    
    @Override
    public int getProductImageManageDisconnected() {
        // The home and manage screens share one disconnected drawable.
        return R.drawable.devicespecific_disconnected_t2;
    }
    
	@Override
	public int getBluetoothDiscoveringMessage() {
		return R.string.bluetooth_discovering_t2;
	}
	
	  @Override
	    public int[] getGuideStepsLayout() {
	        // Three guide steps, returned in this order.
	        return new int[] {
	                R.layout.jalrabex_step1_view_t2,
	                R.layout.jalrabex_step2_view_t2,
	                R.layout.jalrabex_step3_view_t2 };
	    }

	@Override
	public int getConnectingRadarImage() {
		return R.drawable.connecting_radar_swipe_s4_t1_00;
	}

	@Override
	public ArrayList<Identifier> getSections() {
		 ArrayList<Identifier> sections = new ArrayList<Identifier>();
	        // The comparison ignores case, so any locale whose language code reads "en" qualifies
	        // for the tutorials check.
	        if (Locale.getDefault().getLanguage().equalsIgnoreCase("en")){
	        	// The tutorials section depends only on whether t2TutorialLink is non-null once
	        	// parseXML has run.
	        	XMLfunctions xmlfunc =  new XMLfunctions();
	            xmlfunc.setParent(null);
	            xmlfunc.parseXML();
	            if (xmlfunc.t2TutorialLink != null){
	            	// This entry reuses the FAQ icon and subtitle array, and TUTORIALS lists the
	            	// same six layouts as FAQ.
	            	sections.add(new Identifier(Identifier.IDENTIFIER_TYPE_TUTORIALS_T2,
		                    R.drawable.icon_faq, R.string.help_t2_tutorials,
		                    R.array.help_t2_h2_faq, T2_LAYOUTS.TUTORIALS));
	            }
	        }
	        // The sections from here on are added for every locale, so the list holds five
	        // entries, or six when the tutorials entry comes first.
	        sections.add(new Identifier(Identifier.IDENTIFIER_TYPE_FAQ,
	                R.drawable.icon_faq, R.string.help_t2_h1_faq,
	                R.array.help_t2_h2_faq, T2_LAYOUTS.FAQ));

	        sections.add(new Identifier(Identifier.IDENTIFIER_TYPE_BASIC_FUNCTIONS,
	                R.drawable.icon_basic_functions_t2, R.string.help_t2_h1_basic,
	                R.array.help_t2_h2_basic, T2_LAYOUTS.HEADSET));

	        sections.add(new Identifier(Identifier.IDENTIFIER_TYPE_VOICE_CONTROL,
	                R.drawable.icon_voicecontrol, R.string.help_t2_h1_voice,
	                R.array.help_t2_h2_voice_control, T2_LAYOUTS.VOICE_CONTROL));

	        sections.add(new Identifier(Identifier.IDENTIFIER_TYPE_TIPS,
	                R.drawable.icon_getting_started, R.string.help_t2_h1_tips,
	                R.array.help_t2_h2_tips, T2_LAYOUTS.TIPS));

	        // The contact section reuses the help_q1 string array and layouts.
	        sections.add(new Identifier(Identifier.IDENTIFIER_TYPE_CONTACT_US,
	                R.drawable.icon_contactus, R.string.help_contact,
	                R.array.help_q1_h2_contacts, T2_LAYOUTS.CONTACTS));
	  	return sections;
	}
    @Override
    public String getDeviceName(){
    	return deviceName;
    }
	@Override
	public String getEmailUrl() {
		// The product and the topic are fixed in the query string of this address.
		return "http://www.support.example/contact/support.php?product=ENDURE+Rugged+Bluetooth+Earpiece&regarding=Other";
	}

	/**
	 * Each array lists the layout ids for one help section, in declared order, and is passed as
	 * the last Identifier argument.
	 */
	private interface T2_LAYOUTS {
        public static final int[] VOICE_CONTROL = { R.layout.help_t2_answer };
        public static final int[] FAQ = { R.layout.help_t2_switch,
            R.layout.help_t2_pair_01, R.layout.help_t2_pair_02,
            R.layout.help_t2_transfer_01, R.layout.help_t2_transfer_02,
            R.layout.help_t2_transfer_03 };
        public static final int[] HEADSET = { R.layout.help_t2_basic_01,
            R.layout.help_t2_basic_02 };
        public static final int[] CONTACTS = { R.layout.help_q1_contact_01,
            R.layout.help_q1_contact_02, R.layout.help_q1_contact_03,
            R.layout.help_q1_contact_04, R.layout.help_q1_contact_05,
            R.layout.help_q1_contact_06 };
        public static final int[] TIPS = { R.layout.help_t2_tips_01,
            R.layout.help_t2_reset_01, R.layout.help_t2_reset_02,
            R.layout.help_t2_reset_03 };
        /**
         * Same contents as FAQ, kept as a separate array.
         */
        public static final int[] TUTORIALS = { R.layout.help_t2_switch,
            R.layout.help_t2_pair_01, R.layout.help_t2_pair_02,
            R.layout.help_t2_transfer_01, R.layout.help_t2_transfer_02,
            R.layout.help_t2_transfer_03};
    }
}
