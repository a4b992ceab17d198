/*
 * Parses a locally saved XML file with SAX into support contacts and tutorial links. Contacts are
 * sorted into English, French and Spanish lists; links are kept in public fields. startElement
 * records the current element, its language or enabled attribute and a fresh item, and clears the
 * text buffer. characters writes the text gathered so far into the matching link or item setter,
 * and endElement files the finished item under the current language. At the end of the document
 * the lists become arrays handed to the parent, so setParent must be called before parseXML for
 * the activity to receive them.
 */
package com.jalrabex.android.core;

import com.jalrabex.android.ui.HelpCardActivity;
import com.jalrabex.android.ui.HelpCardItem;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Class that parses online supported data, and induces the values to the HelpCardActivity
 * 
 */
public class XMLfunctions extends DefaultHandler{
	public static final String PATH = "/data/data/com.jalrabex.android/contact_us.xml";
	private HelpCardActivity parent = null;
	private HelpCardItem tempItem = null;
	
	private String lang = null;
	/**
	 * Enabled flag of the current tutorial element. It is reset to "0" at each element end, so
	 * only text inside a tutorial element whose flag is "1" sets a link.
	 */
	private String enabled = "0";
	private boolean skipData = true;
	
	public String q1TutorialLink = null;
	public String q2TutorialLink = null;
	public String q3TutorialLink = null;

	public String connectTutorialLink = null;
	
	public String t1TutorialLink = null;
	public String t2TutorialLink = null;
	
	public String s4TutorialLink = null;
	public String s3TutorialLink = null;
	
	public String commuteTutorialLink = null;
	public String ribbonTutorialLink = null;
	
	/**
	 * Vectors to contain all data related to each language
	 */
	private Vector<HelpCardItem> pagesEn;
	private Vector<HelpCardItem> pagesFr;
	private Vector<HelpCardItem> pagesEs;
	
	private String thisElement;
	/** The text of the current element so far; the parser may hand it over in several chunks */
	private final StringBuilder text = new StringBuilder();

	public void setParent(HelpCardActivity parent) {
		this.parent = parent;
	}
	
	public void parseXML(){
		try {
			skipData = true;
			File f = new File(PATH);
			SAXParserFactory spf = SAXParserFactory.newInstance(); 
			// the handler reads each element's localName, which only a namespace-aware parser gives
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser(); 
			// A missing or unreadable file ends in the IOException branch before any callback
			// runs, so the parent is not given any pages.
			sp.parse(f, this);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// external entities are never resolved
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}
	
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);
		// Clearing the element name means whitespace between a closing tag and the next opening
		// tag matches no tag in characters.
		thisElement = "";	
		enabled = "0";
		
