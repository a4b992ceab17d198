/*
 * Supplies resources for a second headset model in the same shape as CommuteDevice: screen
 * drawables and strings, three guide layouts and the help sections. Its sections follow the same
 * order, led by a tutorials section only for an English default locale when XMLfunctions reports a
 * connect tutorial link. getDeviceName is inherited from Device.
 */
package com.jalrabex.android.device;

import com.jalrabex.android.R;
import com.jalrabex.android.core.XMLfunctions;

import java.util.ArrayList;
import java.util.Locale;

public class ConnectDevice extends Device{
	
	/**
	 * Help layouts for each section
	 */
	private interface CONNECT_LAYOUTS
	{
		/**
		 * Interface constants are static and shared; the arrays stay mutable, so an edit to an
		 * element reaches every later section that uses it.
		 */
		final int[] FAQ = new int[] {R.layout.help_connect_switch,
									R.layout.help_connect_pair_01,
									R.layout.help_connect_pair_02,
									R.layout.help_connect_charge_01,
									R.layout.help_connect_charge_02};
		
		/**
		 * A single layout, which is also the fourth entry of VOICE_CONTROL.
		 */
		final int[] HEADSET = new int[] {R.layout.help_connect_make_call};
		
		final int[] VOICE_CONTROL = new int[] {R.layout.help_connect_voicectrl_01,
											   R.layout.help_connect_voicectrl_02,
											   R.layout.help_connect_voicectrl_03,
											   R.layout.help_connect_make_call,
											   R.layout.help_connect_answer};
		
		final int[] TIPS = new int[] {R.layout.help_connect_reset_01,
									  R.layout.help_connect_reset_02,
									  R.layout.help_connect_reset_03};
		
		final int[] CONTACTS = new int[] {R.layout.help_q1_contact_01,
				R.layout.help_q1_contact_02,
				R.layout.help_q1_contact_03,
				R.layout.help_q1_contact_04,
				R.layout.help_q1_contact_05,
				R.layout.help_q1_contact_06};
		
		/**
		 * A separate array with the same elements as FAQ in the same order, so changing one leaves
		 * the other alone, whereas CommuteDevice's TUTORIALS is its FAQ array itself.
		 */
		final int[] TUTORIALS = new int[] {R.layout.help_connect_switch,
				R.layout.help_connect_pair_01,
				R.layout.help_connect_pair_02,
				R.layout.help_connect_charge_01,
				R.layout.help_connect_charge_02};
									    								    	
	}
	
	/**
	 * Package-private, so only classes in com.jalrabex.android.device can create one.
	 */
	ConnectDevice(String deviceName)
	{
		super(deviceName);
	}

	public int getProductImageListItem() {
		return (R.drawable.devicespecific_list_item_connect);
	}

	@Override
	public int getProductImageHomeConnected() {
		return (R.drawable.devicespecific_home_connected_connect);
	}

	@Override
	public int getProductImageHomeDisconnected() {
		return (R.drawable.devicespecific_disconnected_connect);
	}

	@Override
	public int getProductImageManageConnected() {
		return (R.drawable.devicespecific_manage_connected_connect);
	}

	@Override
	public int getProductImageManageDisconnected() {
		// Same drawable as the home disconnected image.
		return (R.drawable.devicespecific_disconnected_connect);
	}

	@Override
	public int getBluetoothDiscoveringMessage() {
		return (R.string.bluetooth_discovering_connect);
	}

	@Override
	public int getConnectingRadarImage() {
		return (R.drawable.connecting_radar_swipe_s4_t1_00);
	}

	@Override
	public int[] getGuideStepsLayout() {
		return (new int[] {R.layout.jalrabex_step1_view_connect,
						   R.layout.jalrabex_step2_view_connect,
			 			   R.layout.jalrabex_step3_view_connect});
	}

	@Override
	public ArrayList<Identifier> getSections() {
		
		ArrayList<Identifier> sections = new ArrayList<Identifier>();
		
		// Same gate as CommuteDevice, checking connectTutorialLink on a freshly parsed
		// XMLfunctions; when the tutorials section is added, voice control moves from index 2 to
		// 3.
		if(Locale.getDefault().getLanguage().equalsIgnoreCase("en")){
			// Init XMLfunctions to get tutorial links
			XMLfunctions xmlfunc = new XMLfunctions();
			xmlfunc.setParent(null);
			xmlfunc.parseXML();
			if(xmlfunc.connectTutorialLink != null){
				// Pairs the FAQ sub-heading array with the separate TUTORIALS layouts.
				sections.add(new Identifier(Identifier.IDENTIFIER_TYPE_TUTORIALS_CONNECT, R.drawable.icon_faq, R.string.help_connect_tutorials, R.array.help_connect_h2_faq, CONNECT_LAYOUTS.TUTORIALS));
			}
		}
		
		// The order from here is fixed: FAQ, basic functions, voice control, tips, contact us.
		sections.add(new Identifier(Identifier.IDENTIFIER_TYPE_FAQ, R.drawable.icon_faq, R.string.help_connect_h1_faq, R.array.help_connect_h2_faq, CONNECT_LAYOUTS.FAQ));
		sections.add(new Identifier(Identifier.IDENTIFIER_TYPE_BASIC_FUNCTIONS, R.drawable.icon_basic_functions_connect, R.string.help_connect_h1_basic, R.array.help_connect_h2_basic, CONNECT_LAYOUTS.HEADSET));
		sections.add(new Identifier(Identifier.IDENTIFIER_TYPE_VOICE_CONTROL, R.drawable.icon_voicecontrol, R.string.help_connect_h1_voice, R.array.help_connect_h2_voice_control, CONNECT_LAYOUTS.VOICE_CONTROL));
		sections.add(new Identifier(Identifier.IDENTIFIER_TYPE_TIPS, R.drawable.icon_getting_started, R.string.help_connect_h1_tips, R.array.help_connect_h2_tips, CONNECT_LAYOUTS.TIPS));
		sections.add(new Identifier(Identifier.IDENTIFIER_TYPE_CONTACT_US, R.drawable.icon_contactus, R.string.help_contact, R.array.help_q1_h2_contacts, CONNECT_LAYOUTS.CONTACTS));
		
		return (sections);
	}

	@Override
	public String getEmailUrl() {
		// Fixed support form link with this product preselected in its query string.
		return "http://support.example/contact/support.php?product=CONNECT+Bluetooth+Earpiece&regarding=Other&connect=showit";
	}

}
