package com.evvivan.u3d.plugins.google.iab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.util.Base64;

import com.android.vending.billing.BillingServiceStandIn;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part and no more, against the billing stand-in, and prints every message sent to
 * Unity. Run: mvn -q test -Dtest=UnityHostExample -Dbuy=gold (also -Dinapp, -Dsubs,
 * -Dconsumables as comma lists, -Dpayload).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	/** The game object that gets the messages. */
	static final String GAME_OBJECT = "IAB";
	
	@Test
	public void run()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getApplication()).grantPermissions("com.android.vending.BILLING");
		UnityPlayer.currentActivity = activity;
		BillingServiceStandIn store = startStore(activity);
		
		BillingBridge bridge = new BillingBridge(GAME_OBJECT);
		bridge.setup(store.publicKey(), list("inapp", "gold,sword"), list("subs", "vip"), list("consumables", "gold"));
		idle();
		bridge.purchase(System.getProperty("buy", "gold"), System.getProperty("payload", ""));
		idle();
		bridge.handleActivityResult(pack(store.purchaseResult()));
		idle();
		bridge.verify(System.getProperty("buy", "gold"));
		idle();
		
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")){
			System.out.println(item.msg);
		}
	}
	
	/** Registers the stand-in as what binding to Google Play's billing service reaches. */
	static BillingServiceStandIn startStore(Activity activity)
	{
		BillingServiceStandIn store = new BillingServiceStandIn(activity);
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
			new ComponentName("com.android.vending", "InAppBillingService"), store);
		return store;
	}
	
	/** The store's answer packed as the host hands activity results on. */
	static String pack(Intent result)
	{
		int resultCode = result.getIntExtra("RESPONSE_CODE", 0) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
		Parcel parcel = Parcel.obtain();
		// writeValue records the value's type, so the reader must use readValue.
		parcel.writeValue(result);
		// 19764 must equal the request code the bridge launched with, or the result is dropped.
		// Example: "19764|||-1|||" followed by the Base64 text.
		String packed = 19764 + "|||" + resultCode + "|||" + Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP);
		parcel.recycle();
		return packed;
	}
	
	static void idle()
	{
		// Runs everything posted to the main looper so far, so posted answers arrive before the
		// next step.
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	private static String[] list(String property, String defaults)
	{
		// split keeps spaces and empty entries; setup drops blank ones and trims the rest.
		return System.getProperty(property, defaults).split(",");
	}
}
