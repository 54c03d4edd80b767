package com.evvivan.u3d.plugins.google.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (API version 3) for one package.
 */
class IabHelper
{
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String ITEM_TYPE_SUBS = "subs";
	
	// Codes of the helper's own, beside the service's response codes.
	static final int BAD_RESPONSE = -1002;
	static final int SEND_INTENT_FAILED = -1004;
	static final int SERVICE_UNAVAILABLE = -1005;
	static final int REMOTE_EXCEPTION = -9000;
	
	private final Context context;
	private final String appName;
	private final String publicKey;
	
	/**
	 * Null until the service connects, and again after a disconnect; launchPurchaseFlow and
	 * consume check for it.
	 */
	IInAppBillingService service;
	/**
	 * Queries only add or replace by sku; nothing here clears it.
	 */
	final Inventory inventory = new Inventory();
	
	// The purchase flow open at the moment.
	private int requestCode;
	private String purchaseSku;
	private String purchaseType;
	private PurchaseFinishedListener purchaseListener;
	
	IabHelper(Context context, String appName, String publicKey)
	{
		this.context = context;
		this.appName = appName;
		this.publicKey = publicKey;
	}
	
	/**
	 * Binds to the service; once connected reads the owned "inapp" and "subs" purchases into the
	 * inventory, then calls back on the UI thread.
	 */
	void queryInventoryAsync(final InventoryCallback callback)
	{
		ServiceConnection connection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				service = IInAppBillingService.Stub.asInterface(binder);
				try
				{
					// Subscriptions are read only after the in-app query succeeds.
					int response = queryPurchases(ITEM_TYPE_INAPP);
					if(response != 0){
						callback.onInventoryQueried(new BillingResult(response), null);
						return;
					}
					// A subscription failure still reports in-app success; its code, such as 3
					// when unsupported, comes in subsResult.
					callback.onInventoryQueried(new BillingResult(0), new BillingResult(queryPurchases(ITEM_TYPE_SUBS)));
				}
				catch (RemoteException e)
				{
					// Also reached when the subs query throws, after in-app purchases were already
					// added to the inventory.
					callback.onInventoryQueried(new BillingResult(REMOTE_EXCEPTION), null);
				}
			}
			
			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Since Android 5.0 bindService needs an explicit intent, and setPackage makes this one
		// explicit.
		intent.setPackage("com.android.vending");
		// On false the callback runs at once, inside this call, with -1005 and no subs result.
		if(!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)){
			callback.onInventoryQueried(new BillingResult(SERVICE_UNAVAILABLE), null);
		}
	}
	
	/**
	 * Reads the owned purchases of a type into the inventory when the service supports the type;
	 * the response code, 0 on success.
	 */
	private int queryPurchases(String itemType) throws RemoteException
	{
		int response = service.isBillingSupported(API_VERSION, appName, itemType);
		if(response != 0){
			return response;
		}
		Bundle owned = service.getPurchases(API_VERSION, appName, itemType, null);
		response = owned.getInt("RESPONSE_CODE");
		if(response != 0){
			return response;
		}
		// Parallel lists: signature i belongs to purchase data i.
		ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		try
		{
			for(int i = 0; i < data.size(); i++){
				// Purchases read here get no status string; only the purchase flow sets one.
				inventory.addPurchase(new Purchase(itemType, data.get(i), signatures.get(i)));
			}
		}
		catch (JSONException e)
		{
			// Purchases read before the malformed one stay in the inventory.
			return BAD_RESPONSE;
		}
		return 0;
	}
	
	/**
	 * Opens the service's purchase screen; its answer comes back through handleActivityResult.
	 * A refusal goes straight to the listener.
	 */
	void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, PurchaseFinishedListener listener, String devInfo)
	{
		if(service == null){
			// Reached before the service connects or after a disconnect; the listener is called
			// within this call.
			listener.onPurchaseFinished(new BillingResult(SERVICE_UNAVAILABLE), sku, null, null, null);
			return;
		}
		try
		{
			Bundle buy = service.getBuyIntent(API_VERSION, appName, sku, itemType, devInfo);
			int response = buy.getInt("RESPONSE_CODE");
			if(response != 0){
				listener.onPurchaseFinished(new BillingResult(response), sku, null, null, null);
				return;
			}
			// Kept only once the service has accepted the request; a later accepted launch
			// replaces all four fields.
			this.requestCode = requestCode;
			purchaseSku = sku;
			purchaseType = itemType;
			purchaseListener = listener;
			PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
			// This requestCode must come back to handleActivityResult, or the answer is ignored.
			act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		}
		catch (RemoteException e)
		{
			listener.onPurchaseFinished(new BillingResult(REMOTE_EXCEPTION), sku, null, null, null);
		}
		catch (SendIntentException e)
		{
			listener.onPurchaseFinished(new BillingResult(SEND_INTENT_FAILED), sku, null, null, null);
		}
	}
	
	/**
	 * False, and nothing done, for a request code that is not the open purchase's.
	 */
	boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// purchaseListener stays null until a launch is accepted, so a result arriving before that
		// is refused.
		if(requestCode != this.requestCode || purchaseListener == null){
			return false;
		}
		int response = data.getIntExtra("RESPONSE_CODE", 0);
		// Cancelled without a code of its own counts as the user's cancel, 1.
		if(resultCode != Activity.RESULT_OK && response == 0){
			response = 1;
		}
		if(response != 0){
			purchaseListener.onPurchaseFinished(new BillingResult(response), purchaseSku, null, null, null);
			return true;
		}
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		try
		{
			// The item type comes from the launch, not from the JSON.
			Purchase purchase = new Purchase(purchaseType, purchaseData, signature);
			// A purchase whose signature fails ("1") is still added and reported with code 0. The
			// listener must read the status string.
			purchase.setStatusString(verifyPurchase(purchase));
			inventory.addPurchase(purchase);
			purchaseListener.onPurchaseFinished(new BillingResult(0), purchaseSku, purchase, purchaseData, signature);
		}
		catch (JSONException e)
		{
			purchaseListener.onPurchaseFinished(new BillingResult(BAD_RESPONSE), purchaseSku, null, null, null);
		}
		return true;
	}
	
	/**
	 * "0" when the purchase's signature verifies against the public key, else "1".
	 */
	String verifyPurchase(Purchase purchase)
	{
		try
		{
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64Decoder.decode(publicKey)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// The exact JSON text as received is verified, so originalJson must stay exactly as
			// the service sent it.
			verifier.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64Decoder.decode(purchase.getSignature())) ? "0" : "1";
		}
		catch (Exception e)
		{
			// A missing or malformed key or signature fails verification.
			return "1";
		}
	}
	
	/**
	 * Consumes the purchase at the service; once it is gone there it leaves the inventory too.
	 */
	void consume(Purchase purchase)
	{
		if(service == null){
			return;
		}
		try
		{
			// A nonzero code leaves the inventory as it was, and no caller learns of it.
			if(service.consumePurchase(API_VERSION, appName, purchase.getToken()) == 0){
				inventory.erasePurchase(purchase.getSku());
			}
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
}