		// An item is filed under the language last set by an online_language element; a language
		// other than en, fr or es drops it.
		if(localName.equalsIgnoreCase(TAG_ONLINE_SUPPORT_ITEM)){
			if(lang.equalsIgnoreCase("en")){
				pagesEn.add(tempItem);
			}
			else if(lang.equalsIgnoreCase("fr")){
				pagesFr.add(tempItem);				
			}
			else if(lang.equalsIgnoreCase("es")){
				pagesEs.add(tempItem);		
			}
		}
	}
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		
		// create new vectors
		pagesEn = new Vector<HelpCardItem>();
		pagesFr = new Vector<HelpCardItem>();
		pagesEs = new Vector<HelpCardItem>();		
	}
	
	private HelpCardItem[] constructItems(Vector<HelpCardItem> pages){
		
		// Copies in document order; an empty list gives a zero-length array.
		HelpCardItem[] pagesArray = new HelpCardItem[pages.size()];
		for (int i = 0; i<pages.size(); i++){
			pagesArray[i] = pages.elementAt(i);		
		}	
		return pagesArray;
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		
		
		HelpCardItem[] pagesArrayEn = constructItems(pagesEn);	
		HelpCardItem[] pagesArrayFr = constructItems(pagesFr);	
		HelpCardItem[] pagesArrayEs = constructItems(pagesEs);		
		
		if (parent != null){
			// setLoadDefaults(false) is called before the pages are set; with no parent, the
			// arrays are discarded and only the link fields remain.
			parent.setLoadDefaults(false);			
			parent.setPages(pagesArrayEn, pagesArrayFr, pagesArrayEs);
		}
	
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {

		super.startElement(uri, localName, name, attributes);
		
		if(localName.equalsIgnoreCase(TAG_ONLINE_SUPPORT_LANGUAGE)){
			// Takes the first attribute whatever its name, so the language code must be the
			// element's first attribute.
			lang = attributes.getValue(0);
		}
		
		if(localName.equalsIgnoreCase(TAG_TUTORIAL_Q1)){
			// Same first-attribute rule: the value becomes the enabled flag that characters
			// checks.
			enabled = attributes.getValue(0);
		}
		
		if(localName.equalsIgnoreCase(TAG_TUTORIAL_Q2)){
			enabled = attributes.getValue(0);
		}
		
		if(localName.equalsIgnoreCase(TAG_TUTORIAL_T1)){
			enabled = attributes.getValue(0);
		}
		
		if(localName.equalsIgnoreCase(TAG_TUTORIAL_S4)){
			enabled = attributes.getValue(0);
		}
		
		if(localName.equalsIgnoreCase(TAG_TUTORIAL_S3)){
			enabled = attributes.getValue(0);
		}
		
		if(localName.equalsIgnoreCase(TAG_ONLINE_SUPPORT_ITEM)){
			// A new item for each online_support_item; the contact setters in characters fill this
			// one until the next item starts.
			tempItem = new HelpCardItem();
		}
		
		thisElement = localName;		
		// Clearing here keeps the text of one element out of the next.
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Each characters call stores the element's text so far, so the last call stores all of it.
		text.append(ch, start, length);
		if(thisElement.equalsIgnoreCase(TAG_TUTORIAL_Q1) && enabled.equalsIgnoreCase("1")){
			q1TutorialLink = text.toString();
		}
		
		if(thisElement.equalsIgnoreCase(TAG_TUTORIAL_Q2) && enabled.equalsIgnoreCase("1")){
			q2TutorialLink = text.toString();
		}
		
		if(thisElement.equalsIgnoreCase(TAG_TUTORIAL_T1) && enabled.equalsIgnoreCase("1")){
			t1TutorialLink = text.toString();
		}
		
		if(thisElement.equalsIgnoreCase(TAG_TUTORIAL_S4) && enabled.equalsIgnoreCase("1")){
			s4TutorialLink = text.toString();
		}	
		
		if(thisElement.equalsIgnoreCase(TAG_TUTORIAL_S3) && enabled.equalsIgnoreCase("1")){
			s3TutorialLink = text.toString();
		}		
		
		// Contact fields go into the current item without any enabled check.
		if(thisElement.equalsIgnoreCase(TAG_COUNTRY)){
			String str = text.toString();
			tempItem.setCountry(str);			
		}
		
		if(thisElement.equalsIgnoreCase(TAG_CALL_TIME)){
			String str = text.toString();
			tempItem.setCallTime(str);			
		}	
		
		if(thisElement.equalsIgnoreCase(TAG_TIME_ZONE)){
			String str = text.toString();
			tempItem.setTimeZone(str);			
		}			

		if(thisElement.equalsIgnoreCase(TAG_PHONE_NUMBER)){
			String str = text.toString();
			tempItem.setPhoneNumber(str);			
		}
	}      
	
	private static final String TAG_ONLINE_SUPPORT_ITEM = "online_support_item";
	private static final String TAG_ONLINE_SUPPORT_LANGUAGE = "online_language";
	private static final String TAG_PHONE_NUMBER = "phone_number";
	private static final String TAG_COUNTRY = "country";
	private static final String TAG_CALL_TIME = "call_time";
	private static final String TAG_TIME_ZONE = "time_zone";
	private static final String TAG_TUTORIAL_Q1 = "video_tutorial_q1";
	private static final String TAG_TUTORIAL_Q2 = "video_tutorial_q2";
	private static final String TAG_TUTORIAL_T1 = "video_tutorial_t1";
	private static final String TAG_TUTORIAL_S4 = "video_tutorial_s4";
	private static final String TAG_TUTORIAL_S3 = "video_tutorial_s3";
}
