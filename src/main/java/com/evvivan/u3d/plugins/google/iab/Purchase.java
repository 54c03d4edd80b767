/*
 * Holds one purchase as the service reported it: the raw JSON and signature, kept unchanged for
 * verification and reporting, plus the fields read from that JSON.
 */
package com.evvivan.u3d.plugins.google.iab;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase, parsed from the service's purchase JSON; Serializable so PurchaseStore can keep it.
 */
class Purchase implements Serializable
{
	/**
	 * Fixed, so purchases that PurchaseStore has written still read back as long as the fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	
	private final String itemType;
	private final String originalJson;
	private final String signature;
	private final String orderId;
	private final String sku;
	private final String token;
	private final int purchaseState;
	private final String developerPayload;
	private String statusString;
	
	Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException
	{
		this.itemType = itemType;
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		// optString and optInt give an empty string or 0 for a missing key, so only unparseable
		// JSON throws; a purchase without productId gets sku "", which the inventory and the store
		// then use as a key.
		orderId = json.optString("orderId");
		sku = json.optString("productId");
		token = json.optString("purchaseToken");
		purchaseState = json.optInt("purchaseState");
		developerPayload = json.optString("developerPayload");
	}
	
	String getItemType()
	{
		return itemType;
	}
	
	String getOriginalJson()
	{
		return originalJson;
	}
	
	String getSignature()
	{
		return signature;
	}
	
	String getOrderId()
	{
		return orderId;
	}
	
	String getSku()
	{
		return sku;
	}
	
	String getToken()
	{
		return token;
	}
	
	int getPurchaseState()
	{
		return purchaseState;
	}
	
	String getDeveloperPayload()
	{
		return developerPayload;
	}
	
	/**
	 * Verification code, optionally followed by "|||" and an encrypted ticket.
	 */
	String getStatusString()
	{
		return statusString;
	}
	
	void setStatusString(String statusString)
	{
		this.statusString = statusString;
	}
}
