/*
 * Supplies the S4 model's resource ids to the shared Device code and is also the base class of
 * S3Device, which replaces most of these methods. Drawables and the discovery message are plain
 * lookups, and getGuideStepsLayout returns three guide step layouts. getSections turns the arrays
 * in S4_LAYOUTS into an ordered list of Identifier help sections. The tutorials section goes in
 * front only when the default language is English and a newly parsed XMLfunctions has a non-null
 * S4 tutorial link.
 */
package com.jalrabex.android.device;

import com.jalrabex.android.R;
import com.jalrabex.android.core.XMLfunctions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * S3Device extends this class and inherits getDeviceName from it, so a change there reaches both
 * models.
 */
public class S4Device extends Device {
	
	public S4Device(String name) {
		super(name);
	}
	
	/*
	 * S4 DRAWABLES
	 */

	public int getProductImageListItem() {
		// S3Device overrides this with its own list drawable.
		return R.drawable.devicespecific_list_item_s4;
	}

	@Override
	public int getProductImageHomeConnected() {
		return R.drawable.devicespecific_home_connected_s4;
	}

	@Override
	public int getProductImageHomeDisconnected() {
		return R.drawable.devicespecific_disconnected_s4;
	}

	@Override
	public int getProductImageManageConnected() {
		return R.drawable.devicespecific_manage_connected_s4;
	}

	@Override
	public int getProductImageManageDisconnected() {
		// The same disconnected drawable as the home screen, so both screens change together.
		return R.drawable.devicespecific_disconnected_s4;
	}
	
	@Override
	public int getBluetoothDiscoveringMessage() {
		return R.string.bluetooth_discovering_s4;
	}

	@Override
	public int getConnectingRadarImage() {
		return R.drawable.connecting_radar_swipe_s4_t1_00;
	}
	
	/*
	 * S4 LAYOUTS
	 */

	private interface S4_LAYOUTS {
		
		/**
		 * Six voice control pages come first, then the make-call and answer-call layouts: eight
		 * ids in display order.
		 */
		public static final int[] VOICE_CONTROL = {		
			R.layout.help_s4_voicectrl_01,	
			R.layout.help_s4_voicectrl_02,	
			R.layout.help_s4_voicectrl_03,	
			R.layout.help_s4_voicectrl_04,	
			R.layout.help_s4_voicectrl_05,	
			R.layout.help_s4_voicectrl_06,	
			R.layout.help_s4_make_call,
			R.layout.help_s4_answer_calls
		};
		
		/**
		 * Nine layouts: pairing, charging and transfer pages, then install, in that order.
		 */
		public static final int[] FAQ = {
			R.layout.help_s4_pair_01,
			R.layout.help_s4_pair_02,
			R.layout.help_s4_charge_01,
			R.layout.help_s4_charge_02,
			R.layout.help_s4_transfer_01,
			R.layout.help_s4_transfer_02,
			R.layout.help_s4_transfer_03,
			R.layout.help_s4_install_01,
			R.layout.help_s4_install_02
		};
		
		/**
		 * Shown under the basic functions heading: hands-free, battery and reconnect pairs.
		 */
		public static final int[] HEADSET = {
			R.layout.help_s4_handsfree_01,
			R.layout.help_s4_handsfree_02,
			R.layout.help_s4_battery_01,
			R.layout.help_s4_battery_02,
			R.layout.help_s4_reconnect_01,
			R.layout.help_s4_reconnect_02
		};
		
		public static final int[] CONTACTS = {
			R.layout.help_q1_contact_01,
			R.layout.help_q1_contact_02,
			R.layout.help_q1_contact_03,
			R.layout.help_q1_contact_04,
			R.layout.help_q1_contact_05,
			R.layout.help_q1_contact_06
		};
		
		public static final int[] TIPS = {
			R.layout.help_s4_tips_01,
			R.layout.help_s4_tips_02,
			R.layout.help_s4_tips_03,
			R.layout.help_s4_tips_04
		};
		
