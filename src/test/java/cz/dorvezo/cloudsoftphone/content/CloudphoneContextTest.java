/*
 * Checks one context key's layers: a value the user sets wins, a reset returns to the provisioned
 * value, a key that provisioning leaves alone gives its default, and a listener registered on the
 * key hears each change.
 */
package cz.dorvezo.cloudsoftphone.content;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cz.dorvezo.TestProvisioning;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;

import java.util.ArrayList;
import java.util.List;

/** The context's keys, as provisioning and the user set them, and their listeners. */
@RunWith(RobolectricTestRunner.class)
public class CloudphoneContextTest {
	private CloudphoneContext mContext;

	@Before
	public void create() {
		mContext = new CloudphoneContext();
		// Each test gets a new context set up from this provisioning; the asserts below expect
		// keepAwake as its provisioned incomingCallsMode.
		Instance.init(mContext, Xml.parse(TestProvisioning.xml("Office", "incomingCallsMode", "keepAwake")));
	}

	@Test
	public void keyTakesUserValueOverProvisioningOverDefault() {
		List<Preferences.Key<?>> heard = new ArrayList<>();
		mContext.register(heard::add, mContext.incomingCallsMode);

		// Read through the shared GuiContext instance rather than mContext; the assert expects the
		// same provisioned value from both.
		assertEquals("keepAwake", GuiContext.instance().incomingCallsMode.get());
		mContext.incomingCallsMode.set("push");
		assertEquals("push", mContext.incomingCallsMode.get());
		mContext.incomingCallsMode.reset();
		assertEquals("keepAwake", mContext.incomingCallsMode.get());
		assertEquals("selfManaged", mContext.callIntegrationMode.get());
		// One call for the set and one for the reset; the listener is registered only on this key.
		assertEquals(2, heard.size());
	}
}
