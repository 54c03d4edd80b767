package com.evvivan.u3d.plugins.google.iab;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

/**
 * Purchases kept in SharedPreferences by sku, so that one not yet finished outlives a restart.
 */
class PurchaseStore
{
	private final SharedPreferences prefs;
	
	PurchaseStore(Context context)
	{
		// One fixed file name, so every bridge in the app shares this store.
		prefs = context.getSharedPreferences("evvivan_google_iab_purchases", Context.MODE_PRIVATE);
	}
	
	boolean hasPurchase(String sku)
	{
		return prefs.contains(sku);
	}
	
	/**
	 * Null when none is stored for the sku or it cannot be read back.
	 */
	Purchase getPurchase(String sku)
	{
		String stored = prefs.getString(sku, null);
		if(stored == null){
			return null;
		}
		return (Purchase)ObjectSerializer.deserialize(Base64Decoder.decode(stored));
	}
	
	void addPurchase(Purchase purchase)
	{
		// NO_WRAP keeps the value on one line; getPurchase decodes it with DEFAULT.
		String stored = Base64.encodeToString(ObjectSerializer.serialize(purchase), Base64.NO_WRAP);
		// apply updates memory at once and disk later, so a read right after sees the value.
		prefs.edit().putString(purchase.getSku(), stored).apply();
	}
	
	void removePurchase(String sku)
	{
		prefs.edit().remove(sku).apply();
	}
}
