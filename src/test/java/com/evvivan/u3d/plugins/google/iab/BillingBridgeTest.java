/*
 * Drives BillingBridge through the calls Unity makes and checks the coded messages it sends back.
 * Each test gets an activity with the billing permission granted and a BillingServiceStandIn bound
 * as the billing service. That store keeps owned purchases across bridges built in one test, so a
 * second bridge sees what the first bought. Posted work runs only when idle() drains the main
 * looper, and messages() reads and clears what was sent.
 */
package com.evvivan.u3d.plugins.google.iab;

import static com.evvivan.u3d.plugins.google.iab.UnityHostExample.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.vending.billing.BillingServiceStandIn;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The jobs as Unity calls them, against the billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingBridgeTest
{
	private Activity activity;
	private BillingServiceStandIn store;
	private BillingBridge bridge;
	
	@Before
	public void startHost()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getApplication()).grantPermissions("com.android.vending.BILLING");
		// Must come before the bridge is built, since its constructor reads the activity from
		// UnityPlayer.
		UnityPlayer.currentActivity = activity;
		store = UnityHostExample.startStore(activity);
		bridge = new BillingBridge("IAB");
	}
	
	private void setup(String publicKey)
	{
		bridge.setup(publicKey, new String[] { "gold", "sword" }, new String[] { "vip" }, new String[] { "gold" });
		idle();
	}
	
	private void buy(String sku, String payload)
	{
		bridge.purchase(sku, payload);
		idle();
		// The store's answer goes through pack, the requestCode|||resultCode|||Base64 form the
		// host would send.
		bridge.handleActivityResult(UnityHostExample.pack(store.purchaseResult()));
		idle();
	}
	
	/** What Unity got since the last call, as code|||data. */
	private List<String> messages()
	{
		List<String> got = new ArrayList<String>();
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")){
			got.add(item.msg.substring("IAB.OnBillingResult: ".length()));
		}
		ShadowLog.clear();
		return got;
	}
	
	@Test
	public void setupAnswersAndListsSkusBoughtEarlier()
	{
		setup(store.publicKey());
		// With nothing owned yet, the inventory message has an empty sku list.
		assertEquals(Arrays.asList("a|||0", "c|||0", "i|||"), messages());
		store.paid = true;
		buy("sword", "");
		buy("vip", "");
		messages();
		
		bridge = new BillingBridge("IAB");
		setup(store.publicKey());
		// The new bridge reads the purchases back from the store, in-app before subscriptions, so
		// sword precedes vip; gold was never bought.
		assertEquals(Arrays.asList("a|||0", "c|||0", "i|||sword,vip"), messages());
	}
	
	@Test
	public void subscriptionsOffAnswerDAndRefuseASubscription()
	{
		store.subscriptions = false;
		setup(store.publicKey());
		// The store answers 3 for subs, reported as d|||3.
		assertEquals(Arrays.asList("a|||0", "d|||3", "i|||"), messages());
		bridge.purchase("vip", "");
		idle();
		assertEquals(Arrays.asList("r|||vip|||Subscription is not supported for this package."), messages());
	}
	
	@Test
	public void setupDropsBlankSkusTrimsTheRestAndReplacesEarlierLists()
	{
		bridge.setup("", new String[] { " gold ", null, "  ", "sword" }, null, new String[] { "gold" });
		idle();
		assertEquals(Arrays.asList("gold", "sword"), bridge.inAppSkuList);
		bridge.setup("", new String[] { "shield" }, new String[] { "vip" }, null);
		idle();
		assertEquals(Arrays.asList("shield"), bridge.inAppSkuList);
		assertEquals(Arrays.asList("vip"), bridge.subSkuList);
		assertTrue(bridge.consumableSkuList.isEmpty());
	}
	
	@Test
	public void setupWithoutPermissionOrServiceFails()
	{
		shadowOf(activity.getApplication()).denyPermissions("com.android.vending.BILLING");
		setup(store.publicKey());
		assertTrue(messages().isEmpty());
		
		shadowOf(activity.getApplication()).grantPermissions("com.android.vending.BILLING");
		shadowOf(activity.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		setup(store.publicKey());
		bridge.purchase("gold", "");
		idle();
		// Binding fails, so setup answers -1005 and the later purchase finds no service.
		assertEquals(Arrays.asList("b|||-1005", "d|||3", "u|||gold"), messages());
	}
	
	@Test
	public void consumableIsReportedConsumedAndCanBeBoughtAgain()
	{
		setup(store.publicKey());
		store.paid = true;
		messages();
		buy("gold", " a b ");
		List<String> got = messages();
		assertTrue(got.get(0), got.get(0).startsWith("s|||gold|||inapp|||order-1|||token-1|||0|||2|||a+b|||{"));
		assertEquals("k|||gold", got.get(1));
		assertFalse(bridge.purchaseStore.hasPurchase("gold"));
		
		// Consuming removed the token from the store, so it no longer answers 7 and a second gold
		// is sold, with the order counter at 2.
		buy("gold", "");
		got = messages();
		assertTrue(got.get(0), got.get(0).startsWith("s|||gold|||inapp|||order-2|||token-2|||0|||2|||{"));
		assertEquals("k|||gold", got.get(1));
	}
	
	@Test
	public void nonConsumableAndSubscriptionStayOwned()
	{
		setup(store.publicKey());
		store.paid = true;
		buy("sword", "");
		buy("vip", "");
		List<String> got = messages();
		// Indexes 0 to 2 are the setup's a, c and i messages, left unread before the purchases.
		assertTrue(got.get(3), got.get(3).startsWith("s|||sword|||inapp|||order-1|||token-1|||0|||0|||{"));
		assertEquals("l|||sword", got.get(4));
		assertTrue(got.get(5), got.get(5).startsWith("s|||vip|||subs|||order-2|||token-2|||0|||3|||{"));
		assertEquals("l|||vip", got.get(6));
		
		// The store still owns sword and answers 7, reported as o.
		bridge.purchase("sword", "");
		idle();
		assertEquals(Arrays.asList("o|||sword"), messages());
	}
	
	@Test
	public void unpaidAndMalformedResultsBuyNothing()
	{
		setup(store.publicKey());
		messages();
		buy("gold", "");
		// The unpaid answer carries RESPONSE_CODE 1, which pack turns into RESULT_CANCELED and the
		// bridge reports as failure code 1.
		assertEquals(Arrays.asList("f|||gold|||1"), messages());
		
		store.paid = true;
		bridge.purchase("gold", "");
		idle();
		String packed = UnityHostExample.pack(store.purchaseResult());
		// A packed result without its Base64 part, and one whose request code gains a leading 1 so
		// it no longer matches, are both expected to send nothing.
		bridge.handleActivityResult(packed.substring(0, packed.lastIndexOf("|||")));
		bridge.handleActivityResult("1" + packed);
		idle();
		assertTrue(messages().isEmpty());
		assertFalse(bridge.purchaseStore.hasPurchase("gold"));
	}
	
	@Test
	public void failedPurchasesAreRoutedByResponseCode()
	{
		// Expected routing: -9000 is n, 7 is o, -1005 is u, and any other code, even 0 without a
		// purchase, is f with the code.
		int[] codes = { -9000, 7, -1005, 6 };
		for(int code : codes){
			bridge.purchaseListener.onPurchaseFinished(new BillingResult(code), "gold", null, null, null);
		}
		bridge.purchaseListener.onPurchaseFinished(new BillingResult(0), "gold", null, null, null);
		assertEquals(Arrays.asList("n|||gold", "o|||gold", "u|||gold", "f|||gold|||6", "f|||gold|||0"), messages());
	}
	
	@Test
	public void statusStringCarriesTheTicketAndOnlyCodeZeroFinishes() throws Exception
	{
		setup(store.publicKey());
		messages();
		String data = "{\"productId\":\"sword\",\"purchaseToken\":\"t\"}";
		Purchase purchase = new Purchase("inapp", data, "sig");
		// A status other than 0 leaves the purchase unfinished, and the ticket after the ||| is
		// expected in the message.
		purchase.setStatusString("1|||ticket");
		bridge.purchaseListener.onPurchaseFinished(new BillingResult(0), "sword", purchase, data, "sig");
		idle();
		List<String> got = messages();
		assertEquals(1, got.size());
		assertTrue(got.get(0), got.get(0).endsWith("|||ticket|||{purchaseData:\"" + data + "\",signature:\"sig\"}"));
		
		purchase.setStatusString("0");
		bridge.purchaseListener.onPurchaseFinished(new BillingResult(0), "sword", purchase, data, "sig");
		idle();
		assertEquals("k|||sword", messages().get(1));
	}
	
	@Test
	public void verifyFinishesOnlyWhatTheStoresKeySigned()
	{
		// A separate BillingServiceStandIn's key cannot verify what store signed, so the purchase
		// is reported but not finished.
		setup(new BillingServiceStandIn(activity).publicKey());
		store.paid = true;
		messages();
		buy("gold", "");
		List<String> got = messages();
		assertEquals(1, got.size());
		assertTrue(got.get(0), got.get(0).startsWith("s|||gold|||"));
		bridge.verify("gold");
		bridge.verify("sword");
		idle();
		// Only gold was kept in the purchase store, so verifying sword is expected to send
		// nothing.
		assertEquals(Arrays.asList("e|||gold"), messages());
		
		// A bridge with the store's key re-checks the kept gold, finishes it and drops it from the
		// purchase store.
		bridge = new BillingBridge("IAB");
		setup(store.publicKey());
		messages();
		bridge.verify("gold");
		idle();
		assertEquals(Arrays.asList("k|||gold"), messages());
		assertFalse(bridge.purchaseStore.hasPurchase("gold"));
	}
}
