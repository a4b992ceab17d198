/*
 * Describes the Q3 earpiece through several methods: the drawables and strings for its screens,
 * three setup-guide layouts, its help sections and its support link. getSections builds the help
 * menu from the Q3_LAYOUTS arrays. It adds a tutorials section first only under an English default
 * locale when XMLfunctions reports a Q3 tutorial link. Every section except contact uses Q3
 * resources; the contact section reuses the Q1 contact layouts and subheadings.
 */
package com.jalrabex.android.device;

import com.jalrabex.android.R;
import com.jalrabex.android.core.XMLfunctions;

import java.util.ArrayList;
import java.util.Locale;

public class Q3Device extends Device {

    /**
     * FAQ and TUTORIALS hold the same five Q3 layouts in the same order, and TIPS holds the three
     * reset layouts.
     */
    private interface Q3_LAYOUTS
    {
        public static final int[] VOICE_CONTROL = {
                R.layout.help_q3_voicectrl_01,
                R.layout.help_q3_voicectrl_02,
                R.layout.help_q3_voicectrl_03,
                R.layout.help_q3_make_call,
                R.layout.help_q3_answer
        };

        public static final int[] FAQ = {
                R.layout.help_q3_switch,
                R.layout.help_q3_pair_01,
                R.layout.help_q3_pair_02,
                R.layout.help_q3_charge_01,
                R.layout.help_q3_charge_02
        };

        /**
         * A single card; the make-call layout also appears in VOICE_CONTROL, next to the answer
         * layout.
         */
        public static final int[] HEADSET = {
                R.layout.help_q3_make_call,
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
                R.layout.help_q3_reset_01,
                R.layout.help_q3_reset_02,
                R.layout.help_q3_reset_03
        };

        public static final int[] TUTORIALS = {
                R.layout.help_q3_switch,
                R.layout.help_q3_pair_01,
                R.layout.help_q3_pair_02,
                R.layout.help_q3_charge_01,
                R.layout.help_q3_charge_02
        };
    }


    /**
     * Package-private, so only code in this package, such as DeviceFactory, can create a Q3Device.
     */
    Q3Device( String deviceName)
    {
        super( deviceName );
    }


    //Q3 Specific
    public int getProductImageListItem() {
        // DeviceFactory.getDeviceImages calls this on an instance built with a null name, so it
        // must not read deviceName.
        return R.drawable.devicespecific_list_item_q3;
    }

    @Override
    public int getProductImageHomeConnected() {
        return R.drawable.devicespecific_home_connected_q3;
    }

    @Override
    public int getProductImageHomeDisconnected() {
        return R.drawable.devicespecific_disconnected_q3;
    }

    @Override
    public int getProductImageManageConnected() {
        return R.drawable.devicespecific_manage_connected_q3;
    }

    @Override
    public int getProductImageManageDisconnected() {
        // Same drawable as the disconnected home image.
        return R.drawable.devicespecific_disconnected_q3;
    }

    @Override
    public int getBluetoothDiscoveringMessage() {
        return R.string.bluetooth_discovering_q3;
    }

    @Override
    public int getConnectingRadarImage() {
        // Uses the radar drawable named for S4 and T1, as Q2Device does.
        return R.drawable.connecting_radar_swipe_s4_t1_00;
    }

    @Override
    public int[] getGuideStepsLayout() {
        // Builds a new array on each call, with three guide-step layouts.
        return new int[]
                {
                        R.layout.jalrabex_step1_view_q3,
                        R.layout.jalrabex_step2_view_q3,
                        R.layout.jalrabex_step3_view_q3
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


            // The tutorial section uses Q3 heading, subheading and layout resources throughout.
            if( xmlfunc.q3TutorialLink != null )
                sections.add( new Identifier( Identifier.IDENTIFIER_TYPE_TUTORIALS_Q3, R.drawable.icon_faq, R.string.help_q3_tutorials, R.array.help_q3_h2_faq, Q3_LAYOUTS.TUTORIALS ) );
        }

        sections.add( new Identifier( Identifier.IDENTIFIER_TYPE_FAQ, R.drawable.icon_faq, R.string.help_q3_h1_faq, R.array.help_q3_h2_faq, Q3_LAYOUTS.FAQ ) );
        sections.add( new Identifier( Identifier.IDENTIFIER_TYPE_BASIC_FUNCTIONS, R.drawable.icon_basic_functions_q3, R.string.help_q3_h1_basic, R.array.help_q3_h2_basic, Q3_LAYOUTS.HEADSET ) );
        sections.add( new Identifier( Identifier.IDENTIFIER_TYPE_VOICE_CONTROL, R.drawable.icon_voicecontrol, R.string.help_q3_h1_voice, R.array.help_q3_h2_voice_control, Q3_LAYOUTS.VOICE_CONTROL ) );
        sections.add( new Identifier( Identifier.IDENTIFIER_TYPE_TIPS, R.drawable.icon_getting_started, R.string.help_q3_h1_tips, R.array.help_q3_h2_tips, Q3_LAYOUTS.TIPS ) );
        // Contact subheadings and layouts come from the Q1 resources shared by all three Q
        // devices.
        sections.add( new Identifier( Identifier.IDENTIFIER_TYPE_CONTACT_US, R.drawable.icon_contactus, R.string.help_contact, R.array.help_q1_h2_contacts, Q3_LAYOUTS.CONTACTS ) );

        return sections;
    }

    @Override
    public String getEmailUrl()
    {
        // Fixed support form address with the product name form-encoded in the query.
        return "http://contact-site.example/contact/support.php?product=Q3+Premium+Smartphone+Earpiece&regarding=Other";
    }
}
