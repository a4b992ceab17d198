/*
 * Supplies the resources for one headset model: drawables and strings for the home, manage and
 * discovery screens, three setup-guide layouts, and the help sections with their layout arrays.
 * getSections builds a fresh list on each call, optionally led by a tutorials section that depends
 * on the locale and a parsed tutorial link, followed by five sections in a fixed order.
 * Device.getVoiceControlPosition depends on that order.
 */
package com.jalrabex.android.device;

import com.jalrabex.android.R;
import com.jalrabex.android.core.XMLfunctions;

import java.util.ArrayList;
import java.util.Locale;

public class CommuteDevice extends Device{
	
	/**
	 * Help layouts for each section
	 */
	private interface COMMUTE_LAYOUTS
	{
		/**
		 * Interface fields are implicitly static and final, but the arrays stay mutable and are
		 * shared by every instance, so changing an element changes it for all later sections.
		 */
		final int[] FAQ = new int[] {R.layout.help_commute_pair_01,
							   		R.layout.help_commute_pair_02,
							   		R.layout.help_commute_charge_01,
							   		R.layout.help_commute_charge_02,
									R.layout.help_commute_transfer_01,
									R.layout.help_commute_transfer_02,
									R.layout.help_commute_transfer_03,
									R.layout.help_commute_install_01,
									R.layout.help_commute_install_02};
		
		final int[] HEADSET = new int[] {R.layout.help_commute_handsfree_01,
										R.layout.help_commute_handsfree_02,
										R.layout.help_commute_battery_01,
										R.layout.help_commute_battery_02,
										R.layout.help_commute_reconnect_01,
										R.layout.help_commute_reconnect_02};
		
		final int[] VOICE_CONTROL = new int[] {R.layout.help_commute_voicectrl_01,
											   R.layout.help_commute_voicectrl_02,
											   R.layout.help_commute_voicectrl_03,
											   R.layout.help_commute_voicectrl_04,
											   R.layout.help_commute_make_call,
											   R.layout.help_commute_answer_calls};
		
		final int[] TIPS = new int[] {R.layout.help_commute_tips_01,
				   						R.layout.help_commute_tips_02,
				   						R.layout.help_commute_tips_03,
				   						R.layout.help_commute_tips_04};
		
		/**
		 * Same layouts as ConnectDevice's CONTACTS array.
		 */
		final int[] CONTACTS = new int[] {R.layout.help_q1_contact_01,
										R.layout.help_q1_contact_02,
										R.layout.help_q1_contact_03,
										R.layout.help_q1_contact_04,
										R.layout.help_q1_contact_05,
										R.layout.help_q1_contact_06};
		
		/**
		 * The FAQ layouts, as the tutorials section uses the FAQ sub-headings.
		 */
		final int[] TUTORIALS = FAQ;
									    								    	
	}
	
	public CommuteDevice(String deviceName)
	{
		super(deviceName);
	}

	public int getProductImageListItem() {
		return (R.drawable.devicespecific_list_item_commute);
	}

	@Override
	public int getProductImageHomeConnected() {
		return (R.drawable.devicespecific_home_connected_commute);
	}

	@Override
	public int getProductImageHomeDisconnected() {
		return (R.drawable.devicespecific_disconnected_commute);
	}

	@Override
	public int getProductImageManageConnected() {
		return (R.drawable.devicespecific_manage_connected_commute);
	}

	@Override
	public int getProductImageManageDisconnected() {
		// Same drawable as getProductImageHomeDisconnected, so home and manage share the
		// disconnected image.
		return (R.drawable.devicespecific_disconnected_commute);
	}

	@Override
	public int getBluetoothDiscoveringMessage() {
		return (R.string.bluetooth_discovering_commute);
	}

	@Override
	public int getConnectingRadarImage() {
		// Same radar drawable as ConnectDevice.
		return (R.drawable.connecting_radar_swipe_s4_t1_00);
	}

	@Override
	public int[] getGuideStepsLayout() {
		// A new array on each call, ordered from step one to step three.
		return (new int[] {R.layout.jalrabex_step1_view_commute,
						   R.layout.jalrabex_step2_view_commute,
			 			   R.layout.jalrabex_step3_view_commute});
	}

	@Override
	public ArrayList<Identifier> getSections() {
		
		ArrayList<Identifier> sections = new ArrayList<Identifier>();
		
		// The tutorials section appears only for English locales and only when the parsed XML
		// yields a commute tutorial link. XMLfunctions parses again on every call. When present it
		// comes first, so voice control sits at index 3 instead of 2, which
		// Device.getVoiceControlPosition() finds.
		if(Locale.getDefault().getLanguage().equalsIgnoreCase("en")){
			// Init XMLfunctions to get tutorial links
			XMLfunctions xmlfunc = new XMLfunctions();
			xmlfunc.setParent(null);
			xmlfunc.parseXML();
			// Only nullness is checked; the link value is not passed to the Identifier.
			if(xmlfunc.commuteTutorialLink != null){
				// Differs from the FAQ entry below only in its type and title string.
				sections.add(new Identifier(Identifier.IDENTIFIER_TYPE_TUTORIALS_COMMUTE, R.drawable.icon_faq, R.string.help_commute_tutorials, R.array.help_commute_h2_faq, COMMUTE_LAYOUTS.TUTORIALS));
			}
		}
		
		// From here the order is fixed: FAQ, basic functions, voice control, tips, contact us;
		// with no tutorials section voice control lands at index 2, matching
		// Device.voiceControlPosition.
		sections.add(new Identifier(Identifier.IDENTIFIER_TYPE_FAQ, R.drawable.icon_faq, R.string.help_commute_h1_faq, R.array.help_commute_h2_faq, COMMUTE_LAYOUTS.FAQ));
		sections.add(new Identifier(Identifier.IDENTIFIER_TYPE_BASIC_FUNCTIONS, R.drawable.icon_basic_functions_commute, R.string.help_commute_h1_basic, R.array.help_commute_h2_basic, COMMUTE_LAYOUTS.HEADSET));
		sections.add(new Identifier(Identifier.IDENTIFIER_TYPE_VOICE_CONTROL, R.drawable.icon_voicecontrol, R.string.help_commute_h1_voice, R.array.help_commute_h2_voice_control, COMMUTE_LAYOUTS.VOICE_CONTROL));
		sections.add(new Identifier(Identifier.IDENTIFIER_TYPE_TIPS, R.drawable.icon_getting_started, R.string.help_commute_h1_tips, R.array.help_commute_h2_tips, COMMUTE_LAYOUTS.TIPS));
		sections.add(new Identifier(Identifier.IDENTIFIER_TYPE_CONTACT_US, R.drawable.icon_contactus, R.string.help_contact, R.array.help_q1_h2_contacts, COMMUTE_LAYOUTS.CONTACTS));
		
		return (sections);
	}

	@Override
	public String getDeviceName() {
		// Returns the same field the base implementation returns.
		return (deviceName);
	}

	@Override
	public String getEmailUrl() {
		// Fixed support form link with this product preselected in its query string.
		return "http://support.example/contact/support.php?product=COMMUTE+Voice+Activated+Handsfree&regarding=Other";
	}

}
