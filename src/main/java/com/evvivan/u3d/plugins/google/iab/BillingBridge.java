package com.evvivan.u3d.plugins.google.iab;

import android.app.Activity;
import android.os.Handler;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * The class Unity creates and calls through JNI. Every answer goes back to the game object as
 * OnBillingResult("code|||data").
 */
public class BillingBridge
{
	final String gameObject;
	final Activity context;
	final String appName;
	final PurchaseStore purchaseStore;
	final PurchaseFinishedListener purchaseListener;
	/**
	 * A later setup replaces these contents rather than adding to them; finishPurchase consumes
	 * only skus in consumableSkuList.
	 */
	final List<String> inAppSkuList = new ArrayList<String>();
	final List<String> subSkuList = new ArrayList<String>();
	final List<String> consumableSkuList = new ArrayList<String>();
	
	// Set by InventorySetupTask and the inventory query.
	IabHelper helper;
	Handler handler;
	Inventory inventory;
	boolean subsSupported = false;
	
	public BillingBridge(String gameObject)
	{
		this.gameObject = gameObject;
		// UnityPlayer.currentActivity must be set before construction, or getPackageName below
		// throws.
		context = UnityPlayer.currentActivity;
		appName = context.getPackageName();
		// The same preferences file serves every bridge, so a new one sees purchases stored by an
		// earlier one.
		purchaseStore = new PurchaseStore(context);
		purchaseListener = new PurchaseFinishedHandler(this);
	}
	
	/**
	 * Answers a/b, then c/d and i, once the owned purchases are read. Nothing runs without the
	 * billing permission.
	 */
	public void setup(String publicKey, String[] inAppSkus, String[] subSkus, String[] consumableSkus)
	{
		// Without the permission no message reaches Unity at all, neither a nor b.
		if(!IabUtils.checkPermission("com.android.vending.BILLING", true, "in-app billing cannot start")){
			return;
		}
		context.runOnUiThread(new InventorySetupTask(this, publicKey, inAppSkus, subSkus, consumableSkus));
	}
	
	public void purchase(String sku, String developerPayload)
	{
		context.runOnUiThread(new SkuPurchaseTask(this, sku, developerPayload));
	}
	
	/**
	 * The purchase screen's answer, handed on by the host as requestCode|||resultCode|||Base64 of
	 * a Parcel holding the result Intent.
	 */
	public void handleActivityResult(String packedResult)
	{
		context.runOnUiThread(new PurchaseResultTask(this, packedResult));
	}
	
	/**
	 * Re-checks the stored purchase of the sku and finishes it, or answers e.
	 */
	public void verify(String sku)
	{
		context.runOnUiThread(new PurchaseVerifyTask(this, sku));
	}
	
	String verifyPurchase(Purchase purchase)
	{
		return helper.verifyPurchase(purchase);
	}
	
	/**
	 * Consumes a consumable, then reports k or l from ConsumePurchaseTask.
	 */
	void finishPurchase(Purchase purchase)
	{
		if(consumableSkuList.contains(purchase.getSku())){
			// This runs synchronously, so the task posted below already sees a consumed sku erased
			// from the inventory.
			helper.consume(purchase);
		}
		handler.post(new ConsumePurchaseTask(this, purchase));
	}
	
	void sendResult(String code, String data)
	{
		// Example: code "f" with data "gold|||6" sends "f|||gold|||6".
		UnityPlayer.UnitySendMessage(gameObject, "OnBillingResult", code + "|||" + data);
	}
	
	void onSetupResult(boolean success, int response)
	{
		sendResult(success ? "a" : "b", String.valueOf(response));
	}
	
	void updateInventoryState(boolean supported, int response)
	{
		subsSupported = supported;
		sendResult(supported ? "c" : "d", String.valueOf(response));
	}
	
	void onInventoryReady()
	{
		// This is the helper's own object, not a copy, so later consumes erase from it too.
		inventory = helper.inventory;
		// An empty inventory gives "i|||". In-app skus come before subscriptions, as in
		// "i|||sword,vip".
		sendResult("i", String.join(",", inventory.getAllOwnedSkus()));
	}
	
	void notifyNetworkError(String sku)
	{
		sendResult("n", sku);
	}
	
	void notifyAlreadyOwned(String sku)
	{
		sendResult("o", sku);
	}
	
	void notifyServiceUnavailable(String sku)
	{
		sendResult("u", sku);
	}
	
	void notifyFailure(String sku, String code)
	{
		sendResult("f", sku + "|||" + code);
	}
	
	void reportError(String sku, String message)
	{
		IabUtils.log(message);
		sendResult("r", sku + "|||" + message);
	}
	
	void notifyPurchaseSuccess(String sku, String itemType, String order, String token, int purchaseState
	, String developerPayload, String originalJson, String customerOrder, String receipt)
	{
		// Nine fields follow the code; a null field is sent as the text "null".
		sendResult("s", sku + "|||" + itemType + "|||" + order + "|||" + token + "|||" + purchaseState
			+ "|||" + developerPayload + "|||" + originalJson + "|||" + customerOrder + "|||" + receipt);
	}
}
