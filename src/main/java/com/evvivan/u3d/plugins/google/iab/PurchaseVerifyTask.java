package com.evvivan.u3d.plugins.google.iab;

/**
 * Runnable that re-checks a stored purchase for one sku and either finishes it or reports "e".
 */
class PurchaseVerifyTask implements Runnable {
    private final String sku;
    final BillingBridge bridge;

    PurchaseVerifyTask(BillingBridge billingBridge, String sku) {
        this.bridge = billingBridge;
        this.sku = sku;
    }

    @Override
    public void run() {
        Purchase purchase = bridge.purchaseStore.getPurchase(sku);
        // No stored purchase for this sku means nothing to verify, so no result is sent at all.
        if (purchase == null) {
            return;
        }

        String strRetVerifyPurchase = bridge.verifyPurchase(purchase);
        // Only the exact string "0" counts as verified; null or any other code reports "e".
        if ("0".equals(strRetVerifyPurchase)) {
            bridge.finishPurchase(purchase);
        } else {
            bridge.sendResult("e", sku); // 購買確認失敗。
        }
    }
}
