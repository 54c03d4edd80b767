package com.evvivan.u3d.plugins.google.iab;

/**
 * Called within launchPurchaseFlow on a refusal, otherwise from handleActivityResult.
 */
interface PurchaseFinishedListener
{
	/**
	 * purchase, purchaseData and signature are null when the purchase failed.
	 */
	void onPurchaseFinished(BillingResult result, String sku, Purchase purchase, String purchaseData, String signature);
}
