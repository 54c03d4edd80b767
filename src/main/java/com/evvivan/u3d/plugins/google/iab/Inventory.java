package com.evvivan.u3d.plugins.google.iab;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned purchases, one per sku, in the order they were added.
 */
class Inventory
{
	private final Map<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();
	
	void addPurchase(Purchase purchase)
	{
		// Replacing an existing sku keeps its first position in the order.
		purchases.put(purchase.getSku(), purchase);
	}
	
	void erasePurchase(String sku)
	{
		purchases.remove(sku);
	}
	
	/**
	 * The owned purchase of the same sku, or null.
	 */
	Purchase findPurchase(Purchase purchase)
	{
		return purchases.get(purchase.getSku());
	}
	
	List<String> getAllOwnedSkus()
	{
		// A copy; changing it leaves the inventory as it is.
		return new ArrayList<String>(purchases.keySet());
	}
}
