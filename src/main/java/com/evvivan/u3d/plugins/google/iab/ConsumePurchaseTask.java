/*
 * Runnable that settles one purchase: if the bridge's inventory still lists it, code "l" is sent
 * for its SKU; otherwise any stored copy for that SKU is removed and code "k" is sent. Nothing is
 * sent while the inventory is null.
 */
package com.evvivan.u3d.plugins.google.iab;

class ConsumePurchaseTask implements Runnable {
    private final Purchase purchase;
    final BillingBridge bridge;

    ConsumePurchaseTask(BillingBridge billingBridge, Purchase purchase) {
        this.bridge = billingBridge;
        this.purchase = purchase;
    }

    @Override
    public void run() {
        if (bridge.inventory == null) {
            return;
        }

        String sku = purchase.getSku();

        if (bridge.inventory.findPurchase(purchase) != null) {
            bridge.sendResult("l", sku);
        } else {
            // A null or empty SKU, or a missing store, skips only the removal; "k" is still sent.
            if (sku != null && bridge.purchaseStore != null && !sku.equals("")) {
                // 只在已存有該道具的購買資料時才執行。
                if (bridge.purchaseStore.hasPurchase(sku)) {
                    bridge.purchaseStore.removePurchase(sku); // 消耗已儲存的購買資料。
                }
            }
            bridge.sendResult("k", sku);
        }
    }
}
