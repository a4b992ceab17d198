/*
 * Supplies the T1 model's resource ids to the shared Device code: screen drawables, the discovery
 * message, three guide step layouts and the help sections. getSections builds the help menu from
 * T1_LAYOUTS. It puts a tutorials entry first only when the default language is English and a
 * freshly parsed XMLfunctions has a T1 tutorial link, then adds five fixed sections. The class
 * declares no fields of its own, so its methods can be called in any order.
 */
package com.jalrabex.android.device;

import com.jalrabex.android.R;
import com.jalrabex.android.core.XMLfunctions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Extends Device directly, so unlike S3Device it inherits nothing from S4Device, even though its
 * TUTORIALS and CONTACTS arrays match S4Device's.
 */
public class T1Device extends Device {
	
	/**
	 * The name goes to Device's constructor, and nothing else is set here.
	 */
	public T1Device(String name) {
		super(name);
	}
	
	/*
	 * T1 DRAWABLES
	 */

	public int getProductImageListItem() {
		return R.drawable.devicespecific_list_item_t1;
	}

	@Override
	public int getProductImageHomeConnected() {
		return R.drawable.devicespecific_home_connected_t1;
	}

	@Override
	public int getProductImageHomeDisconnected() {
		return R.drawable.devicespecific_disconnected_t1;
	}

	@Override
	public int getProductImageManageConnected() {
		return R.drawable.devicespecific_manage_connected_t1;
	}

	@Override
	public int getProductImageManageDisconnected() {
		// The same drawable as the home disconnected image.
		return R.drawable.devicespecific_disconnected_t1;
	}
	
	@Override
	public int getBluetoothDiscoveringMessage() {
		return R.string.bluetooth_discovering_t1;
	}
	
	@Override
	public int getConnectingRadarImage() {
		return R.drawable.connecting_radar_swipe_s4_t1_00;
	}
	
	/*
	 * T1 LAYOUTS
	 */
	
	private interface T1_LAYOUTS {
		
		/**
		 * Three pages in display order: answer, call info, check battery.
		 */
		public static final int[] VOICE_CONTROL = {
			R.layout.help_t1_answer,
			R.layout.help_t1_call_info,
			R.layout.help_t1_check_battery
		};
		
		/**
		 * Six layouts: the switch page, then pairing and transfer pages; there are no charge or
		 * install pages, unlike S3Device.
		 */
		public static final int[] FAQ = {
			R.layout.help_t1_switch,
			R.layout.help_t1_pair_01,
			R.layout.help_t1_pair_02,
			R.layout.help_t1_transfer_01,
			R.layout.help_t1_transfer_02,
			R.layout.help_t1_transfer_03
		};
		
		public static final int[] HEADSET = {
			R.layout.help_t1_basic_01,
			R.layout.help_t1_basic_02
		};
		
		public static final int[] CONTACTS = {
			R.layout.help_q1_contact_01,
			R.layout.help_q1_contact_02,
			R.layout.help_q1_contact_03,
			R.layout.help_q1_contact_04,
			R.layout.help_q1_contact_05,
			R.layout.help_q1_contact_06
		};
		
		/**
		 * Tips mixes one tips page with three reset pages, in that order.
		 */
		public static final int[] TIPS = {
			R.layout.help_t1_tips_01,
			R.layout.help_t1_reset_01,
			R.layout.help_t1_reset_02,
			R.layout.help_t1_reset_03
		};
		
		/**
		 * The shared help_q2 tutorial layouts, identical to those in S4Device and S3Device.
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
	 * T1 METHODS
	 */

	@Override
	public int[] getGuideStepsLayout() {
		// Builds a new three-entry array on every call, so callers may change it freely.
		return new int[] {
			R.layout.jalrabex_step1_view_t1,
			R.layout.jalrabex_step2_view_t1,
			R.layout.jalrabex_step3_view_t1
		};
	}
	
	@Override
	public ArrayList<Identifier> getSections() {
		
		ArrayList<Identifier> identifiers = new ArrayList<Identifier>();
		
		// A case-insensitive match on the language code: en_US passes and fr_FR skips the parse.
		if(Locale.getDefault().getLanguage().equalsIgnoreCase("en")){
			
			// A new XMLfunctions is created and parsed on every call to getSections.
			XMLfunctions func = new XMLfunctions();
			func.setParent(null);
			func.parseXML();
			
			// The section appears only when t1TutorialLink is non-null after parsing.
			if(func.t1TutorialLink != null){
				Identifier help_q2_tutorials = new Identifier(
						Identifier.IDENTIFIER_TYPE_TUTORIALS_T1,
						R.drawable.icon_faq, 
						R.string.help_q2_tutorials, 
						R.array.help_q2_h2_faq, 
						T1_LAYOUTS.TUTORIALS);
				// Placed at index 0, ahead of the fixed sections.
				identifiers.add(help_q2_tutorials);
			}
			
		}
		
		Identifier help_t1_faq = new Identifier(
				Identifier.IDENTIFIER_TYPE_FAQ,
				R.drawable.icon_faq, 
				R.string.help_t1_h1_faq, 
				R.array.help_t1_h2_faq, 
				T1_LAYOUTS.FAQ);
		
		Identifier help_t1_basic_functions = new Identifier(
				Identifier.IDENTIFIER_TYPE_BASIC_FUNCTIONS,
				R.drawable.icon_basic_functions_t1, 
				R.string.help_t1_h1_basic, 
				R.array.help_t1_h2_basic, 
				T1_LAYOUTS.HEADSET);
		
		Identifier help_t1_voice_control = new Identifier(
				Identifier.IDENTIFIER_TYPE_VOICE_CONTROL,
				R.drawable.icon_voicecontrol, 
				R.string.help_t1_h1_voice,
				R.array.help_t1_h2_voice_control, 
				T1_LAYOUTS.VOICE_CONTROL);
		
		Identifier help_t1_tips = new Identifier(
				Identifier.IDENTIFIER_TYPE_TIPS,
				R.drawable.icon_getting_started, 
				R.string.help_t1_h1_tips, 
				R.array.help_t1_h2_tips, 
				T1_LAYOUTS.TIPS);
		
		Identifier help_contact_us = new Identifier(
				Identifier.IDENTIFIER_TYPE_CONTACT_US, 
				R.drawable.icon_contactus, 
				R.string.help_contact, 
				R.array.help_q1_h2_contacts,
				T1_LAYOUTS.CONTACTS);
		
		// The fixed order is FAQ, basic functions, voice control, tips, contact: 5 entries, or 6
		// with the tutorial first.
		identifiers.addAll(Arrays.asList(
				help_t1_faq,
				help_t1_basic_functions,
				help_t1_voice_control,
				help_t1_tips,
				help_contact_us));
		
		return identifiers;
		
	}
	
	@Override
	public String getDeviceName() {
		// Reads the deviceName field inherited from Device.
		return deviceName;
	}
	
	@Override
	public String getEmailUrl() {
		// The product is fixed in the query string and does not depend on deviceName.
		return "http://www.vendor.example/contact/support.php?product=T1+Rugged+Bluetooth+Headset&regarding=Other";
	}
	
}
