/*
 * Sets up the billing state of a BillingBridge. It creates a new IabHelper and Handler, rebuilds
 * the bridge's in-app, subscription and consumable SKU lists from the given arrays, and then
 * starts an asynchronous inventory query whose result goes to InventoryQueryListener. new
 * Handler() binds to the calling thread's Looper, so run must execute on a thread that has one.
 */
package com.evvivan.u3d.plugins.google.iab;

import android.os.Handler;

class InventorySetupTask implements Runnable
{
	final BillingBridge owner;
	private final String publicKey;
	private final String[] inAppSkus;
	private final String[] subSkus;
	private final String[] consumableSkus;
	
	InventorySetupTask(BillingBridge bridge
	, String publicKey
	, String[] inAppSkus
	, String[] subSkus
	, String[] consumableSkus)
	{
		this.owner = bridge;
		this.publicKey = publicKey;
		this.inAppSkus = inAppSkus;
		this.subSkus = subSkus;
		this.consumableSkus = consumableSkus;
	}
	
	@Override
	public void run() 
	{
		owner.helper = new IabHelper(owner.context, owner.appName, publicKey);
		
		owner.handler = new Handler();
		// The lists are cleared first, so a repeated setup replaces the earlier SKUs instead of
		// appending to them.
		if(owner.inAppSkuList.size() > 0){
			owner.inAppSkuList.clear();
		}
		if(owner.subSkuList.size() > 0){
			owner.subSkuList.clear();
		}		
		if(owner.consumableSkuList.size() > 0){
			owner.consumableSkuList.clear();
		}
		if(inAppSkus != null && inAppSkus.length > 0){
			for(int i = 0; i < inAppSkus.length; i++){
				// Null entries are skipped, others are trimmed, and blank ones are dropped. For
				// example, {" a ", "", null} adds only "a". Duplicates are kept.
				if(inAppSkus[i] == null) continue;
				String sku = inAppSkus[i].trim();
				if(sku.length() > 0){
					owner.inAppSkuList.add(sku);
				}
			}
		}
		if(subSkus != null && subSkus.length > 0){
			for(int i = 0; i < subSkus.length; i++){
				if(subSkus[i] == null) continue;
				String sku = subSkus[i].trim();
				if(sku.length() > 0){
					owner.subSkuList.add(sku);
				}
			}
		}
		if(consumableSkus != null && consumableSkus.length > 0){
			for(int i = 0; i < consumableSkus.length; i++){
				if(consumableSkus[i] == null) continue;
				String sku = consumableSkus[i].trim();
				if(sku.length() > 0){
					owner.consumableSkuList.add(sku);
				}
			}
		}
		
		// The query starts only after all three lists are filled, so the listener and later
		// purchase tasks see the final lists.
		owner.helper.queryInventoryAsync(new InventoryQueryListener(this));
	}
}
