/*
 * Holds one help section as a set of Android resource ids: a section type, an icon, a heading
 * string, an array of subheadings and the layouts shown as cards. The device classes build lists
 * of these in getSections, and readers get the values back through the getters. It implements
 * Serializable with a fixed serialVersionUID, so a list of these can be written into an Intent or
 * Bundle.
 */
package com.jalrabex.android.device;

import java.io.Serializable;

public class Identifier implements Serializable{
    private static final long serialVersionUID = -5050925680643048698L;


    /**
     * One of the IDENTIFIER_TYPE_* codes below, such as IDENTIFIER_TYPE_FAQ (0) or a per-device
     * tutorial code (5 to 14).
     */
    private int type;
    private int drawableId_icon;
    /**
     * String resource id for the section heading; getSections passes ids such as
     * R.string.help_q1_h1_faq.
     */
    private int stringId_H1;
    /**
     * Array resource id for the subheadings under the heading. Only the id is stored, not the
     * loaded strings.
     */
    private int arrayId_H2;
    /**
     * Stored by reference. The device classes pass their shared static layout arrays, so changing
     * an element through getLayoutIds_Cards would change that device's sections for every later
     * caller.
     */
    private int[] layoutIds_Cards;



    public static final String urlS4 = "http://videos-site.example/support/videos/S4/Android/";
    public static final String urlT1 = "http://videos-site.example/support/videos/T1/Android/";
    public static final String urlS3 = "http://videos-site.example/support/videos/Sense/Android/";
    public static final String urlQ2 = "http://videos-site.example/support/videos/Q2/Android/";
    public static final String urlQ1 = "http://videos-site.example/support/videos/Q2/Android/";

    /**
     * Section type codes with distinct values 0 to 14. There is one tutorial code per device, so a
     * reader of getType can tell which device a tutorial section belongs to.
     */
    public static int IDENTIFIER_TYPE_FAQ = 0;
    public static int IDENTIFIER_TYPE_BASIC_FUNCTIONS = 1;
    public static int IDENTIFIER_TYPE_VOICE_CONTROL = 2;
    public static int IDENTIFIER_TYPE_TIPS = 3;
    public static int IDENTIFIER_TYPE_CONTACT_US = 4;
    public static int IDENTIFIER_TYPE_TUTORIALS_Q1 = 5;
    public static int IDENTIFIER_TYPE_TUTORIALS_Q2 = 6;
    public static int IDENTIFIER_TYPE_TUTORIALS_T1 = 7;
    public static int IDENTIFIER_TYPE_TUTORIALS_S3 = 8;
    public static int IDENTIFIER_TYPE_TUTORIALS_S4 = 9;
    public static int IDENTIFIER_TYPE_TUTORIALS_T2 = 10;
    public static int IDENTIFIER_TYPE_TUTORIALS_COMMUTE = 11;
    public static int IDENTIFIER_TYPE_TUTORIALS_RIBBON = 12;
    public static int IDENTIFIER_TYPE_TUTORIALS_Q3 = 13;
    public static int IDENTIFIER_TYPE_TUTORIALS_CONNECT = 14;



    /**
     * Assigns each argument through its setter without checking it, so an id of 0 or a null layout
     * array is stored exactly as given.
     */
    public Identifier( int type, int drawableId_icon, int stringId_H1, int arrayId_H2, int[] layoutIds_Cards )
    {
        setType( type );
        setDrawableId_icon( drawableId_icon );
        setStringId_H1( stringId_H1 );
        setArrayId_H2( arrayId_H2 );
        setLayoutIds_Cards( layoutIds_Cards );
    }

    public void setType( int type ){ this.type = type; }

    public int getType(){ return type; }

    public void setDrawableId_icon( int drawableId_icon ){ this.drawableId_icon = drawableId_icon; }

    public int getDrawableId_icon(){ return drawableId_icon; }

    public void setStringId_H1( int stringId_H1 ){ this.stringId_H1 = stringId_H1; }

    public int getStringId_H1(){ return stringId_H1; }

    public void setArrayId_H2( int arrayId_H2 ){ this.arrayId_H2 = arrayId_H2; }

    public int getArrayId_H2(){ return arrayId_H2; }

    public void setLayoutIds_Cards( int[] layoutIds_Cards ){ this.layoutIds_Cards = layoutIds_Cards; }

    public int[] getLayoutIds_Cards(){ return layoutIds_Cards; }

}