		/**
		 * The shared help_q2 tutorial layouts, identical to those in S3Device and T1Device.
		 */
		public static final int[] TUTORIALS = {
			R.layout.help_q2_switch,
			R.layout.help_q2_pair_01,
			R.layout.help_q2_pair_02,
			R.layout.help_q2_charge_01,
			R.layout.help_q2_charge_02,
			R.layout.help_q2_transfer_01,
			R.layout.help_q2_transfer_02,
			R.layout.help_q2_transfer_03
		};
		
	}
	
	/*
	 * S4 METHODS
	 */

	@Override
	public int[] getGuideStepsLayout() {
		// A fresh array per call with one entry per guide step.
		return new int[] {
			R.layout.jalrabex_step1_view_s4,
			R.layout.jalrabex_step2_view_s4,
			R.layout.jalrabex_step3_view_s4
		};
	}
	
	@Override
	public ArrayList<Identifier> getSections() {
		
		ArrayList<Identifier> identifiers = new ArrayList<Identifier>();
		
		// Locale.getLanguage returns a lowercase code, so any English locale variant such as en_US
		// or en_AU passes, and every other language skips the parse.
		if(Locale.getDefault().getLanguage().equalsIgnoreCase("en")){
			
			// A new parser is built and parseXML is run each time the sections are requested;
			// nothing is cached between calls.
			XMLfunctions func = new XMLfunctions();
			func.setParent(null);
			func.parseXML();
			
			// Only a non-null s4TutorialLink adds the tutorials section.
			if(func.s4TutorialLink != null){
				Identifier help_q2_tutorials = new Identifier(
						Identifier.IDENTIFIER_TYPE_TUTORIALS_S4,
						R.drawable.icon_faq, 
						R.string.help_q2_tutorials,
						R.array.help_q2_h2_faq, 
						S4_LAYOUTS.TUTORIALS);
				// Added before the fixed sections, so it becomes index 0 and shifts the rest down
				// by one.
				identifiers.add(help_q2_tutorials);
			}
			
		}
		
		Identifier help_s4_faq = new Identifier(
				Identifier.IDENTIFIER_TYPE_FAQ,
				R.drawable.icon_faq, 
				R.string.help_s4_h1_faq,
				R.array.help_s4_h2_faq, 
				S4_LAYOUTS.FAQ);
		
		Identifier help_s4_basic_functions = new Identifier(
				Identifier.IDENTIFIER_TYPE_BASIC_FUNCTIONS,
				R.drawable.icon_basic_functions_s4, 
				R.string.help_s4_h1_basic,
				R.array.help_s4_h2_basic, 
				S4_LAYOUTS.HEADSET);
		
		Identifier help_s4_voice_control = new Identifier(
				Identifier.IDENTIFIER_TYPE_VOICE_CONTROL,
				R.drawable.icon_voicecontrol, 
				R.string.help_s4_h1_voice,
				R.array.help_s4_h2_voice_control, 
				S4_LAYOUTS.VOICE_CONTROL);
		
		Identifier help_s4_tips = new Identifier(
				Identifier.IDENTIFIER_TYPE_TIPS,
				R.drawable.icon_getting_started, 
				R.string.help_s4_h1_tips,
				R.array.help_s4_h2_tips, 
				S4_LAYOUTS.TIPS);
		
		Identifier help_contact_us = new Identifier(
				Identifier.IDENTIFIER_TYPE_CONTACT_US, 
				R.drawable.icon_contactus, 
				R.string.help_contact, 
				R.array.help_q1_h2_contacts, 
				S4_LAYOUTS.CONTACTS);
		
		// The fixed order is FAQ, basic functions, voice control, tips, contact, so the list holds
		// 5 entries, or 6 when the tutorial was added.
		identifiers.addAll(Arrays.asList(
				help_s4_faq,
				help_s4_basic_functions,
				help_s4_voice_control,
				help_s4_tips,
				help_contact_us));
		
		return identifiers;
	}
	
	@Override
	public String getDeviceName() {
		// Returns the deviceName field from Device; S3Device inherits this method.
		return deviceName;
	}
	
	@Override
	public String getEmailUrl() {
		// The product is fixed in the query string and does not depend on deviceName.
		return "http://www.vendor.example/contact/support.php?product=S4+True+Handsfree&regarding=Other";
	}
	
}
