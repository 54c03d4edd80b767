/*
 * Starts a purchase for one SKU. It classifies the SKU using the bridge's lists, refuses
 * subscriptions when they are not supported, packs the type code and the URL-encoded payload into
 * devInfo, and launches the purchase flow with request code 19764 and the bridge's purchase
 * listener.
 */
package com.evvivan.u3d.plugins.google.iab;

import java.net.URLEncoder;

class SkuPurchaseTask implements Runnable
{
	final BillingBridge owner;
	private final String sku;
	private final String developerPayload;

	SkuPurchaseTask(BillingBridge bridge, String sku, String devPayload)
	{
		this.owner = bridge;
		this.sku = sku;		
		this.developerPayload = devPayload;
	}
	
	@Override
	public void run() 
	{
		// SKU type codes: 0 by default, 3 for a subscription (bought as "subs"), 2 for a consumable
		int skuType;		
		// The subscription list is checked first, so a SKU in both lists is treated as a
		// subscription.
		if(owner.subSkuList.contains(sku))
			skuType = 3;
		else if(owner.consumableSkuList.contains(sku))
			skuType = 2;
		else
			skuType = 0;
		
		if(skuType == 3 && owner.subsSupported == false){
			owner.reportError(sku, "Subscription is not supported for this package.");
			return;
		}
		String payload = developerPayload;
		if(payload != null){
			payload = payload.trim();
			try
			{
				payload = URLEncoder.encode(payload, "utf-8");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// For example, consumable payload " a b " is trimmed to "a b", encoded to "a+b", and sent
		// as "2|||a+b". A null or blank payload sends just "2".
		String devInfo = String.valueOf(skuType);
		if(payload != null && !payload.equals("")){
			devInfo = devInfo + "|||" + payload;
		}
		// A null SKU launches no purchase flow.
		if(sku != null){
			String type = (skuType == 3)? "subs":"inapp";
			owner.helper.launchPurchaseFlow(owner.context, sku, type, 19764, owner.purchaseListener, devInfo);
		}
	}
}
