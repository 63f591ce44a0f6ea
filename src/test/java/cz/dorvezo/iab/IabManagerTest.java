/*
 * Checks subscription verification in the billing manager. With no stored subscription purchases,
 * the callback gets true. With one purchase that the local verification server rejects, it gets
 * false. In both cases the "premium" add-on setting never reads "1". Results arrive asynchronously
 * in mResults, which await() polls.
 */
package cz.dorvezo.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.stubs.PurchaseVerificationServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IabManagerTest {
	/**
	 * Filled by the verification callback; await() stops as soon as it holds one entry. JUnit
	 * makes a new test instance per method, so each test starts with an empty list.
	 */
	private final List<Boolean> mResults = new ArrayList<>();

	@After
	public void forgetPurchases() {
		// The purchases are set on a static test hook, so without this reset one test's purchase
		// would appear in the next test.
		BillingClient.setPurchasesForTest(BillingClient.SkuType.SUBS, Collections.emptyList());
	}

	@Test
	public void withoutPurchasesNothingIsCheckedAndTheAddOnStaysOff() {
		IabManager.getInstance().verifySubscriptions(mResults::add);
		await();

		assertEquals(List.of(true), mResults);
		assertNotEquals("1", Instance.Settings.getPrivateValue("addons", "premium"));
	}

	@Test
	public void aPurchaseTheServerRefusesLeavesTheAddOnOff() throws Exception {
		String sku = IabManager.getFullyQualifiedAddonId("premium");
		// Pins the SKU format, application id plus "." plus the add-on name, because the purchase
		// JSON below must name exactly that product.
		assertEquals(AndroidUtil.getApplicationId() + ".premium", sku);
		BillingClient.setPurchasesForTest(BillingClient.SkuType.SUBS, List.of(
				new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-1\"}", "signature")));

		try (PurchaseVerificationServer ignored = new PurchaseVerificationServer(18482)) {
			IabManager.getInstance().verifySubscriptions(mResults::add);
			await();
		}

		assertEquals(List.of(false), mResults);
		assertNotEquals("1", Instance.Settings.getPrivateValue("addons", "premium"));
	}

	private void await() {
		// Each round moves the main looper on by 50 ms of virtual time and sleeps 20 ms of real
		// time so background work can finish. After 100 rounds (about 2 s real, 5 s virtual) it
		// returns quietly, and the empty list then fails the assertion.
		for (int i = 0; i < 100 && mResults.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
