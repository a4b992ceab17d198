/*
 * Describes the Q2 headset through several methods: the drawables and strings for its screens,
 * three setup-guide layouts, its help sections and its support link. getSections builds the help
 * menu from the Q2_LAYOUTS arrays. It adds a tutorials section first only under an English default
 * locale when XMLfunctions reports a Q2 tutorial link. The contact section reuses the Q1 contact
 * layouts and subheadings. DeviceFactory also reads the list-item image through an instance that
 * has no name.
 */
package com.jalrabex.android.device;

import com.jalrabex.android.R;
import com.jalrabex.android.core.XMLfunctions;

import java.util.ArrayList;
import java.util.Locale;

public class Q2Device extends Device
{

    /**
     * Card layouts per help section. FAQ and TUTORIALS list the same eight layouts in the same
     * order, and Q1Device's tutorials reuse these layouts too.
     */
    private interface Q2_LAYOUTS
    {
        public static final int[] VOICE_CONTROL = {
                R.layout.help_q2_voicectrl_01,
                R.layout.help_q2_voicectrl_02,
                R.layout.help_q2_voicectrl_03,
                R.layout.help_q2_voicectrl_04,
                R.layout.help_q2_voicectrl_05,
                R.layout.help_q2_voicectrl_06,
                R.layout.help_q2_make_call,
                R.layout.help_q2_answer
        };

        public static final int[] FAQ = {
                R.layout.help_q2_switch,
                R.layout.help_q2_pair_01,
                R.layout.help_q2_pair_02,
                R.layout.help_q2_charge_01,
                R.layout.help_q2_charge_02,
                R.layout.help_q2_transfer_01,
                R.layout.help_q2_transfer_02,
                R.layout.help_q2_transfer_03
        };

        /**
         * A single card; the same make-call layout also appears in VOICE_CONTROL.
         */
        public static final int[] HEADSET = {
                R.layout.help_q2_make_call,
        };

        /**
         * Q1 contact layouts, paired in getSections with the Q1 contact subheadings.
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
                R.layout.help_q2_tips_01,
                R.layout.help_q2_reset_01,
                R.layout.help_q2_reset_02,
                R.layout.help_q2_reset_03
        };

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


    /**
     * Package-private, so only code in this package, such as DeviceFactory, can create a Q2Device.
     */
    Q2Device(String deviceName)
    {
        super(deviceName);
    }

    //Q2 Specific
    public int getProductImageListItem()
    {
        // DeviceFactory.getDeviceImages calls this on an instance built with a null name, so it
        // must not read deviceName.
        return R.drawable.devicespecific_list_item_q2;
    }

    @Override
    public int getProductImageHomeConnected()
    {
        return R.drawable.devicespecific_home_connected_q2;
    }

    @Override
    public int getProductImageHomeDisconnected()
    {
        return R.drawable.devicespecific_disconnected_q2;
    }

    @Override
    public int getProductImageManageConnected()
    {
        return R.drawable.devicespecific_manage_connected_q2;
    }

    @Override
    public int getProductImageManageDisconnected()
    {
        // Same drawable as the disconnected home image.
        return R.drawable.devicespecific_disconnected_q2;
    }

    @Override
    public int getBluetoothDiscoveringMessage()
    {
        return R.string.bluetooth_discovering_q2;
    }

    @Override
    public int getConnectingRadarImage()
    {
        // Uses the radar drawable named for S4 and T1 rather than one named for Q2.
        return R.drawable.connecting_radar_swipe_s4_t1_00;
    }

    @Override
    public int[] getGuideStepsLayout()
    {
        // Builds a new array on each call, with three guide-step layouts.
        return new int[]
                {
                        R.layout.jalrabex_step1_view_q2,
                        R.layout.jalrabex_step2_view_q2,
                        R.layout.jalrabex_step3_view_q2
                };
    }

    @Override
    public ArrayList<Identifier> getSections()
    {
        ArrayList<Identifier> sections = new ArrayList<Identifier>();

        // Matches any English region, since getLanguage returns only the language code.
        if( Locale.getDefault( ).getLanguage( ).equalsIgnoreCase( "en" ) )
        {

            //populating tutorial links
            XMLfunctions xmlfunc = new XMLfunctions( );
            xmlfunc.setParent( null );
            xmlfunc.parseXML( );


            if( xmlfunc.q2TutorialLink != null )
                sections.add( new Identifier( Identifier.IDENTIFIER_TYPE_TUTORIALS_Q2, R.drawable.icon_faq, R.string.help_q2_tutorials, R.array.help_q2_h2_faq, Q2_LAYOUTS.TUTORIALS ) );
        }

        sections.add( new Identifier( Identifier.IDENTIFIER_TYPE_FAQ, R.drawable.icon_faq, R.string.help_q2_h1_faq, R.array.help_q2_h2_faq, Q2_LAYOUTS.FAQ ) );
        // The basic-functions section uses a Q2-specific icon, while Q1Device uses the shared
        // basic-functions icon.
        sections.add( new Identifier( Identifier.IDENTIFIER_TYPE_BASIC_FUNCTIONS, R.drawable.icon_basic_functions_q2, R.string.help_q2_h1_basic, R.array.help_q2_h2_basic, Q2_LAYOUTS.HEADSET ) );
        sections.add( new Identifier( Identifier.IDENTIFIER_TYPE_VOICE_CONTROL, R.drawable.icon_voicecontrol, R.string.help_q2_h1_voice, R.array.help_q2_h2_voice_control, Q2_LAYOUTS.VOICE_CONTROL ) );
        sections.add( new Identifier( Identifier.IDENTIFIER_TYPE_TIPS, R.drawable.icon_getting_started, R.string.help_q2_h1_tips, R.array.help_q2_h2_tips, Q2_LAYOUTS.TIPS ) );
        // Contact heading, subheadings and layouts are the Q1 resources.
        sections.add( new Identifier( Identifier.IDENTIFIER_TYPE_CONTACT_US, R.drawable.icon_contactus, R.string.help_contact, R.array.help_q1_h2_contacts, Q2_LAYOUTS.CONTACTS ) );

        return sections;
    }

    @Override
    public String getEmailUrl()
    {
        // Fixed support form address with the product name form-encoded in the query.
        return "http://contact-site.example/contact/support.php?product=Q2+Smart+Bluetooth+Headset&regarding=Other";
    }

}
