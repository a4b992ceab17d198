/*
 * Base class for headset models: holds the device name, declares the resource getters each model
 * supplies, reads a firmware version from a remote XML file, and locates the voice control help
 * section. getVoiceControlPosition calls the subclass's getSections, so every call repeats
 * whatever XML parsing that method does.
 */
package com.jalrabex.android.device;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class Device {
	
	/**
	 * Location of the updater XML read by getFirmwareVersion.
	 */
	protected static final String URLXMLUPDATER = "http://firmware.example/firmware/updater.xml";
	
	protected String deviceName;
	/**
	 * Index of the voice control section within getSections() when no tutorials section comes
	 * first.
	 */
	protected final int voiceControlPosition = 2;
	
	/**
	 * Package-private, so only classes in this package can subclass Device.
	 */
	Device(String deviceName)
	{
		this.deviceName = deviceName; 
	}
	
	public String getDeviceName()
	{
		return (deviceName);
	}
	
	public abstract int getProductImageHomeConnected();
	public abstract int getProductImageHomeDisconnected();
	
	public abstract int getProductImageManageConnected();
	public abstract int getProductImageManageDisconnected();
	
	public abstract int getBluetoothDiscoveringMessage();
	public abstract int getConnectingRadarImage();
	
	public abstract int[] getGuideStepsLayout();
	
	public abstract ArrayList<Identifier> getSections();
	
	public abstract String getEmailUrl();
	
	public String getFirmwareVersion()
	{
		URL url = null;
		URLConnection urlConn = null;
		
		try {
			url = new URL(URLXMLUPDATER);
			// openConnection does not send the request yet; that happens when getInputStream is
			// called below.
			urlConn = url.openConnection();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// These settings turn off loading of external entities and external DTDs, so only the
			// fetched stream's own content is parsed.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			org.w3c.dom.Document doc = db.parse(urlConn.getInputStream()); // overall xml
			Element feed = doc.getDocumentElement();
			
			String s = null;
			
			NodeList childNodes = feed.getElementsByTagName("Firmware");
			// Every Firmware element is checked; when several match the fixed device type, the
			// last match's version is returned, and null is returned when none matches.
			for (int i = 0; i < childNodes.getLength(); i++)
			{
				Element deviceType = (Element)childNodes.item(i);
				if (deviceType.getElementsByTagName("DeviceType").item(0).getFirstChild().getNodeValue().equals("S4"))
				{
					s = deviceType.getElementsByTagName("FirmwareVersion").item(0).getFirstChild().getNodeValue();
				}
			}
			return (s);
		} 
		catch (ParserConfigurationException parserError) 
 		{
			System.err.println("Parser Configuration Error");
			parserError.printStackTrace();
		} 
		catch (IOException fileException) 
		{
			System.err.println("File IO Error");
			fileException.printStackTrace();
		}
		catch (SAXException e) 
	    {
			e.printStackTrace();
		} 
 		
		// Reached after a parser setup, I/O or SAX failure, each of which is printed rather than
		// thrown.
		return (null);
	}
	
	public int getVoiceControlPosition() {
		// Builds a fresh section list on every call.
		ArrayList<Identifier> sections = getSections();
		for (int i = 0; i < sections.size(); i++) {
			if (sections.get(i).getType() == Identifier.IDENTIFIER_TYPE_VOICE_CONTROL) {
				return (i);
			}
		}
		// Fallback when no voice control section is found.
		return (voiceControlPosition);
	}
}
