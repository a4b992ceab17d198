/*
 * Gives the S3 model its own resource ids while extending S4Device rather than Device. It
 * overrides every drawable, message, guide, help-section and email method, so of S4Device's own
 * methods only getDeviceName is inherited unchanged. getSections builds the help menu from
 * S3_LAYOUTS and ends with five fixed sections. An English-only tutorials entry goes in front when
 * a freshly parsed XMLfunctions has an S3 tutorial link.
 */
package com.jalrabex.android.device;

import com.jalrabex.android.R;
import com.jalrabex.android.core.XMLfunctions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Because it subclasses S4Device, an S3Device also passes any instanceof S4Device check.
 */
public class S3Device extends S4Device {
	
	/**
	 * Goes through S4Device's constructor, which passes the name on to Device.
	 */
	public S3Device(String name) {
		super(name);
	}
	
	/*
	 * S3 DRAWABLES
	 */
	
	@Override
	public int getProductImageListItem() {
		return R.drawable.devicespecific_list_item_s3;
	}

	@Override
	public int getProductImageHomeConnected() {
		return R.drawable.devicespecific_home_connected_s3;
	}

	@Override
	public int getProductImageHomeDisconnected() {
		return R.drawable.devicespecific_disconnected_s3;
	}

	@Override
	public int getProductImageManageConnected() {
		return R.drawable.devicespecific_manage_connected_s3;
	}

	@Override
	public int getProductImageManageDisconnected() {
		return R.drawable.devicespecific_disconnected_s3;
	}
	
	@Override
	public int getBluetoothDiscoveringMessage() {
		return R.string.bluetooth_discovering_s3;
	}
	
	@Override
	public int getConnectingRadarImage() {
		// This returns the same id S4Device would.
		return R.drawable.connecting_radar_swipe_s4_t1_00;
	}
	
	/*
	 * S3 LAYOUTS
	 */

	private interface S3_LAYOUTS {
		
		/**
		 * help_s3_make_call appears here and again first in HEADSET, so editing that layout
		 * affects both sections.
		 */
		public static final int[] VOICE_CONTROL = {
			R.layout.help_s3_answer_calls,
			R.layout.help_s3_make_call
		};
		
		/**
		 * Ten layouts in display order, starting with the switch page ahead of the pairing,
		 * charging, transfer and install pairs.
		 */
		public static final int[] FAQ = {
			R.layout.help_s3_switch,
			R.layout.help_s3_pair_01,
			R.layout.help_s3_pair_02,
			R.layout.help_s3_charge_01,
			R.layout.help_s3_charge_02,
			R.layout.help_s3_transfer_01,
			R.layout.help_s3_transfer_02,
			R.layout.help_s3_transfer_03,
			R.layout.help_s3_install_01,
			R.layout.help_s3_install_02
		};
		
		public static final int[] HEADSET = {
			R.layout.help_s3_make_call,
			R.layout.help_s3_reconnect_01,
			R.layout.help_s3_reconnect_02
		};
		
		/**
		 * The same six shared help_q1 contact layouts appear in every device class, alongside the
		 * shared help_q1_h2_contacts subtitles.
		 */
		public static final int[] CONTACTS = {
			R.layout.help_q1_contact_01,
			R.layout.help_q1_contact_02,
			R.layout.help_q1_contact_03,
			R.layout.help_q1_contact_04,
			R.layout.help_q1_contact_05,
			R.layout.help_q1_contact_06
		};
		
		public static final int[] TIPS = {
			R.layout.help_s3_tips_01,
			R.layout.help_s3_tips_02,
			R.layout.help_s3_tips_03,
			R.layout.help_s3_tips_04
		};
		
		/**
		 * Uses the shared help_q2 layouts; S4Device and T1Device list the identical eight entries.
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
	 * S3 METHODS
	 */

	@Override
	public int[] getGuideStepsLayout() {
		// The trailing comma is legal in a Java array initialiser and adds no element, so there
		// are still three steps; a new array is returned on each call.
		return new int[] {
			R.layout.jalrabex_step1_view_s3,
			R.layout.jalrabex_step2_view_s3,
			R.layout.jalrabex_step3_view_s3,
		};
	}
	
	@Override
	public ArrayList<Identifier> getSections() {
		
		ArrayList<Identifier> identifiers = new ArrayList<Identifier>();
		
		// Only a default language code of "en" triggers the parse, compared without regard to
		// case.
		if(Locale.getDefault().getLanguage().equalsIgnoreCase("en")){
			
			// A new parser is built and parsed on each call to getSections.
			XMLfunctions func = new XMLfunctions();
			func.setParent(null);
			func.parseXML();
			
			// Tests s3TutorialLink, while the strings, subtitles and layouts used are the q2 set
			// that S4Device and T1Device also use.
			if(func.s3TutorialLink != null){
				Identifier help_q2_tutorials = new Identifier(
						Identifier.IDENTIFIER_TYPE_TUTORIALS_S3,
						R.drawable.icon_faq, 
						R.string.help_q2_tutorials,
						R.array.help_q2_h2_faq, 
						S3_LAYOUTS.TUTORIALS);
				// When added, it is index 0 ahead of the fixed sections.
				identifiers.add(help_q2_tutorials);
			}
			
		}
		
		Identifier help_s3_faq = new Identifier(
				Identifier.IDENTIFIER_TYPE_FAQ,
				R.drawable.icon_faq, 
				R.string.help_s3_h1_faq,
				R.array.help_s3_h2_faq, 
				S3_LAYOUTS.FAQ);
		
		Identifier help_s3_basic_functions = new Identifier(
				Identifier.IDENTIFIER_TYPE_BASIC_FUNCTIONS,
				R.drawable.icon_basic_functions_s3,
				R.string.help_s3_h1_basic,
				R.array.help_s3_h2_basic, 
				S3_LAYOUTS.HEADSET);
		
		Identifier help_s3_voice_control = new Identifier(
				Identifier.IDENTIFIER_TYPE_VOICE_CONTROL,
				R.drawable.icon_voicecontrol, 
				R.string.help_s3_h1_voice,
				R.array.help_s3_h2_voice_control, 
				S3_LAYOUTS.VOICE_CONTROL);
		
		Identifier help_s3_tips = new Identifier(
				Identifier.IDENTIFIER_TYPE_TIPS,
				R.drawable.icon_getting_started, 
				R.string.help_s3_h1_tips,
				R.array.help_s3_h2_tips, 
				S3_LAYOUTS.TIPS);
		
		Identifier help_contact_us = new Identifier(
				Identifier.IDENTIFIER_TYPE_CONTACT_US, 
				R.drawable.icon_contactus, 
				R.string.help_contact, 
				R.array.help_q1_h2_contacts,
				S3_LAYOUTS.CONTACTS);
		
		// The order is FAQ, basic functions, voice control, tips, contact, giving 5 entries, or 6
		// with the tutorial first.
		identifiers.addAll(Arrays.asList(
				help_s3_faq,
				help_s3_basic_functions,
				help_s3_voice_control,
				help_s3_tips,
				help_contact_us));
		
		return identifiers;
		
	}
	
	@Override
	public String getEmailUrl() {
		// Overrides S4Device's address, so S3 support requests name their own product.
		return "http://www.vendor.example/contact/support.php?product=Sense+Speakerphone&regarding=Other";
	}
	
}
