/*
 * Checks Xml on a shared document with two accounts: children and attributes are read, absent
 * attributes and children give null, malformed text and a missing file give null, and a document
 * built by AndroidUtil.toXml comes back unchanged after save and load.
 */
package cz.dorvezo.ali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class XmlTest {
	private static final String DOCUMENT = "<provisioning><accounts><account id=\"a1\"><title>Work</title></account>"
			+ "<account><title>Home</title><title>ignored</title></account></accounts></provisioning>";

	@Test
	public void readsNestedChildrenAndAttributes() {
		Xml xml = Xml.parse(DOCUMENT);
		Xml[] accounts = xml.getChild("accounts").getChildren();
		assertEquals(2, accounts.length);
		assertEquals("a1", accounts[0].getAttribute("id"));
		assertEquals("Work", accounts[0].getChildValue("title"));
		// With two title children, getChildValue returns the first one.
		assertEquals("the first of two children", "Home", accounts[1].getChildValue("title"));
	}

	@Test
	public void missingPartsAreNull() {
		Xml account = Xml.parse(DOCUMENT).getChild("accounts").getChildren()[1];
		assertNull(account.getAttribute("id"));
		assertNull(account.getChildValue("username"));
		// The b element is never closed, so parse returns null.
		assertNull(Xml.parse("<a><b></a>"));
		assertNull(Xml.parse("not xml"));
		assertNull(Xml.load(new File("/nonexistent/file.xml")));
	}

	@Test
	public void savesWhatItLoads() {
		Xml xml = AndroidUtil.toXml("pushMessage", Collections.singletonMap("from", "100"));
		xml.replaceChild("from", "200");
		// The path goes through a subdirectory x under the files directory.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "x/push.xml");
		xml.save(file);
		Xml loaded = Xml.load(file);
		assertEquals("pushMessage", loaded.getName());
		// One child is expected, so replaceChild replaced the from child instead of adding a
		// second one.
		assertEquals(1, loaded.getChildren().length);
		assertEquals("200", loaded.getChildValue("from"));
	}
}
