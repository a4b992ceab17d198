/*
 * Supplies the Ribbon model's resource ids to the shared Device code: drawables for the list, home
 * and manage screens, the discovery message, three guide step layouts and the help sections.
 * getSections builds the help menu from the arrays in RIBBON_LAYOUTS. It puts a tutorials entry
 * first only when the default language is English and a freshly parsed XMLfunctions reports a
 * ribbon tutorial link. The class declares no fields of its own, so its methods can be called in
 * any order.
 */
package com.jalrabex.android.device;

import com.jalrabex.android.R;
import com.jalrabex.android.core.XMLfunctions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class RibbonDevice extends Device {
	
	/**
	 * The name is handed to Device's constructor, and nothing else is set here.
	 */
	public RibbonDevice(String name) {
		super(name);
	}
	
	/*
	 * RIBBON DRAWABLES
	 */

	public int getProductImageListItem() {
		return R.drawable.devicespecific_list_item_ribbon;
	}

	@Override
	public int getProductImageHomeConnected() {
		return R.drawable.devicespecific_home_connected_ribbon;
	}

	@Override
	public int getProductImageHomeDisconnected() {
		return R.drawable.devicespecific_disconnected_ribbon;
	}

	@Override
	public int getProductImageManageConnected() {
		return R.drawable.devicespecific_manage_connected_ribbon;
	}

	@Override
	public int getProductImageManageDisconnected() {
		// The home and manage screens share one disconnected drawable; only their connected images
		// differ.
		return R.drawable.devicespecific_disconnected_ribbon;
	}
	
	@Override
	public int getBluetoothDiscoveringMessage() {
		return R.string.bluetooth_discovering_ribbon;
	}
	
	@Override
	public int getConnectingRadarImage() {
		// S4Device, S3Device and T1Device return this same radar id.
		return R.drawable.connecting_radar_swipe_s4_t1_00;
	}

	/*
	 * RIBBON LAYOUTS
	 */

	private interface RIBBON_LAYOUTS {
		
		/**
		 * Interface fields are implicitly static final, but the arrays stay mutable, and
		 * getSections passes them on without copying.
		 */
		public static final int[] VOICE_CONTROL = {
			R.layout.help_ribbon_answer,
			R.layout.help_ribbon_check_battery
		};
		
		public static final int[] FAQ = {
			R.layout.help_ribbon_pair_01,
			R.layout.help_ribbon_pair_02
		};
		
		public static final int[] HEADSET = {
			R.layout.help_ribbon_basic_01,
			R.layout.help_ribbon_basic_02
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
			R.layout.help_ribbon_tips_01,
			R.layout.help_ribbon_tips_02,
			R.layout.help_ribbon_tips_03,
			R.layout.help_ribbon_tips_04,
			R.layout.help_ribbon_tips_05,
			R.layout.help_ribbon_tips_06
		};
		
		/**
		 * Holds the same two pairing layouts as FAQ, and getSections also pairs it with the FAQ
		 * subtitle array.
		 */
		public static final int[] TUTORIALS = {
			R.layout.help_ribbon_pair_01,
			R.layout.help_ribbon_pair_02
		};
		
	}
	
	/*
	 * RIBBON METHODS
	 */

	@Override
	public int[] getGuideStepsLayout() {
		// A new array is built on each call, so a caller that changes it does not affect later
		// calls; it has one entry per guide step.
		return new int[] {
			R.layout.jalrabex_step1_view_ribbon,
			R.layout.jalrabex_step2_view_ribbon,
			R.layout.jalrabex_step3_view_ribbon
		};
	}
	
	@Override
	public ArrayList<Identifier> getSections() {
		
		ArrayList<Identifier> identifiers = new ArrayList<Identifier>();
		
		// Locale.getLanguage gives the lowercase language code, so en_US and en_GB both pass,
		// while de_DE skips the tutorial lookup entirely.
		if(Locale.getDefault().getLanguage().equalsIgnoreCase("en")){
			
			// A new parser is built and parseXML is run on every call, so each rebuild of the menu
			// costs one parse.
			XMLfunctions func = new XMLfunctions();
			func.setParent(null);
			func.parseXML();
			
			// The section appears only if ribbonTutorialLink is non-null once parseXML has
			// returned.
			if(func.ribbonTutorialLink != null){
				Identifier help_ribbon_tutorials = new Identifier(
						Identifier.IDENTIFIER_TYPE_TUTORIALS_RIBBON,
						R.drawable.icon_faq, 
						R.string.help_ribbon_tutorials,
						R.array.help_ribbon_h2_faq, 
						RIBBON_LAYOUTS.TUTORIALS);
				// It is added before the fixed sections, so when present it sits at index 0 and
				// the others move to indexes 1 to 5.
				identifiers.add(help_ribbon_tutorials);
			}
			
		}
		
		Identifier help_ribbon_faq = new Identifier(
				Identifier.IDENTIFIER_TYPE_FAQ,
				R.drawable.icon_faq, 
				R.string.help_ribbon_h1_faq,
				R.array.help_ribbon_h2_faq, 
				RIBBON_LAYOUTS.FAQ);
		
		Identifier help_ribbon_basic_functions = new Identifier(
				Identifier.IDENTIFIER_TYPE_BASIC_FUNCTIONS,
				R.drawable.icon_basic_functions_ribbon, 
				R.string.help_ribbon_h1_basic,
				R.array.help_ribbon_h2_basic, 
				RIBBON_LAYOUTS.HEADSET);
		
		Identifier help_ribbon_voice_control = new Identifier(
				Identifier.IDENTIFIER_TYPE_VOICE_CONTROL,
				R.drawable.icon_voicecontrol, 
				R.string.help_ribbon_h1_voice,
				R.array.help_ribbon_h2_voice_control, 
				RIBBON_LAYOUTS.VOICE_CONTROL);
		
		Identifier help_ribbon_tips = new Identifier(
				Identifier.IDENTIFIER_TYPE_TIPS,
				R.drawable.icon_getting_started, 
				R.string.help_ribbon_h1_tips,
				R.array.help_ribbon_h2_tips, 
				RIBBON_LAYOUTS.TIPS);
		
		Identifier help_contact_us = new Identifier(
				Identifier.IDENTIFIER_TYPE_CONTACT_US, 
				R.drawable.icon_contactus, 
				R.string.help_contact, 
				R.array.help_q1_h2_contacts, 
				RIBBON_LAYOUTS.CONTACTS);
		
		// The order is fixed: FAQ, basic functions, voice control, tips, contact. The result has 5
		// entries, or 6 with the tutorial in front.
		identifiers.addAll(Arrays.asList(
				help_ribbon_faq,
				help_ribbon_basic_functions,
				help_ribbon_voice_control,
				help_ribbon_tips,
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
		return "http://www.vendor.example/contact/support.php?product=RIBBON+Stereo+Bluetooth+Streamer&regarding=Other";
	}
	
}
