/*
 * Describes the Q1 headset to the app through several methods. They return the drawables and
 * strings for its home, manage, list and pairing screens, its three setup-guide layouts, its help
 * sections and its support contact link. getSections builds the help menu from the Q1_LAYOUTS
 * arrays and puts a tutorials section first only under an English default locale, and only when
 * XMLfunctions reports a Q1 tutorial link. getFirmwareVersion downloads an updater XML file and
 * reads its FirmwareVersion element.
 */
package com.jalrabex.android.device;

import com.jalrabex.android.R;
import com.jalrabex.android.core.XMLfunctions;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class Q1Device extends Device
{

    /**
     * Address of the updater XML that getFirmwareVersion downloads and parses.
     */
    protected static final String Q1URLXMLUPDATER = "http://firmware-host.example/firmware/q1/q1_updater_1_12.xml";

    /**
     * Card layout lists, one per help section. Interface fields are implicitly public static
     * final, and every Identifier built from them shares these same arrays.
     */
    private interface Q1_LAYOUTS
    {
        public static final int[] VOICE_CONTROL = {
            R.layout.help_q1_voicectrl_01,
            R.layout.help_q1_voicectrl_02,
            R.layout.help_q1_voicectrl_03,
            R.layout.help_q1_voicectrl_04,
            R.layout.help_q1_voicectrl_05,
            R.layout.help_q1_voicectrl_06
        };

        public static final int[] FAQ = {
            R.layout.help_q1_reset_01,
            R.layout.help_q1_reset_02,
            R.layout.help_q1_reset_03,
            R.layout.help_q1_reset_04,
            R.layout.help_q1_switch
        };

        /**
         * Layouts for the basic-functions section, paired in getSections with the
         * help_q1_h2_headset subheadings.
         */
        public static final int[] HEADSET = {
            R.layout.help_q1_receive_call,
            R.layout.help_q1_button_answer,
            R.layout.help_q1_redial,
            R.layout.help_q1_return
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
            R.layout.help_q1_tips_01,
            R.layout.help_q1_tips_02
        };


        // reuses the Q2 tutorial layouts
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
     * DeviceFactory.createDevice passes the matched product name here.
     * DeviceFactory.getDeviceImages passes null, because it only needs a constant drawable id.
     */
    public Q1Device( String deviceName )
    {
        super( deviceName );
    }

    @Override
    public int getProductImageHomeConnected() {
        return R.drawable.devicespecific_home_connected_q1;
    }

    //Q1 Specific
    public int getProductImageListItem() {
        // DeviceFactory.getDeviceImages calls this on an instance built with a null name, so the
        // method must not depend on deviceName.
        return R.drawable.devicespecific_list_item_q1;
    }
    @Override
    public int getProductImageHomeDisconnected() {
        return R.drawable.devicespecific_disconnected_q1;
    }

    @Override
    public int getProductImageManageConnected() {
        return R.drawable.devicespecific_manage_connected_q1;
    }

    /**
     * The disconnected home screen and the disconnected manage screen share one drawable.
     */
    @Override
    public int getProductImageManageDisconnected() {
        return R.drawable.devicespecific_disconnected_q1;
    }

    @Override
    public int getBluetoothDiscoveringMessage()
    {
        return R.string.bluetooth_discovering_q1;
    }

    @Override
    public int getConnectingRadarImage() {
       return R.drawable.connecting_radar_swipe_00;
    }

    @Override
    public int[] getGuideStepsLayout() {
        // Builds a new array on each call, with one layout per setup-guide step (three steps).
        return new int[]
                {
                        R.layout.jalrabex_step1_view_q1,
                        R.layout.jalrabex_step2_view_q1,
                        R.layout.jalrabex_step3_view_q1
                };
    }

    /**
     * Blocks on network I/O. Returns the text of the first FirmwareVersion element in the updater
     * XML, or null when the request, the parse or the parser setup fails. Each caught failure is
     * only logged.
     */
    @Override
    public String getFirmwareVersion()
    {
        URLConnection urlConn = null;
        try
        {
            URL url = new URL( Q1URLXMLUPDATER );
            // openConnection only creates the connection object; the request goes out in
            // getInputStream below. Network errors are therefore caught by the second try block's
            // IOException handler.
            urlConn = url.openConnection( );
        } catch (IOException ioe)
        {
            ioe.printStackTrace();
        }

        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance( );
            try
            {
                // the downloaded XML must not pull in external entities
                dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
                dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            } catch ( ParserConfigurationException ignored )
            {
                // the parser does not support these features
            }
            DocumentBuilder db = dbf.newDocumentBuilder( );
            // The whole response stream is parsed into a DOM tree before any element is looked up.
            Document doc = db.parse( urlConn.getInputStream() );

            // Takes the first FirmwareVersion element at any depth under the root. The element
            // must exist and have a child node: a null from item(0) or getFirstChild() would throw
            // NullPointerException, which none of the catch blocks handle.
            Node firm = doc.getDocumentElement( ).getElementsByTagName( "FirmwareVersion" )
                    .item( 0 );
            // For an element such as <FirmwareVersion>2.0</FirmwareVersion>, the first child is
            // the text node and this returns "2.0".
            return firm.getFirstChild( ).getNodeValue( );
        } catch ( ParserConfigurationException parserError )
        {
            System.err.println( "Parser Configuration Error" );
            parserError.printStackTrace( );
        } catch (IOException fileException)
        {
            System.err.println( "File IO Error" );
            fileException.printStackTrace( );
        } catch (SAXException e) {
            e.printStackTrace( );
        }

        // Reached after any caught failure, so callers must handle a null version.
        return null;
    }

    @Override
    public ArrayList<Identifier> getSections( )
    {
        ArrayList<Identifier> sections = new ArrayList<Identifier>();

        // getLanguage returns only the language code, for example "en" for both en_US and en_GB,
        // so every English region passes.
        if( Locale.getDefault( ).getLanguage( ).equalsIgnoreCase( "en" ) )
        {

            //populating tutorial links
            XMLfunctions xmlfunc = new XMLfunctions( );
            xmlfunc.setParent( null );
            // A new XMLfunctions is created and parsed on every call, so whether tutorials are
            // shown is worked out again each time getSections runs.
            xmlfunc.parseXML( );


            // The tutorial heading and subheadings are Q2 resources, matching the reused Q2
            // tutorial layouts.
            if( xmlfunc.q1TutorialLink != null )
                sections.add( new Identifier( Identifier.IDENTIFIER_TYPE_TUTORIALS_Q1, R.drawable.icon_faq, R.string.help_q2_tutorials, R.array.help_q2_h2_faq, Q1_LAYOUTS.TUTORIALS ) );
        }

        sections.add( new Identifier( Identifier.IDENTIFIER_TYPE_FAQ, R.drawable.icon_faq, R.string.help_q1_h1_faq, R.array.help_q1_h2_faq, Q1_LAYOUTS.FAQ ) );
        sections.add( new Identifier( Identifier.IDENTIFIER_TYPE_BASIC_FUNCTIONS, R.drawable.icon_basic_functions, R.string.help_q1_h1_basic, R.array.help_q1_h2_headset, Q1_LAYOUTS.HEADSET ) );
        sections.add( new Identifier( Identifier.IDENTIFIER_TYPE_VOICE_CONTROL, R.drawable.icon_voicecontrol, R.string.help_q1_h1_voice, R.array.help_q1_h2_voice_control, Q1_LAYOUTS.VOICE_CONTROL ) );
        sections.add( new Identifier( Identifier.IDENTIFIER_TYPE_TIPS, R.drawable.icon_getting_started, R.string.help_q1_h1_tips, R.array.help_q1_h2_tips, Q1_LAYOUTS.TIPS ) );
        // The contact section uses the Q1 contact layouts and subheadings; Q2Device and Q3Device
        // reuse these same resources.
        sections.add( new Identifier( Identifier.IDENTIFIER_TYPE_CONTACT_US, R.drawable.icon_contactus, R.string.help_contact, R.array.help_q1_h2_contacts, Q1_LAYOUTS.CONTACTS ) );

        return sections;
    }

    @Override
    public String getDeviceName( )
    {
        // Returns the name given to the constructor, which is null for the instance built by
        // DeviceFactory.getDeviceImages.
        return deviceName;
    }

    @Override
    public String getEmailUrl()
    {
        // Fixed support form address; spaces in the product query value are encoded as '+', as
        // form encoding requires.
        return "http://contact-site.example/contact/support.php?product=Q1+Voice+Controlled+Headset&regarding=Other";
    }
}
