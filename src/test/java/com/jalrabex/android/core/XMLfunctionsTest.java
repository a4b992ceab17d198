/*
 * Tests that XMLfunctions.parseXML reads the support XML file at XMLfunctions.PATH into two
 * places: its own tutorial links and the per-language page arrays of its parent HelpCardActivity.
 * The file is written before parsing and deleted after each test. HelpTest.SUPPORT_XML is reused
 * with an escaped ampersand added, to check that entities are decoded.
 */
package com.jalrabex.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.jalrabex.android.ui.HelpCardActivity;
import com.jalrabex.android.ui.HelpTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class XMLfunctionsTest {
	@After
	public void tearDown() {
		new File(XMLfunctions.PATH).delete();
	}

	@Test
	public void itemsAreFiledByLanguageAndOnlyEnabledTutorialsCount() throws Exception {
		new File(XMLfunctions.PATH).getParentFile().mkdirs();
		FileWriter out = new FileWriter(XMLfunctions.PATH);
		// "Narnia &amp; Oz" in the file must come out as "Narnia & Oz" in the first English page.
		out.write(HelpTest.SUPPORT_XML.replace("Narnia", "Narnia &amp; Oz"));
		out.close();
		HelpCardActivity parent = new HelpCardActivity();
		XMLfunctions xml = new XMLfunctions();
		xml.setParent(parent);
		xml.parseXML();

		assertEquals(HelpTest.TUTORIAL, xml.q1TutorialLink);
		// The q2 tutorial element has enabled="0", so its link stays null even though the element
		// has a URL.
		assertNull(xml.q2TutorialLink);
		// Pages were found, so the parent is not told to load its default cards.
		assertFalse(parent.loadDefaults);
		assertEquals(2, parent.pagesArrayEn.length);
		assertEquals("Narnia & Oz", parent.pagesArrayEn[0].getCountry());
		assertEquals("111", parent.pagesArrayEn[0].getPhoneNumber());
		assertEquals(1, parent.pagesArrayFr.length);
		assertEquals("Gaule", parent.pagesArrayFr[0].getCountry());
		// The XML has no "es" section, so the Spanish array is empty rather than null.
		assertEquals(0, parent.pagesArrayEs.length);
	}
}
