package com.evvivan.u3d.plugins.google.iab;

/**
 * A failed bind calls this synchronously, from inside queryInventoryAsync.
 */
interface InventoryCallback
{
	/**
	 * result is the in-app query's; subsResult is the subscriptions result, null when the in-app
	 * query failed.
	 */
	void onInventoryQueried(BillingResult result, BillingResult subsResult);
}
